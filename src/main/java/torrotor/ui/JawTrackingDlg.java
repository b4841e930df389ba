/*
 * Runs a wizard dialog that takes the user through jaw segmentation in five steps, indexed 0 to 4:
 * marker selection, anatomic landmark points, exclusion limiting, seed points, and a threshold
 * step that ends in Finish. m_CurrentPanel holds the active step, and changePanel shows the
 * matching panel and switches the ActionController into that step's edit mode. The controller
 * reports back through modelChangePerformed, which enables buttons, syncs the threshold slider,
 * runs the busy animations and closes the session when processing ends after Finish or Skip.
 * Landmarks placed in step 1 drive 3D limiting shapes in the renderer and painted starting voxels
 * for region growing. A session starts with setInitialState and ends through Finish, Skip or a
 * confirmed cancel.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javax.media.j3d.Switch;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.implant.SurfaceOverlayModel;
import torrotor.jawtracking.JawTrackingController;
import torrotor.panoramic.ActionController;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.res.ResImg3D;
import torrotor.surgery.JawSegmentation_AutoPaint;
import torrotor.surgery.JawSegmentation_LimitingShapes;
import torrotor.surgery.SurgeryContainer;

import cyrerex.BusyIndicator;
import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.types.AnatomicLandmark;
import sellemex.types.AnatomicLandmarkCollection;
import sellemex.types.CAnnotation;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageGroupElem;

/**
 * JawTrackingDlg displays the Jaw Segmentation Dialog
 */

public class JawTrackingDlg extends RxDialog implements ModelChangeListener {

	/**
	 * Receives every mode change, segmentation update and finish request; the constructors
	 * register this dialog as its model-change listener.
	 */
	protected ActionController m_Controller;

	/**
	 * Holds the five step panels side by side, and changePanel leaves only one of them visible;
	 * updatePlanePanel instead replaces its whole contents with slice buttons.
	 */
	JPanel m_ImagePanel;

	/**
	 * Step panels by index in changePanel: marker 0, landmark points 1, separate 2, seed point 3,
	 * threshold 4.
	 */
	JPanel m_MarkerPanel;
	JPanel m_SeparatePanel;
	JPanel m_CephPntPanel;
	JPanel m_SeedPntPanel;
	JPanel m_ThesholdPanel;
	JPanel m_BasePanel;
	// The module that need to be told to change current slice
	private String m_TargetModule = null;

	/**
	 * Bottom-row buttons; changePanel and modelChangePerformed control their visibility, enabled
	 * state and the Next/Finish label.
	 */
	JButton m_PreviousButton;
	JButton m_NextButton;
	JButton m_CancelButton;
	JButton m_SkipJawSegmentationButton;
	JButton m_ClearPaintedVoxelsButton;

	// The array of slices changes with the images of the selected slice group;
	// so we
	// always need to have the position of the current slice within this array
	// to
	// display correctly it
	int m_ArrayPositionOfSlice = -1;

	/**
	 * Slice numbers parsed from the button labels by updatePlanePanel, in the same order as the
	 * buttons.
	 */
	int[] m_Slices = null;

	/**
	 * Background used to highlight the row of the slice that is currently shown.
	 */
	private Color m_BackgroudColor = Color.RED;

	/**
	 * Toggle that opened the dialog; it is deselected whenever the session closes, and it may be
	 * null.
	 */
	private JToggleButton m_SourceButton;

	/**
	 * Active step, from 0 to 4; Previous and Next change it freely and changePanel clamps it back
	 * into range.
	 */
	int m_CurrentPanel = 0;

	/**
	 * Its value is the raw threshold, while the label beside it shows that value minus 1000.
	 */
	JSlider m_ThresholdSlider;

	JLabel m_ThresholdSliderLabel;
	/**
	 * Kept in a field so updateThresholdSlider can detach it while setting the slider from code.
	 */
	ChangeListener m_ThresholdSliderListener;

	/**
	 * Busy indicators that take the place of the step 3 and step 4 images while processing runs.
	 */
	BusyIndicator m_SeedPntImageBusy;
	BusyIndicator m_ThresholdImageBusy;

	/**
	 * Sized and placed over the middle third of the frame in createGUI.
	 */
	BusyIndicator m_BusyAnim;

	JLabel m_SeedPntImageLabel;
	JLabel m_ThresholdImageLabel;

	/**
	 * Owner frame; createGUI reads its size to place m_BusyAnim.
	 */
	Frame m_Frame;

	private VoxelCubeUI m_VoxelCubeUI;

	/**
	 * True when the controller has a lower jaw segmentation; on step 3, Next is enabled only while
	 * this is true.
	 */
	boolean m_SegmentationReady = false;
	/**
	 * Set by setInitialState and cleared by every close path; landmark events are ignored while it
	 * is false.
	 */
	boolean m_SessionIsOn = false;
	/**
	 * Cleared by Finish and Skip so that confirmCancel refuses to interrupt the processing that
	 * follows.
	 */
	boolean m_CanCancel = true;
	/**
	 * When a processing-finished event arrives on step 4 while this is set, the session closes.
	 */
	boolean m_FinishPressed = false;
	/**
	 * True when the session started at marker step 0; false sessions start at step 1, where
	 * Previous is then hidden.
	 */
	boolean m_JawTrackingSegmentation = false;
	private Font infoFont_ = new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12);

	/**
	 * Created lazily by createAndUpdateJawSegmentationLimitingShapes; it owns the 3D limiting
	 * shapes shown on step 1.
	 */
	private JawSegmentation_LimitingShapes limitingShapes_ = null;
	/**
	 * Created lazily alongside limitingShapes_; it paints the limiting volumes into the
	 * region-grow starting volume.
	 */
	private JawSegmentation_AutoPaint limitingVoxels_ = null;

	/**
	 * Scroll panel that wraps cephPointObjGrp_; updateCephPanelSize caps its height.
	 */
	private JPanel cephPointPanel_;
	private JLabel cephPntImageLabel_;
	private ObjectBrowserGroupGeneric cephPointObjGrp_;
	/**
	 * Renderer switch for the limiting shapes, fetched again on every shape update.
	 */
	private Switch limitingShapeSwitch_ = null;

	/**
	 * When true, Finish first checks for an existing surgery cut and may ask the user to dispose
	 * of that plan.
	 */
	private boolean m_saveAsVoxels = false;

	/*
	 * The radius and occlusion plane thickness when limiting starting voxels
	 */
	private static double occlusionLimitingThickness_ = 10.0;
	/**
	 * The same radius and occlusion thickness go to both the 3D shapes and the voxel painter, so
	 * the drawn volumes and the painted ones match.
	 */
	private static float condyleLimitingradius_ = 15.0F;

	/**
	 * Main constructor. The controller, frame and UI must be stored before createGUI, which reads
	 * the controller threshold and the frame size.
	 */
	public JawTrackingDlg(VoxelCubeUI voxelCubeUI, ActionController controller) {
		super(voxelCubeUI.getMainFrame(), ResImg3D.L_JAW_SEGMENTATION, false, true, false);
		m_Frame = voxelCubeUI.getMainFrame();
		m_VoxelCubeUI = voxelCubeUI;
		m_Controller = controller;
		m_Controller.addAnatomicLandmarkCollectionChangeListener(this);
		createGUI();
	}

	/**
	 * Leaves m_VoxelCubeUI null; createAndShowGUI uses this form.
	 */
	public JawTrackingDlg(JFrame frame, ActionController controller) {
		super(frame, ResImg3D.L_JAW_SEGMENTATION, true, true, false);
		m_Frame = frame;
		m_Controller = controller;
		m_Controller.addAnatomicLandmarkCollectionChangeListener(this);
		createGUI();
	}

	/**
	 * Optional; it is only deselected on close, and only when set.
	 */
	public void setSourceButton(JToggleButton sourceButton) {
		m_SourceButton = sourceButton;
	}

	/*
	 * Create the GUI components
	 */
	private void createGUI() {

		// Builds every step panel and button once; later code only toggles visibility and enabled
		// state.
		m_BasePanel = PanelFactory.createEmptyPanel(SwingUtilities.VERTICAL);
		m_ImagePanel = PanelFactory.createEmptyPanel(SwingUtilities.HORIZONTAL);
		m_ImagePanel.setAlignmentX(Component.CENTER_ALIGNMENT);

		m_BasePanel.setOpaque(false);
		m_ImagePanel.setOpaque(false);

		// All step panels share the 277-pixel width used throughout this layout.
		m_ImagePanel.setPreferredSize(new Dimension(277, 260));

		m_MarkerPanel = PanelFactory.createEmptyPanel(SwingUtilities.VERTICAL);
		m_MarkerPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

		JPanel markerInfo = PanelFactory.createEmptyPanel(SwingUtilities.HORIZONTAL);

		markerInfo.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		markerInfo.add(Box.createHorizontalStrut(10));
		LayoutTools.setComponentSize(markerInfo, 277, 50);
		JLabel markerTextLabel = new JLabel(ResImg3D.MSG_JAW_SEGMENTATION_MARKER_STAGE);
		markerTextLabel.setFont(infoFont_);
		markerTextLabel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		markerTextLabel.setForeground(Color.WHITE);
		markerTextLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

		markerInfo.add(markerTextLabel);

		JLabel markerImageLabel = new JLabel();
		markerImageLabel.setIcon(ResImg3D.loadIcon("i_jaw_track_marker_selection.png"));

		m_MarkerPanel.add(markerInfo);
		m_MarkerPanel.add(markerImageLabel);

		m_SeparatePanel = PanelFactory.createEmptyPanel(SwingUtilities.VERTICAL);
		m_SeparatePanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

		JPanel separateInfo = PanelFactory.createEmptyPanel(SwingUtilities.HORIZONTAL);

		separateInfo.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		separateInfo.add(Box.createHorizontalStrut(10));
		LayoutTools.setComponentSize(separateInfo, 277, 70);
		JLabel separateTextLabel = new JLabel(ResImg3D.MSG_JAW_SEGMENTATION_EXCLUDE_STAGE);
		separateTextLabel.setFont(infoFont_);
		separateTextLabel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		separateTextLabel.setForeground(Color.WHITE);
		separateTextLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

		separateInfo.add(separateTextLabel);

		JLabel separateImageLabel = new JLabel();
		separateImageLabel.setIcon(ResImg3D.loadIcon("jaw_wizard_lower_10B2.png"));

		m_SeparatePanel.add(separateInfo);
		m_SeparatePanel.add(separateImageLabel);

		// The helper also fills the landmark list and sizes it, so it needs m_Controller already
		// set.
		m_CephPntPanel = createCephPointPanel();

		m_SeedPntPanel = PanelFactory.createEmptyPanel(SwingUtilities.VERTICAL);
		m_SeedPntPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

		JPanel seedPntInfo = PanelFactory.createEmptyPanel(SwingUtilities.HORIZONTAL);

		seedPntInfo.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		seedPntInfo.add(Box.createHorizontalStrut(10));
		LayoutTools.setComponentSize(seedPntInfo, 277, 50);
		JLabel seedPntTextLabel = new JLabel(ResImg3D.MSG_JAW_SEGMENTATION_POINT_STAGE);
		seedPntTextLabel.setFont(infoFont_);
		seedPntTextLabel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		seedPntTextLabel.setForeground(Color.WHITE);
		seedPntTextLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

		seedPntInfo.add(seedPntTextLabel);

		// Each step image label shares a panel with a busy indicator of the same picture, and only
		// one of the two is visible at a time.
		m_SeedPntImageLabel = new JLabel();
		m_SeedPntImageLabel.setIcon(ResImg3D.loadIcon("i_jaw_track_seed_point.png"));

		Image image = ResImg3D.loadImage("i_jaw_track_seed_point.png");
		m_SeedPntImageBusy = new BusyIndicator(image);
		Dimension d = new Dimension(276, 240);
		m_SeedPntImageBusy.setMinimumSize(d);
		m_SeedPntImageBusy.setSize(d);
		m_SeedPntImageBusy.setPreferredSize(d);
		m_SeedPntImageBusy.setMaximumSize(d);
		m_SeedPntImageBusy.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

		JPanel seedPntImagePanel = PanelFactory.createEmptyPanel(SwingUtilities.HORIZONTAL);

		seedPntImagePanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		seedPntImagePanel.add(m_SeedPntImageLabel);
		seedPntImagePanel.add(m_SeedPntImageBusy);

		m_ThesholdPanel = PanelFactory.createEmptyPanel(SwingUtilities.VERTICAL);
		m_ThesholdPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

		JPanel thesholdInfo = PanelFactory.createEmptyPanel(SwingUtilities.HORIZONTAL);

		thesholdInfo.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		thesholdInfo.add(Box.createHorizontalStrut(10));
		LayoutTools.setComponentSize(thesholdInfo, 277, 50);
		JLabel thresholdTextLabel = new JLabel(ResImg3D.MSG_JAW_SEGMENTATION_FINISH_STAGE);
		thresholdTextLabel.setFont(infoFont_);
		thresholdTextLabel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		thresholdTextLabel.setForeground(Color.WHITE);
		thresholdTextLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

		thesholdInfo.add(thresholdTextLabel);

		m_ThresholdImageLabel = new JLabel();
		m_ThresholdImageLabel.setIcon(ResImg3D.loadIcon("i_jaw_track_threshold.png"));
		// The starting text matches the initial slider value: 1600 minus 1000 gives 600.
		m_ThresholdSliderLabel = new JLabel("600");
		m_ThresholdSliderLabel.setForeground(Color.WHITE);

		// Minimum used when there is no controller; otherwise the controller's segmentation
		// threshold becomes the minimum.
		int threshold = 1000;

		if (m_Controller != null)
			threshold = m_Controller.getSegmentationThreshold();

		// Arguments are orientation, minimum, maximum 3000 and initial value 1600.
		m_ThresholdSlider = new JSlider(JSlider.HORIZONTAL, threshold, 3000, 1600);
		m_ThresholdSliderListener = new ChangeListener() {

			public void stateChanged(ChangeEvent e) {

				// The label updates on every move, for example a value of 2100 shows "900".
				JawTrackingDlg.this.m_ThresholdSliderLabel.setText(String.valueOf(JawTrackingDlg.this.m_ThresholdSlider.getValue() - 1000));
				// The segmentation is recomputed and the renderer threshold synced only once the
				// drag ends, so dragging does not start a run at each step.
				if (JawTrackingDlg.this.m_ThresholdSlider.getValueIsAdjusting() == false) {
					JawTrackingDlg.this.m_Controller.updateJawSegmentation(JawTrackingDlg.this.m_ThresholdSlider.getValue());
					JawTrackingDlg.this.m_VoxelCubeUI.setRendThreshold(JawTrackingDlg.this.m_ThresholdSlider.getValue());
					JawTrackingDlg.this.m_VoxelCubeUI.updateRendSliderValues();
				}
			}
		};

		// updateThresholdSlider removes and re-adds this same listener object.
		m_ThresholdSlider.addChangeListener(m_ThresholdSliderListener);

		ImageIcon icon = ResImg.loadIcon("d_threshold_up.png");

		JPanel upperSliderPanel = PanelFactory.createSliderPanel(icon, m_ThresholdSlider, m_ThresholdSliderLabel);
		// Inserting at index 0 puts the padding before the slider's icon.
		upperSliderPanel.add(Box.createHorizontalStrut(10), 0);

		image = ResImg3D.loadImage("i_jaw_track_threshold.png");
		m_ThresholdImageBusy = new BusyIndicator(image);

		d = new Dimension(276, 210);
		m_ThresholdImageBusy.setMinimumSize(d);
		m_ThresholdImageBusy.setSize(d);
		m_ThresholdImageBusy.setPreferredSize(d);
		m_ThresholdImageBusy.setMaximumSize(d);
		m_ThresholdImageBusy.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

		JPanel thresholdImagePanel = PanelFactory.createEmptyPanel(SwingUtilities.HORIZONTAL);

		thresholdImagePanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		thresholdImagePanel.add(m_ThresholdImageLabel);
		thresholdImagePanel.add(m_ThresholdImageBusy);

		m_SeedPntPanel.add(seedPntInfo);
		m_SeedPntPanel.add(seedPntImagePanel);

		m_ThesholdPanel.add(thesholdInfo);
		m_ThesholdPanel.add(Box.createVerticalStrut(20));
		m_ThesholdPanel.add(thresholdImagePanel);
		m_ThesholdPanel.add(upperSliderPanel);

		m_ImagePanel.add(m_MarkerPanel);
		m_ImagePanel.add(m_CephPntPanel);
		m_ImagePanel.add(m_SeparatePanel);
		m_ImagePanel.add(m_SeedPntPanel);
		m_ImagePanel.add(m_ThesholdPanel);

		m_BasePanel.add(m_ImagePanel);

		m_PreviousButton = new JButton(ResImg3D.L_PREVIOUS);
		m_PreviousButton.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		m_PreviousButton.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);

		m_PreviousButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// It may go below the first step, and changePanel clamps it back to 0.
				m_CurrentPanel--;
				changePanel();

			}
		});
		UsageTrackingTools.register(m_PreviousButton, "ResImg3D.L_PREVIOUS", "JawTrackingDlg");

		m_NextButton = new JButton(ResImg3D.L_NEXT);
		m_NextButton.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		m_NextButton.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);

		m_NextButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// On the last step, Next is labelled Finish by changePanel and ends the session
				// instead of advancing.
				if (m_CurrentPanel == 4) {
					// Set before finishing so that cancel is refused and the step 4 completion
					// event closes the dialog.
					m_CanCancel = false;
					m_FinishPressed = true;
					// Limiting shapes and landmark points are taken down before the finish
					// request, as cancelAndCloseSegmentationDlg also does.
					m_VoxelCubeUI.m_RendererPanel.getCubeRenderer().removeJawSegmentationLimitingShapes();
					m_VoxelCubeUI.m_RendererPanel.getCubeRenderer().setShowJawSegmentationLimitingShapes(false);
					clearLimitingShapes();
					m_Controller.setShowCephPoints(false, true);

					// Only in voxel mode is an existing surgery cut checked for and confirmed
					// before re-segmenting.
					if (m_saveAsVoxels) {

						boolean proceedToReSegmentation = true; // Default: always proceed
						CImage cimage = m_VoxelCubeUI.getCurrentImage();
						ImageAttrib surgerySegmentAttr = cimage.getAttrib(CImage.AT_SEGMENT_TYPE);
						// Data counts as segmented surgery data if the image is a bone segment or
						// carries a segment-type attribute.
						boolean isSegmentedSurgeryData = cimage instanceof CBoneSegment || surgerySegmentAttr != null;
						boolean allreadyCut = false;
						if (isSegmentedSurgeryData) {
							// Counts as already cut when the first image group of type 2 holds
							// more than one element.
							CImageGroup surgeryGroup = cimage.getFirstImageGroupByType(2);
							if (surgeryGroup != null && surgeryGroup.getGroupElements() != null && surgeryGroup.getGroupElements().size() > 1)
								allreadyCut = true;
						}

						// value stays -1 when no confirmation is shown.
						Object[] options = { "Continue", "Cancel" };
						int value = -1;

						if (allreadyCut) {
							String confirmMsg = "Do you want to dispose of previous bone segmentation and surgery plan?";
							confirmMsg += "<br /><br />";
							confirmMsg += "PLEASE NOTE: <br />";
							confirmMsg += "Previously performed bone cuts will be lost.<br />";
							confirmMsg += "Previously performed bone movements and Target positions will be lost.<br />";
							confirmMsg += "Previously created Saved Positions and Splints will be lost.";
							String confirmMsgHtml = "<html>" + confirmMsg + "</html>";

							// Although the option type is YES_NO_CANCEL, the two-entry options
							// array decides which buttons appear.
							value = JOptionPane.showOptionDialog(m_VoxelCubeUI.m_Img3DModule, confirmMsgHtml, "Dispose of Previous Surgery plan?", JOptionPane.YES_NO_CANCEL_OPTION,
									JOptionPane.WARNING_MESSAGE, null, options, null);
							// showOptionDialog returns the index of the chosen option, and index 0
							// is "Continue". Closing the dialog returns -1, which is not 0, so
							// closing the window counts the same as "Cancel".
							if (value == 0) { // pressed Continue
								/*
								 * When user wishes to re-segment data, we need to clear the surgery plan, but preserve the current anatomical position landmarks
								 */
								SurgeryContainer surgeryContainer = m_Controller.getSurgeryContainer();
								// Without a surgery container, the plan is left untouched and
								// re-segmentation still proceeds.
								if (surgeryContainer != null) {

									// Any failure in the clearing steps is only logged, and the
									// user's Continue still leads to re-segmentation.
									try {
										/*
										 * Copy the defined landmarks whose annotation is not yet on the root segment into new annotations of the root segment
										 */
										CBoneSegment rootSegment = surgeryContainer.getRootSegment();
										// The landmarks come from the root segment's own
										// collection, not from the dialog's landmark list.
										AnatomicLandmarkCollection collection = rootSegment.getAnatomicLandmarkCollection();
										ArrayList<AnatomicLandmark> landmarks = collection.getLandmarks();
										for (AnatomicLandmark landmark : landmarks) {
											if (!rootSegment.getCAnnotations().contains(landmark.getCAnnotation()) && !landmark.isUndefined()) { // then copy the annotation into
												// the root segment
												CAnnotation newCannoCopy = new CAnnotation(landmark.getCAnnotation());
												// The copy, not the landmark's annotation, is set to
												// image ID 0 and attached to the root segment.
												newCannoCopy.getAnnotation().setImageID(0);
												rootSegment.addAnnotation(newCannoCopy);
											}
										}
										/*
										 * Clear all operation steps, such as splints and "Saved positions"
										 */
										surgeryContainer.deleteAllOperationSteps(cimage);

										/*
										 * Set all the child surgery segments as inactive
										 */
										for (CBoneSegment subSegment : rootSegment.getChildSegments(true)) {
											// Logged before the null check, so it reads subSegment
											// directly.
											RxLogWriter.LOG.info("Jt-dlg: Re-segmentation: inactivating subsegment: (" + subSegment.getType() + ")" + subSegment.getName());
											if (subSegment != null) {
												surgeryContainer.inactivateSurgerySegmentsRecursively(subSegment);
											}
										}

										// Inactivate the surgery segment image groups and their elements
										LinkedList<CImageGroup> surgeryGroups = rootSegment.getImageGroupsByType(2);
										// Every type-2 group on the root and its first-level
										// elements get status 5; the group's status is set even
										// when it has no elements.
										for (CImageGroup surgeryGroup : surgeryGroups) {
											if (surgeryGroup != null) {
												LinkedList<ImageGroupElem> firstLevelSubSegments = surgeryGroup.getGroupElements();
												if (firstLevelSubSegments != null && !firstLevelSubSegments.isEmpty()) {
													for (ImageGroupElem element : firstLevelSubSegments) {
														element.setStatus(5);
													}
												}
												// The group's own status is set whether or not it
												// had elements.
												surgeryGroup.getGroup().setStatus(5);
											}
										}
										// Called once after all changes so the container gets the
										// modified root segment.
										surgeryContainer.updateSegment(rootSegment);

									} catch (Exception e1) {
										RxLogWriter.LOG.error(e1);
									}
								}
								// Reached only after Continue was chosen.
								proceedToReSegmentation = true;
							} else {
								// Any answer other than Continue, including closing the dialog,
								// lands here.
								proceedToReSegmentation = false;
							}
						}

						// True either when there was no previous cut or when the user chose
						// Continue.
						if (proceedToReSegmentation) {
							m_Controller.finishJawSegmentation(m_JawTrackingSegmentation, false, m_saveAsVoxels);
						} else {
							RxLogWriter.LOG.info("User cancelled re-segmentation...");
							cancelAndCloseSegmentationDlg();
						}
					} else {
						// Without voxel saving, the finish request is sent with no check for a
						// previous plan.
						m_Controller.finishJawSegmentation(m_JawTrackingSegmentation, false, m_saveAsVoxels);
					}

				} else {
					// For steps 0 to 3, Next just advances; modelChangePerformed may disable Next
					// again once processing starts.
					m_CurrentPanel++;
					changePanel();
					// Re-enabled after every advance, whatever the new step is.
					m_NextButton.setEnabled(true);
				}
			}
		});
		UsageTrackingTools.register(m_NextButton, "ResImg3D.L_NEXT", "JawTrackingDlg");

		m_ClearPaintedVoxelsButton = new JButton(RxText.L_CLEAR);
		m_ClearPaintedVoxelsButton.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		m_ClearPaintedVoxelsButton.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);

		m_ClearPaintedVoxelsButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Only visible on step 2; it asks the controller to reset the painted starting
				// volume.
				m_Controller.resetJawSegmentationRegionGrowStartingVolume();
			}
		});
		UsageTrackingTools.register(m_ClearPaintedVoxelsButton, "RxText.L_CLEAR", "JawTrackingDlg");

		m_CancelButton = new JButton(ResImg.L_CANCEL);
		m_CancelButton.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		m_CancelButton.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);

		m_CancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				confirmCancel();

			}
		});
		UsageTrackingTools.register(m_CancelButton, "ResImg.L_CANCEL", "JawTrackingDlg");

		m_SkipJawSegmentationButton = new JButton(ResImg3D.L_SKIP_JAW_SEGMENTATION);
		m_SkipJawSegmentationButton.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		m_SkipJawSegmentationButton.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);

		m_SkipJawSegmentationButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Like Finish, Skip blocks cancel and marks the session finished before the
				// request.
				m_CanCancel = false;
				m_FinishPressed = true;
				// The second argument is true only for Skip, and voxel saving is always off here.
				m_Controller.finishJawSegmentation(m_JawTrackingSegmentation, true, false);

			}
		});
		UsageTrackingTools.register(m_SkipJawSegmentationButton, "ResImg3D.L_SKIP_JAW_SEGMENTATION", "JawTrackingDlg");

		// Row holding Previous, Next, Clear and Cancel, centred between glue.
		JPanel addPanel = PanelFactory.createEmptyPanel(SwingUtilities.HORIZONTAL);
		addPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		addPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		addPanel.add(Box.createHorizontalGlue());
		addPanel.add(m_PreviousButton);
		addPanel.add(Box.createHorizontalStrut(4));
		addPanel.add(m_NextButton);
		addPanel.add(Box.createHorizontalStrut(4));
		addPanel.add(m_ClearPaintedVoxelsButton);
		addPanel.add(Box.createHorizontalStrut(4));
		addPanel.add(m_CancelButton);
		addPanel.add(Box.createHorizontalGlue());

		JPanel skipJawSegmentationPanel = PanelFactory.createEmptyPanel(SwingUtilities.HORIZONTAL);
		skipJawSegmentationPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		skipJawSegmentationPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		skipJawSegmentationPanel.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		skipJawSegmentationPanel.add(m_SkipJawSegmentationButton);

		// Skip sits in its own row below the main buttons.
		m_BasePanel.add(addPanel);
		m_BasePanel.add(skipJawSegmentationPanel);
		m_BasePanel.add(Box.createVerticalStrut(4));

		m_BasePanel.setAlignmentX(Component.CENTER_ALIGNMENT);

		add(m_BasePanel);

		LayoutTools.setComponentSize(addPanel, 277, 40);
		LayoutTools.setComponentSize(m_BasePanel, 277, 367);

		// Only logs the row size on resize; it does not affect layout.
		addPanel.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent event) {
				RxLogWriter.LOG.debug("Size " + addPanel.getSize().toString());
			}
		});

		// For a 1200x900 frame the bounds become x 400, y 300, width 400 and height 300.
		m_BusyAnim = new BusyIndicator();
		m_BusyAnim.setOpaque(false);
		int w = m_Frame.getWidth();
		int h = m_Frame.getHeight();
		m_BusyAnim.setBounds(w / 3, h / 3, w / 3, h / 3);

	}

	/**
	 * Builds the step 1 panel with the instruction text, a help image that setSelectedLandmark
	 * swaps per landmark, and the scrollable landmark list.
	 */
	private JPanel createCephPointPanel() {

		JPanel panel = PanelFactory.createEmptyPanel(SwingUtilities.VERTICAL);
		panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.setAlignmentY(Component.TOP_ALIGNMENT);

		JPanel cephPntInfo = PanelFactory.createEmptyPanel(SwingUtilities.HORIZONTAL);
		cephPntInfo.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		cephPntInfo.setAlignmentX(Component.LEFT_ALIGNMENT);
		cephPntInfo.setAlignmentY(Component.TOP_ALIGNMENT);
		cephPntInfo.add(Box.createHorizontalStrut(10));
		LayoutTools.setComponentSize(cephPntInfo, 277, 70);
		JLabel cephPntTextLabel = new JLabel(ResImg3D.MSG_JAW_SEGMENTATION_CEPH_POINT_STAGE);
		cephPntTextLabel.setFont(infoFont_);
		cephPntTextLabel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		cephPntTextLabel.setForeground(Color.WHITE);
		cephPntTextLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		cephPntInfo.add(cephPntTextLabel);

		cephPntImageLabel_ = new JLabel();
		cephPntImageLabel_.setIcon(ResImg3D.loadIcon("surgery_orient_help_120px_l-cond.png"));

		// The list must be filled before updateCephPanelSize, which sizes the panel from the
		// list's height.
		cephPointPanel_ = createCephPointObjGroupPanel();
		updateCephPointObjectBrowser();
		updateCephPanelSize();

		panel.add(cephPntInfo);
		panel.add(cephPntImageLabel_);
		panel.add(Box.createVerticalStrut(20));
		panel.add(cephPointPanel_);

		return panel;
	}

	/**
	 * Sets the slider from code without running the listener, so a threshold reported by the
	 * controller does not start another segmentation run; nothing happens when the value is
	 * already equal.
	 */
	private void updateThresholdSlider(int newValue) {
		int currentValue = m_ThresholdSlider.getValue();
		if (currentValue != newValue) {
			// The label is set by hand because the listener that normally updates it is detached.
			m_ThresholdSlider.removeChangeListener(m_ThresholdSliderListener);
			m_ThresholdSlider.setValue(newValue);
			m_ThresholdSliderLabel.setText(String.valueOf(newValue - 1000));
			m_ThresholdSlider.addChangeListener(m_ThresholdSliderListener);
		}
	}

	/**
	 * Returns the root panel holding both the step panels and the button rows.
	 */
	public JPanel getBasePanel() {

		return m_BasePanel;

	}

	/**
	 * Starts a session and must run before the wizard is used, with jaw segmentation mode enabled
	 * first. Jaw tracking starts at marker step 0; otherwise the session starts at step 1 with
	 * limiting shapes built from existing landmarks. The cancel and finish flags are reset at the
	 * end.
	 */
	public void setInitialState(boolean jawTracking, HashMap<Integer, SurfaceOverlayModel> fittedModels, boolean saveAsVoxels) {
		m_Controller.setJawSegmentationMode("E", true);
		m_saveAsVoxels = saveAsVoxels;
		m_JawTrackingSegmentation = jawTracking;

		if (jawTracking) {

			m_CurrentPanel = 0;
			// More than 9 markers means at least 10 are needed before Next and Skip are enabled.
			m_NextButton.setEnabled(m_Controller.getJawTrackingController().getMarkerPointCount() > 9);
			m_SkipJawSegmentationButton.setEnabled(m_NextButton.isEnabled());
			m_Controller.setJawTrackingMarkerSelectionMode("E", true);
		} else {
			// Without jaw tracking, the marker step is skipped entirely.
			m_CurrentPanel = 1;
			m_NextButton.setEnabled(true);
			// Must run before attachLimitingShapeBranchGroups, because it creates limitingShapes_.
			createAndUpdateJawSegmentationLimitingShapes();
			trySelectNextUndefinedLandmark();
			updateCephPanelSize();
			limitingShapes_.attachLimitingShapeBranchGroups();
		}

		// Applies the chosen step's panel and controller mode before the session flags are set.
		changePanel();
		m_CancelButton.setEnabled(true);
		m_SessionIsOn = true;
		m_CanCancel = true;
		m_FinishPressed = false;
	}

	public boolean sessionIsOn() {

		return m_SessionIsOn;
	}

	/**
	 * Replaces the step panels with one button per array element; each element's text must parse
	 * as an int, since Integer.valueOf throws otherwise.
	 */
	private void updatePlanePanel(Object[] arr) {
		m_ImagePanel.removeAll();
		m_Slices = new int[arr.length];
		// Rounds the current slice by adding 0.5 and truncating, for example 41.6 becomes 42.
		int currentSlice = (int) (m_Controller.getCurrentSlice(m_TargetModule) + 0.5);

		int ind = 0;
		for (Object i : arr) {

			Action action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {

					// The button's action command carries its slice number, which is sent to the
					// target module.
					int slice = Integer.valueOf(e.getActionCommand());
					m_Controller.sliceChange(m_TargetModule, slice, false);
				}
			};

			JPanel p = PanelFactory.createEmptyPanel(SwingUtilities.HORIZONTAL);
			p.add(Box.createHorizontalGlue());
			JButton b = new JButton(action);
			b.setText(i.toString());
			b.setActionCommand(i.toString());
			b.putClientProperty("CYREREX_PLAIN_BUTTON", true);
			PanelFactory.createRoundShadedBorder(b);
			p.add(b);

			p.add(Box.createHorizontalGlue());

			int slice = Integer.valueOf(i.toString());

			// The matching row is highlighted and its index recorded; if no row matches,
			// m_ArrayPositionOfSlice keeps its previous value.
			if (slice == currentSlice) {
				m_ArrayPositionOfSlice = ind;
				p.setBackground(m_BackgroudColor);
				p.setOpaque(true);
			} else {
				p.setOpaque(false);
			}
			m_Slices[ind] = slice;
			m_ImagePanel.add(p);
			ind++;
		}

		validate();
		repaint();
	}

	/**
	 * Shows the panel for m_CurrentPanel and puts the controller into that step's edit mode. Each
	 * call first resets the shared state (limiting shapes hidden, landmark points hidden, busy
	 * indicators stopped), then turns on only what the new step needs.
	 */
	private void changePanel() {

		// Clamps to 0..4, which is what keeps Previous and Next from running past either end.
		if (m_CurrentPanel < 0) {
			m_CurrentPanel = 0;
		} else if (m_CurrentPanel > 4) {
			m_CurrentPanel = 4;
		}

		m_MarkerPanel.setVisible(m_CurrentPanel == 0);
		m_CephPntPanel.setVisible(m_CurrentPanel == 1);
		m_SeparatePanel.setVisible(m_CurrentPanel == 2);
		m_SeedPntPanel.setVisible(m_CurrentPanel == 3);
		m_ThesholdPanel.setVisible(m_CurrentPanel == 4);
		// Previous is hidden on step 0, and on step 1 when the session started there.
		if ((!m_JawTrackingSegmentation && m_CurrentPanel == 1) || m_CurrentPanel == 0)
			m_PreviousButton.setVisible(false);
		else
			m_PreviousButton.setVisible(true);
		// Skip appears only on step 0 and Clear only on step 2.
		m_SkipJawSegmentationButton.setVisible(m_CurrentPanel == 0);
		m_ClearPaintedVoxelsButton.setVisible(m_CurrentPanel == 2);

		m_NextButton.setText(m_CurrentPanel == 4 ? ResImg.L_FINISH : ResImg3D.L_NEXT);

		// Every step change stops both busy animations and shows the static images again.
		m_ThresholdImageBusy.setVisible(false);
		m_ThresholdImageLabel.setVisible(true);
		m_ThresholdImageBusy.stop();
		m_SeedPntImageBusy.setVisible(false);
		m_SeedPntImageLabel.setVisible(true);
		m_SeedPntImageBusy.stop();

		// Hidden here and shown again only in the step 1 branch below.
		m_VoxelCubeUI.m_RendererPanel.getCubeRenderer().setShowJawSegmentationLimitingShapes(false);

		if (m_Controller != null) {

			// Landmark points are hidden on every step and shown again only for step 1.
			m_Controller.setShowCephPoints(false, true);

			if (m_CurrentPanel == 0) {
				m_Controller.setJawTrackingMarkerSelectionMode("E", true);
			} else if (m_CurrentPanel == 1) {

				m_Controller.setShowCephPoints(true, true);
				m_Controller.setCephPointMeasureMode("E", true);
				m_Controller.setUserDefinedLandmarkAddingEnabled(false);
				m_VoxelCubeUI.m_RendererPanel.getCubeRenderer().setShowJawSegmentationLimitingShapes(true);
			} else if (m_CurrentPanel == 2) {

				m_Controller.setJawSegmentationLimiting("E", true);
			} else if (m_CurrentPanel == 3) {

				// Step 3 reruns the segmentation only when the region-grow data changed, using the
				// controller's stored threshold.
				if (m_Controller.getJawTrackingController().hasRegionGrowDataChanged())
					m_Controller.updateJawSegmentation(m_Controller.getJawTrackingController().getRegionGrowThreshold());
				m_Controller.setJawSegmentationSeedPointAdding("E", true);
			} else if (m_CurrentPanel == 4) {

				m_Controller.setDefaultEditState("E");
			}
		}

		// The flag makes the next repaint refresh the 3D scene as well.
		m_VoxelCubeUI.m_RendererPanel.getRayTracingPanel().m_NeedToUpdateJava3D = true;
		m_VoxelCubeUI.m_RendererPanel.getRayTracingPanel().repaint();
	}

	/**
	 * Dispatches on the event ID: 15 marker points, 19 region-grow threshold, 40 landmarks, 21
	 * processing started or finished.
	 */
	@Override
	public void modelChangePerformed(ModelChangeEvent event) {

		int id = event.getID();
		// Marker changes only gate Next and Skip while the user is on step 0; at least 10 markers
		// enable both.
		if (id == 15) { // marker points changed

			JawTrackingController controller = (JawTrackingController) event.getSource();
			int markerCnt = controller.getMarkerPointCount();

			if (m_CurrentPanel == 0) {
				if (markerCnt > 9)
					m_NextButton.setEnabled(true);
				else
					m_NextButton.setEnabled(false);
				m_SkipJawSegmentationButton.setEnabled(m_NextButton.isEnabled());
			}
		} else if (id == 19) { // region grow threshold changed

			JawTrackingController controller = (JawTrackingController) event.getSource();
			// Brings the slider to the controller's value without starting another segmentation
			// run.
			updateThresholdSlider(controller.getRegionGrowThreshold());
		} else if (event.getID() == 40) { // landmarks changed
			// Landmark events are ignored unless landmark points are being shown.
			if (!m_Controller.getShowCephPoints()) {
				return;
			}
			// Only during a session on step 1 are the limiting shapes rebuilt and the next
			// undefined landmark selected.
			if (m_SessionIsOn && m_CurrentPanel == 1) {
				createAndUpdateJawSegmentationLimitingShapes();
				trySelectNextUndefinedLandmark();
				updateCephPanelSize();
			}
		} else if (id == 21) { // processing started or finished

			// The event state is true when processing starts and false when it ends.
			boolean processOn = event.getState();
			JawTrackingController controller = (JawTrackingController) event.getSource();

			// Skip is only visible on step 0, so a finish-event ending processing while still on
			// step 0 closes the session here.
			if (m_CurrentPanel == 0 && !processOn) {
				m_Controller.setJawSegmentationMode("E", false);
				m_VoxelCubeUI.closeJawSegmentationPanel();
				if (m_SourceButton != null)
					m_SourceButton.setSelected(false);
				m_SessionIsOn = false;
				m_CanCancel = true;
				m_FinishPressed = false;
			}

			// Whether a segmentation exists is refreshed on steps 3 and 4 only.
			if (m_CurrentPanel == 3 || m_CurrentPanel == 4) {
				short[][] segmentation = controller.getLowerJawSegmentation();
				m_SegmentationReady = (segmentation != null);
			}

			// While processing, Previous and Next are disabled, and on step 4 Cancel is too, so
			// the step cannot change during a run.
			if (m_CurrentPanel == 3) {
				if (processOn) {
					m_SeedPntImageBusy.setVisible(true);
					m_SeedPntImageLabel.setVisible(false);
					m_SeedPntImageBusy.start();
					m_PreviousButton.setEnabled(false);
					m_NextButton.setEnabled(false);
				} else {
					m_SeedPntImageBusy.setVisible(false);
					m_SeedPntImageLabel.setVisible(true);
					m_SeedPntImageBusy.stop();
					m_PreviousButton.setEnabled(true);
					// In this branch the condition always gives m_SegmentationReady, so Next stays
					// off until a segmentation exists.
					m_NextButton.setEnabled((m_CurrentPanel == 3 ? m_SegmentationReady : true));
				}
			} else if (m_CurrentPanel == 4) {

				if (processOn) {
					m_ThresholdImageBusy.setVisible(true);
					m_ThresholdImageLabel.setVisible(false);
					m_ThresholdImageBusy.start();
					m_PreviousButton.setEnabled(false);
					m_NextButton.setEnabled(false);
					m_CancelButton.setEnabled(false);
				} else {
					m_ThresholdImageBusy.setVisible(false);
					m_ThresholdImageLabel.setVisible(true);
					m_ThresholdImageBusy.stop();
					m_PreviousButton.setEnabled(true);
					m_CancelButton.setEnabled(true);
					// In this branch the condition always gives true, so Next is re-enabled.
					m_NextButton.setEnabled((m_CurrentPanel == 3 ? m_SegmentationReady : true));
					// After Finish, the end of processing closes the session and resets the flags
					// for the next one.
					if (m_FinishPressed) {
						m_Controller.setJawSegmentationMode("E", false);
						m_VoxelCubeUI.closeJawSegmentationPanel();
						if (m_SourceButton != null)
							m_SourceButton.setSelected(false);
						m_SessionIsOn = false;
						m_CanCancel = true;
						m_FinishPressed = false;
					}
				}
			}
		}
	}

	/**
	 * Returns true only when the session was actually closed; while m_CanCancel is false it only
	 * shows a message.
	 */
	public boolean confirmCancel() {

		if (!m_CanCancel) {
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_JAW_INTERRUPTION_ATTEMPT);
			return false;
		}

		// The initial 1 is overwritten by the dialog's answer.
		int opt = 1;
		opt = JOptionPane.showConfirmDialog(this, ResImg3D.MSG_CANCEL_JAW_SEGMENTATION, ResImg.L_CONFIRM, JOptionPane.YES_NO_OPTION);

		if (opt == JOptionPane.YES_OPTION) {

			return cancelAndCloseSegmentationDlg();

		}

		return false;

	}

	/**
	 * Tears down the shapes and landmark display, leaves segmentation mode and closes the panel;
	 * it always returns true and also serves Finish's declined re-segmentation.
	 */
	public boolean cancelAndCloseSegmentationDlg() {

		m_VoxelCubeUI.m_RendererPanel.getCubeRenderer().removeJawSegmentationLimitingShapes();
		m_VoxelCubeUI.m_RendererPanel.getCubeRenderer().setShowJawSegmentationLimitingShapes(false);
		clearLimitingShapes();
		m_Controller.setShowCephPoints(false, true);

		// Segmentation mode is left before the default edit state is restored.
		m_Controller.setJawSegmentationMode("E", false);
		m_Controller.setDefaultEditState("E");
		// The source button is not always set
		if (m_SourceButton != null)
			m_SourceButton.setSelected(false);
		m_VoxelCubeUI.closeJawSegmentationPanel();
		m_SessionIsOn = false;

		return true;
	}

	/**
	 * limitingShapes_ exists only after a step 1 session or landmark update created it, hence the
	 * null check.
	 */
	private void clearLimitingShapes() {

		if (limitingShapes_ != null) {
			limitingShapes_.clearShapes();
		}
	}

	/**
	 * Returns help code 0.
	 */
	@Override
	protected int getHelpCode() {
		return 0;
	}

	/**
	 * The base dialog's OK and cancel do nothing here; the wizard buttons and confirmCancel handle
	 * ending a session.
	 */
	@Override
	protected void onOK() {

	}

	@Override
	public void onCancel() {

	}

	/**
	 * Returns no module key.
	 */
	public String getModuleKey() {

		return null;
	}

	/**
	 * Create the GUI and show it. For thread safety, this method should be invoked from the event-dispatching thread.
	 */
	private static void createAndShowGUI() {
		// Builds the dialog standalone with a fresh controller stack, using the frame constructor,
		// so m_VoxelCubeUI stays null.
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		torrotor.module.ImageController imageController = new torrotor.module.ImageController(frame, null, null, null, false,
				new belsatec.tools.SettingsDelegator(new belsatec.imodule.RxApplicationAdapter()), null);
		JawTrackingDlg implantLib = new JawTrackingDlg(frame, new ActionController(imageController, frame,
				new torrotor.jawtracking.JawTrackingController(imageController), new torrotor.surfacescan.SurfaceController(imageController), false));
		// Only the dialog's content pane is shown, inside the plain frame.
		frame.getContentPane().add(implantLib.getContentPane());

		// Display the window.
		frame.pack();
		frame.setVisible(true);

	}

	/**
	 * Schedules createAndShowGUI on the event-dispatch thread.
	 */
	public static void main(String[] args) {

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});

	}

	/**
	 * Creates the landmark list with all group-level tool elements turned off. Its listener turns
	 * toggles into landmark selection and deletes into controller deletions. Every object it
	 * reports is cast to AnatomicLandmark, which holds because updateCephPointObjectBrowser wraps
	 * only landmarks.
	 */
	private JPanel createCephPointObjGroupPanel() {

		boolean showToolElementCheckBox = false;
		boolean showToolElementColorPicker = false;
		boolean showToolElementDeleteButton = false;
		boolean showToolElementEyeButton = false;
		boolean showToolElementMeasurementButton = false;
		// The five false flags turn off the group's checkbox, colour picker, delete, eye and
		// measurement tools.
		cephPointObjGrp_ = new ObjectBrowserGroupGeneric(null, null, 277, LAFConstants.PANEL_BACKGROUND_DARK, true, showToolElementCheckBox, showToolElementColorPicker,
				showToolElementDeleteButton, showToolElementEyeButton, showToolElementMeasurementButton);

		// Only toggling, untoggling and deletion act; the other callbacks are left empty.
		cephPointObjGrp_.setListener(new ObjectBrowserGroupGenericAdapter() {

			@Override
			public void onObjectToggled(Object obj) {
				AnatomicLandmark l = (AnatomicLandmark) obj;
				RxLogWriter.LOG.debug(l.getName());
				setSelectedLandmark(l);
			}

			@Override
			public void onObjectUntoggled(Object obj) {
				setSelectedLandmark(null);
				RxLogWriter.LOG.debug("None is selected");
			}

			@Override
			public void onObjectPropertiesEdited(Object obj) {
			}

			@Override
			public void onObjectsDeleted(ArrayList<Object> objs) {
				// A null or empty delete list is ignored.
				if (objs == null || objs.isEmpty()) {
					return;
				}
				ArrayList<AnatomicLandmark> landmarksToBeDeleted = new ArrayList<AnatomicLandmark>();
				for (Object obj : objs) {
					landmarksToBeDeleted.add((AnatomicLandmark) obj);
				}
				// The list is rebuilt after deletion so it matches the controller's landmarks.
				m_Controller.deleteAnatomicLandmarks(landmarksToBeDeleted);
				updateCephPointObjectBrowser();
			}

			@Override
			public void onObjectChecked(Object obj) {
			}

			@Override
			public void onObjectUnChecked(Object obj) {
			}

			@Override
			public void onToolBarDoubleClicked() {
			}

			@Override
			public void onCreateDistanceMeasurement(ArrayList<Object> objs) {
			}

			@Override
			public void onAllObjectsSetInvisible() {
			}

			@Override
			public void onAllObjectsSetVisible() {
			}
		});

		// The group sits in a scroll pane so updateCephPanelSize can cap its height.
		JPanel groupsPanel = PanelFactory.createEmptyPanel(SwingUtilities.VERTICAL);
		groupsPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		groupsPanel.add(cephPointObjGrp_.getBasePanel());
		JScrollPane scrollPane = new JScrollPane(groupsPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		groupsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		groupsPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		// A zero-size vertical scrollbar takes no room while still letting the view scroll.
		scrollPane.getVerticalScrollBar().setPreferredSize(new Dimension(0, 0));
		scrollPane.setBorder(null);
		scrollPane.getViewport().setBorder(null);
		scrollPane.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

		JPanel cephPanel = PanelFactory.createEmptyPanel(SwingUtilities.VERTICAL);
		cephPanel.add(scrollPane);
		cephPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		cephPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		cephPanel.setVisible(true);

		return cephPanel;
	}

	/**
	 * Sizes the list panel to the group height, capped at 300; for example 420 becomes 300 and
	 * scrolls, while 180 stays 180.
	 */
	public void updateCephPanelSize() {

		int height = cephPointObjGrp_.getHeight();
		int max = 300;

		if (height > max) {
			LayoutTools.setComponentSize(cephPointPanel_, 277, max);
		} else {
			LayoutTools.setComponentSize(cephPointPanel_, 277, height);
		}

		cephPointPanel_.revalidate();
	}

	/**
	 * Rebuilds every item from the controller's configuration-2 landmarks, marking which are
	 * undefined and which one is selected.
	 */
	private void updateCephPointObjectBrowser() {
		ArrayList<ObjectBrowserGroupGeneric.ObjectBrowserItem> items = new ArrayList<>();
		for (AnatomicLandmark landmark : m_Controller.getAnatomicLandmarks(2)) {
			ObjectBrowserGroupGeneric.ObjectBrowserItem item = cephPointObjGrp_.new ObjectBrowserItem(landmark, landmark.getName());
			item.parameters.isUndefined = landmark.isUndefined();
			// Selection is matched by reference against the controller's selected landmark.
			item.parameters.isSelected = m_Controller.getSelectedLandmark(2) == landmark;
			item.parameters.showCheckBox = false;
			item.parameters.isCheckBoxChecked = landmark.isChecked();
			item.parameters.showEyeIcon = false;
			item.parameters.showDeleteButton = true;
			item.parameters.showPropertiesButton = false;
			items.add(item);
		}
		// The visible state follows whether landmark points are currently shown.
		cephPointObjGrp_.init(items, m_Controller.getShowCephPoints());
	}

	/**
	 * Keeps the current selection if it is still undefined; otherwise asks the controller for the
	 * next undefined landmark. It then selects that landmark and turns the view toward it.
	 */
	private void trySelectNextUndefinedLandmark() {
		int targetConfiguration = 2;

		AnatomicLandmark nextLandmark = m_Controller.getSelectedLandmark(targetConfiguration);
		// A selection that is already defined is dropped so that the next undefined one is picked.
		if (nextLandmark != null && !nextLandmark.isUndefined()) {
			nextLandmark = null;
		}
		if (nextLandmark == null) {
			m_Controller.selectNextUndefinedLandmark(targetConfiguration);
			nextLandmark = m_Controller.getSelectedLandmark(2);
		}
		// nextLandmark may be null here, in which case setSelectedLandmark shows the default
		// image.
		setSelectedLandmark(nextLandmark);
		m_VoxelCubeUI.setViewAccordingToLandmark(nextLandmark);
	}

	/**
	 * Makes the landmark active in the controller, shows the matching help image and refreshes the
	 * list highlight.
	 */
	private void setSelectedLandmark(AnatomicLandmark landmark) {
		// The active landmark is always cleared first, so passing null leaves none active.
		m_Controller.setActiveLandmark(null, 2);
		if (landmark != null) {
			m_Controller.setActiveLandmark(landmark, 2);
		}
		// The left-condyle image is the default, used for null and for any type not listed below.
		ImageIcon icon = ResImg3D.loadIcon("surgery_orient_help_120px_l-cond.png");
		if (landmark != null) {
			if (landmark.getType() == AnatomicLandmark.Type.RIGHT_CONDYLION) {
				icon = ResImg3D.loadIcon("surgery_orient_help_120px_r-cond.png");
			}
			if (landmark.getType() == AnatomicLandmark.Type.OCCLUSION_POINT_RIGHT) {
				icon = ResImg3D.loadIcon("surgery_orient_help_120px_r-mola.png");
			}
			if (landmark.getType() == AnatomicLandmark.Type.OCCLUSION_POINT_FRONT) {
				icon = ResImg3D.loadIcon("surgery_orient_help_120px_inci.png");
			}
			if (landmark.getType() == AnatomicLandmark.Type.OCCLUSION_POINT_LEFT) {
				icon = ResImg3D.loadIcon("surgery_orient_help_120px_l-mola.png");
			}
		}
		cephPntImageLabel_.setIcon(icon);
		updateCephPointObjectBrowser();
	}

	/**
	 * Lazily creates the shape and voxel helpers, then handles three limiting volumes: the
	 * occlusion plane (which needs all three occlusion points), the left condyle and the right
	 * condyle. Each volume is either added and painted into the starting volume, or cleared. The
	 * views are refreshed only if something was added or a clear reported a change.
	 */
	private void createAndUpdateJawSegmentationLimitingShapes() {
		if (m_VoxelCubeUI != null && m_VoxelCubeUI.m_RendererPanel != null) {
			limitingShapeSwitch_ = m_VoxelCubeUI.m_RendererPanel.getCubeRenderer().getJawSegmentationLimitingShapeSwitch();
		}
		// The shapes are created once and reused; the switch is fetched before this on every call.
		if (limitingShapes_ == null) {
			limitingShapes_ = new JawSegmentation_LimitingShapes(m_VoxelCubeUI.m_RendererPanel.m_RayTracingPanel, limitingShapeSwitch_);
		}
		// The painter takes the controller's voxel painting threshold together with the condyle
		// radius and the occlusion thickness.
		if (limitingVoxels_ == null) {

			limitingVoxels_ = new JawSegmentation_AutoPaint(m_Controller.getSurgeryContainer().getImageController(), m_Controller.getJawTrackingController()
					.getVoxelPaintingThreshold(), condyleLimitingradius_, occlusionLimitingThickness_);
		}

		boolean needToUpdateViews = false;

		// The occlusion volume is built only when the left, front and right occlusion points all
		// have positions.
		if (m_Controller.getLandmarkOfType(AnatomicLandmark.Type.OCCLUSION_POINT_LEFT).getPoint() != null
				&& m_Controller.getLandmarkOfType(AnatomicLandmark.Type.OCCLUSION_POINT_FRONT).getPoint() != null
				&& m_Controller.getLandmarkOfType(AnatomicLandmark.Type.OCCLUSION_POINT_RIGHT).getPoint() != null) {
			AnatomicLandmark p1 = m_Controller.getLandmarkOfType(AnatomicLandmark.Type.OCCLUSION_POINT_RIGHT);
			AnatomicLandmark p2 = m_Controller.getLandmarkOfType(AnatomicLandmark.Type.OCCLUSION_POINT_FRONT);
			AnatomicLandmark p3 = m_Controller.getLandmarkOfType(AnatomicLandmark.Type.OCCLUSION_POINT_LEFT);
			limitingShapes_.addOcclusionLimitingVolume(p1, p2, p3, occlusionLimitingThickness_);
			// Painting uses the corners of the plane just added, so the shape must be added first.
			limitingVoxels_.paintOcclusionLimitingVolume(limitingShapes_.getOcclusionPlaneCorners(), m_Controller.getJawTrackingController().getRegionGrowStartingVolume());
			needToUpdateViews = true;
		} else {
			// Assigned directly, as the first of the three checks, while the later checks combine
			// with OR.
			needToUpdateViews = limitingShapes_.clearOcclusionShape();
		}

		if (m_Controller.getLandmarkOfType(AnatomicLandmark.Type.LEFT_CONDYLION).getPoint() != null) {
			limitingShapes_.addCondyleLimitingVolume(m_Controller.getLandmarkOfType(AnatomicLandmark.Type.LEFT_CONDYLION), condyleLimitingradius_);
			limitingVoxels_.paintLeftCondyleLimitingVolume(m_Controller.getLandmarkOfType(AnatomicLandmark.Type.LEFT_CONDYLION), m_Controller.getJawTrackingController()
					.getRegionGrowStartingVolume());
			needToUpdateViews = true;
		} else {
			// Clearing a shape that was absent may return false, which keeps an earlier true
			// result.
			needToUpdateViews = limitingShapes_.clearLeftCondylionShape() || needToUpdateViews;
		}
		if (m_Controller.getLandmarkOfType(AnatomicLandmark.Type.RIGHT_CONDYLION).getPoint() != null) {
			limitingShapes_.addCondyleLimitingVolume(m_Controller.getLandmarkOfType(AnatomicLandmark.Type.RIGHT_CONDYLION), condyleLimitingradius_);
			limitingVoxels_.paintRightCondyleLimitingVolume(m_Controller.getLandmarkOfType(AnatomicLandmark.Type.RIGHT_CONDYLION), m_Controller.getJawTrackingController()
					.getRegionGrowStartingVolume());
			needToUpdateViews = true;
		} else {
			needToUpdateViews = limitingShapes_.clearRightCondylionShape() || needToUpdateViews;
		}

		// Tells the jaw tracking controller the starting volume changed, then re-renders the 3D
		// view.
		if (needToUpdateViews) {
			m_VoxelCubeUI.m_RendererPanel.getCubeRenderer().setShowJawSegmentationLimitingShapes(true);
			m_Controller.getJawTrackingController().jawSegmentationStartingVolumeChanged();
			m_VoxelCubeUI.m_RendererPanel.getRayTracingPanel().m_NeedToUpdateJava3D = true;
			m_VoxelCubeUI.m_RendererPanel.getRayTracingPanel().repaint();
		}
	}

	/**
	 * Counts visible dental models per side and requires exactly one of each, checking upper
	 * before lower; the first failure shows its message and returns false. For example, 1 upper
	 * and 0 lower gives the lower-scan-needed message.
	 */
	public Boolean checkCountOfDentalModels() {

		int upperDentalModels = 0;
		int lowerDentalModels = 0;

		for (ControlledOverlay3D c : m_VoxelCubeUI.m_RendererPanel.getCubeRenderer().getControlledShapes()) {

			// Invisible models and models that are not dental are not counted.
			if (c instanceof ControlledOverlay3D) {
				// data position 1 is the upper side, 2 the lower side
				if (c.isDentalModel() && c.isVisible() && c.getSurfaceModelDataPosition() == 1) {
					upperDentalModels++;
					RxLogWriter.LOG.debug("Surgery:" + c.getName() + ":" + upperDentalModels);
				}
				if (c.isDentalModel() && c.isVisible() && c.getSurfaceModelDataPosition() == 2) {
					lowerDentalModels++;
					RxLogWriter.LOG.debug("Surgery:" + c.getName() + ":" + lowerDentalModels);
				}
			}
		}

		// Zero and more than one upper model each get their own message.
		if (upperDentalModels < 1) {
			JOptionPane.showMessageDialog(m_VoxelCubeUI.getMainFrame(), ResImg3D.MSG_SURGERY_ONE_UPPER_SCAN_NEEDED, ResImg3D.ERR_SURGERY_ONE_UPPER_SCAN_NEEDED,
					JOptionPane.ERROR_MESSAGE);
			return false;
		} else if (upperDentalModels > 1) {
			JOptionPane.showMessageDialog(m_VoxelCubeUI.getMainFrame(), ResImg3D.MSG_SURGERY_MORE_THAN_ONE_UPPER_SCAN, ResImg3D.ERR_SURGERY_MORE_THAN_ONE_UPPER_SCAN,
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		if (lowerDentalModels < 1) {
			JOptionPane.showMessageDialog(m_VoxelCubeUI.getMainFrame(), ResImg3D.MSG_SURGERY_ONE_LOWER_SCAN_NEEDED, ResImg3D.ERR_SURGERY_ONE_LOWER_SCAN_NEEDED,
					JOptionPane.ERROR_MESSAGE);
			return false;
		} else if (lowerDentalModels > 1) {
			JOptionPane.showMessageDialog(m_VoxelCubeUI.getMainFrame(), ResImg3D.MSG_SURGERY_MORE_THAN_ONE_LOWER_SCAN, ResImg3D.ERR_SURGERY_MORE_THAN_ONE_LOWER_SCAN,
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// Reached only with exactly one upper and one lower visible dental model.
		return true;
	}
}
