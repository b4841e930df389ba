/*
 * Provides an auto-cut side panel that switches between two cutting sub-panels (maxilla and
 * mandible), shows a root-tip browser and launches automatic bone cuts on a worker thread. The two
 * jaw buttons act as a toggle pair: each one moves the shared root-tip panel into its own
 * sub-panel, shows one bone segment tree (ids 2 and 7) and hides the other, and marks the ray
 * tracer to redraw. `init` must run before the jaw buttons, `doCuts`, `attachPlanes` or
 * `closeAutoCutMode` are used, because it assigns `surgeryContainer_`, `autoCut_` and
 * `surgicalPlaneSwitch_`. Model change events 40 and 48 recompute root distances and rebuild the
 * root-tip browser.
 */
package torrotor.surgery;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javax.media.j3d.Switch;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxProgressMonitor;
import belsatec.uikit.UITools;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.ObjectBrowserGroupGeneric;
import torrotor.ui.ObjectBrowserGroupGenericAdapter;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;

import sellemex.iserver.IImagingProxy;
import sellemex.surgery.SegmentAnnex;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.CImplant;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ISegmentTreeElem;
import sellemex.typesg.ImageInfo;

/**
 * Registered in the constructor as both the anatomic-landmark collection listener and the model
 * change listener, so `modelChangePerformed` receives events from both sources.
 */
public class AutoCutPanel extends JPanel implements ModelChangeListener {

	private SurgeryUI ui_;
	private ActionController actionController_;
	private RendererPanelRT rendererPanelRT_;
	private TreeTransferHandler treeTransferHandler_;
	private SurgeryContainer surgeryContainer_;

	/**
	 * Scene switch that holds the cutting-plane nodes; assigned in `init` and cleared there, in
	 * `attachPlanes` and in `closeAutoCutMode`.
	 */
	private Switch surgicalPlaneSwitch_= null;
	
	private AutoCut autoCut_;
	private Dimension dim_;
	/**
	 * Plane currently shown as selected; `updatePlaneColors` deselects it before selecting the
	 * next one.
	 */
	private SurgeryPlane currentPlane_=null;

	private MaxillaCuttingPanel maxillaCuttingPanel_;
	private MandibleCuttingPanel mandibleCuttingPanel_;

	private JPanel jawSelectionPanel_;
	private JButton buttonMaxilla_;
	private JButton buttonMandible_;

	/**
	 * One panel instance shared by both cutting sub-panels and moved between them; a Swing
	 * component can have only one parent, so it is removed from one sub-panel before it is added
	 * to the other.
	 */
	private JPanel rootPointObjGPanel_;
	private ObjectBrowserGroupGeneric rootPointObjGrp_;
	/**
	 * Cached root tips from the action controller; refreshed in the constructor and on event 40,
	 * and read by `updateRootDistances` and the browser listener.
	 */
	private ArrayList<AnatomicLandmark> rootLandmarks_;
	
	private boolean initDone_ = false;
	/**
	 * Assigned on the cut worker thread and reset to null in its finally block.
	 */
	RxProgressMonitor progressMonitor = null;

	/**
	 * The jaw actions dereference the cutting panels and `surgeryContainer_` only when they fire,
	 * so the panels may be created after the buttons; `surgeryContainer_` is set only by `init`.
	 */
	public AutoCutPanel(RendererPanelRT rendererPanel, ActionController actionController, SurgeryUI ui, Dimension dim) {

		this.ui_ = ui;
		this.rendererPanelRT_ = rendererPanel;

		this.actionController_ = actionController;

		this.dim_ = dim;
		
		rootPointObjGPanel_=createRootPointObjGroupPanel();
		rootPointObjGPanel_.setVisible(true);

		// Maxilla choice: moves the root-tip panel here, shows segment 2's tree, hides segment
		// 7's, then resizes, because `updatePanelSize` measures whichever sub-panel is now
		// selected.
		AbstractAction action = new AbstractAction(
				"Maxilla",
				null) {
			@Override
			public void actionPerformed(ActionEvent e) {

				mandibleCuttingPanel_.removeComponents();
				maxillaCuttingPanel_.addComponents(rootPointObjGPanel_);

				buttonMaxilla_.setSelected(true);
				buttonMandible_.setSelected(false);

				mandibleCuttingPanel_.setVisible(false);
				maxillaCuttingPanel_.setVisible(true);

				CBoneSegment maxilla=surgeryContainer_.getSpecificSegment(2);
				setSegmentVisibilityRecursively(maxilla,true);
				CBoneSegment mandible=surgeryContainer_
						.getSpecificSegment(7);
				setSegmentVisibilityRecursively(mandible,false);
				
				// Flags the ray-tracing panel to trace again so the changed segment visibility is
				// drawn.
				rendererPanelRT_.getRayTracingPanel().m_NeedToTrace = true;

				maxillaCuttingPanel_.updateMaxillaPlanesVisibility(true,false);
				mandibleCuttingPanel_.updateMandiblePlanesVisibility(false,true);

				updatePanelSize();
			}
		};

		buttonMaxilla_=new JButton(action);
		buttonMaxilla_.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		buttonMaxilla_.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		// The buttons' selected flags hold the toggle state; `updatePanelSize`,
		// `updateRootDistances` and `init` read `buttonMaxilla_.isSelected()` or
		// `buttonMandible_.isSelected()`, so maxilla starts as the active side.
		buttonMaxilla_.setSelected(true);

		// Mandible choice mirrors the maxilla action, with the two segments and sub-panels
		// swapped.
		action = new AbstractAction(
				"Mandible",
				null) {
			@Override
			public void actionPerformed(ActionEvent e) {

				maxillaCuttingPanel_.removeComponents();
				mandibleCuttingPanel_.addComponents(rootPointObjGPanel_);

				buttonMaxilla_.setSelected(false);
				buttonMandible_.setSelected(true);

				maxillaCuttingPanel_.setVisible(false);
				mandibleCuttingPanel_.setVisible(true);

				CBoneSegment maxilla=surgeryContainer_
						.getSpecificSegment(2);
				setSegmentVisibilityRecursively(maxilla,false);
				
				CBoneSegment mandible=surgeryContainer_.getSpecificSegment(7);
				setSegmentVisibilityRecursively(mandible,true);
				
				rendererPanelRT_.getRayTracingPanel().m_NeedToTrace = true;

				maxillaCuttingPanel_.updateMaxillaPlanesVisibility(false,false);
				mandibleCuttingPanel_.updateMandiblePlanesVisibility(true,true);

				updatePanelSize();

			}
		};

		buttonMandible_=new JButton(action);
		buttonMandible_.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		buttonMandible_.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		buttonMandible_.setSelected(false);

		maxillaCuttingPanel_=new MaxillaCuttingPanel(actionController, this);
		mandibleCuttingPanel_ = new MandibleCuttingPanel(actionController, this);

		// Starting layout matches the initially selected maxilla button.
		maxillaCuttingPanel_.addComponents(rootPointObjGPanel_);
		mandibleCuttingPanel_.setVisible(false);
		maxillaCuttingPanel_.setVisible(true);

		jawSelectionPanel_ = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		jawSelectionPanel_.setOpaque(false);
		jawSelectionPanel_.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		jawSelectionPanel_.setAlignmentX(Component.CENTER_ALIGNMENT);
		jawSelectionPanel_.add(buttonMaxilla_);
		jawSelectionPanel_.add(Box.createHorizontalStrut(20));
		jawSelectionPanel_.add(buttonMandible_);

		setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		add(jawSelectionPanel_);
		add(maxillaCuttingPanel_);
		add(mandibleCuttingPanel_);

		actionController_.addAnatomicLandmarkCollectionChangeListener(this);
		actionController_.addModelChangeListener(this);

		// Fetched last, after the listeners are registered; the browser listener reads this field
		// only when an item event arrives.
		rootLandmarks_=actionController_.getRootTips();

	}

	/**
	 * Width comes from a copy of `dim_`, so the stored dimension is never changed. Height is the
	 * jaw selector's preferred height plus the active sub-panel's preferred height plus 10; for
	 * example 30 and 400 give 440. All four size hints are set so the parent layout neither
	 * stretches nor shrinks the panel, and the surgery tools panel is revalidated so it picks up
	 * the new height.
	 */
	private void updatePanelSize() {

		Dimension dim=new Dimension(dim_);
		int h=0;

		if(buttonMaxilla_.isSelected())
			h=(maxillaCuttingPanel_.getPreferredSize().height+10);
		else
			h=(mandibleCuttingPanel_.getPreferredSize().height+10);

		dim.height=jawSelectionPanel_.getPreferredSize().height+h;
		
		setPreferredSize(dim);
		setSize(dim);
		setMinimumSize(dim);
		setMaximumSize(dim);

		revalidate();

		if (ui_!=null && ui_.getSurgeryToolsPanel()!=null)
			ui_.getSurgeryToolsPanel().revalidate();
	}

	public Dimension getDimension(){
		return dim_;
	}
	
	public RendererPanelRT getRendererPanel() {
		return rendererPanelRT_;
	}

	/**
	 * Combines the two sub-panel results: -1 only when both are -1, 1 only when both are 1,
	 * otherwise 0. For example, maxilla 1 and mandible -1 give 0.
	 */
	public int checkIfEnabled(ArrayList<AnatomicLandmark> anatomicLandmarks){

		int enableMaxilla=maxillaCuttingPanel_.checkIfEnabled(anatomicLandmarks);
		int enableMandible=mandibleCuttingPanel_.checkIfEnabled(anatomicLandmarks);

		if(enableMaxilla==-1 && enableMandible==-1)
			return -1;
		else if(enableMaxilla==1 && enableMandible==1)
			return 1;
		else
			return 0;

	}

	/**
	 * Resets nothing unless both sub-panels report that their init has completed.
	 */
	public void resetOsteotomies() {
		if (maxillaCuttingPanel_.isInitDone())
			if (mandibleCuttingPanel_.isInitDone()) {
				maxillaCuttingPanel_.resetOsteotomies();
				mandibleCuttingPanel_.resetOsteotomies();
			}
	}

	/**
	 * `autoCut_` is built only on the first call, so it keeps the container, transfer handler and
	 * panels from that call. The plane switch is emptied before the sub-panels are initialised and
	 * given their default osteotomies.
	 */
	public void init(SurgeryContainer surgeryContainer,TreeTransferHandler treeTransferHandler){

		this.treeTransferHandler_=treeTransferHandler;
		this.surgeryContainer_=surgeryContainer;

		if(autoCut_==null)
			autoCut_=new AutoCut(surgeryContainer_,treeTransferHandler_,maxillaCuttingPanel_,mandibleCuttingPanel_);

		surgicalPlaneSwitch_ = rendererPanelRT_.getCubeRenderer().
				getSurgicalPlaneSwitch();
		surgicalPlaneSwitch_.removeAllChildren();

		maxillaCuttingPanel_.init(surgeryContainer);
		mandibleCuttingPanel_.init(surgeryContainer);

		maxillaCuttingPanel_.setDefaultOsteotomies();
		mandibleCuttingPanel_.setDefaultOsteotomies();

		updateRootDistances();
		updateRootPointObjectBrowser();

		CBoneSegment mandible=surgeryContainer_
				.getSpecificSegment(7);
		CBoneSegment maxilla=surgeryContainer_
				.getSpecificSegment(2);

		// The label is set to recut when the segment already has child segments, and to cut when
		// the segment is missing or has none; the same rule applies to the mandible below.
		if(maxilla!=null && maxilla.getChildSegments(true).size()>0){
			maxillaCuttingPanel_.setCuttingButtonText(ResImg3D.L_RECUT);
			maxillaCuttingPanel_.updateCuttingButtonText(null);
		}else{
			maxillaCuttingPanel_.setCuttingButtonText(ResImg3D.L_CUT);
			maxillaCuttingPanel_.updateCuttingButtonText(null);
		}

		if(mandible!=null && mandible.getChildSegments(true).size()>0){
			mandibleCuttingPanel_.setCuttingButtonText(ResImg3D.L_RECUT);
			mandibleCuttingPanel_.updateCuttingButtonText(null);
		}else{
			mandibleCuttingPanel_.setCuttingButtonText(ResImg3D.L_CUT);
			mandibleCuttingPanel_.updateCuttingButtonText(null);
		}

		// Segment visibility follows the current jaw toggle, so calling `init` again keeps the
		// side the user last chose.
		if(buttonMandible_.isSelected()){

			setSegmentVisibilityRecursively(maxilla,false);
			setSegmentVisibilityRecursively(mandible,true);

		}else{
			setSegmentVisibilityRecursively(maxilla,true);
			setSegmentVisibilityRecursively(mandible,false);

		}

		updatePanelSize();
		rendererPanelRT_.updateRaytracing();
		
		// Set only after every earlier step has finished without throwing.
		initDone_=true;
	}

	/**
	 * `selectedPlane` is dereferenced on both branches, so it must not be null. Passing the
	 * current plane deselects it and then selects it again, so it stays selected.
	 */
	public void updatePlaneColors(SurgeryPlane selectedPlane) {

		if(currentPlane_!=null){
			currentPlane_.setSelected(false);
			currentPlane_=selectedPlane;
			currentPlane_.setSelected(true);

			rendererPanelRT_.updateJava3D();

		}else{
			currentPlane_=selectedPlane;
			currentPlane_.setSelected(true);

			rendererPanelRT_.updateJava3D();
		}

	}

	/**
	 * Empties the switch, lets each sub-panel attach its own planes (mandible first), then
	 * reapplies template visibility.
	 */
	public void attachPlanes(){

		if(surgicalPlaneSwitch_.numChildren()>0)
			surgicalPlaneSwitch_.removeAllChildren();

		mandibleCuttingPanel_.attachPlanes();
		maxillaCuttingPanel_.attachPlanes();

		updateTemplateVisibility();
		
	}

	/**
	 * A dialog result of -1 (no question was needed) or YES starts the cut on a new thread; a No
	 * answer skips both the cut and the measurement reset.
	 */
	public void doCuts(CuttingPanel cuttingPanel) {
		CBoneSegment segment=null;

		if(cuttingPanel instanceof MaxillaCuttingPanel){
			segment=surgeryContainer_.getSpecificSegment(2);
		}
		if(cuttingPanel instanceof MandibleCuttingPanel){
			segment=surgeryContainer_.getSpecificSegment(7);
		}

		// -1: no confirmation was needed
		int value = launchMessageDialog();
		if (value == -1
				|| value == JOptionPane.YES_OPTION){
			
			Thread thread = new Thread(
					new Runnable() {
						@Override
						public void run() {
							try {
								// The monitor is created on the worker thread and shown from a
								// second thread while this thread goes on to `autoCut_.doCuts`.
								progressMonitor = new RxProgressMonitor(ui_.getDialogOwner(),
										ui_,
										ResImg.L_PLEASE_WAIT+"...",
										"Bone cutting in progress",
										0,
										100,
										true,
										false
										);
								progressMonitor.setMillisToPopup(0);
								progressMonitor.setMillisToDecideToPopup(0);
								progressMonitor.setProgress(1);
								Thread showThread = new Thread() {
									@Override
									public void run() {
										progressMonitor.show();
									}
								};
								showThread.start();
								if (progressMonitor != null) {
									if (progressMonitor.isCanceled())
									{
										progressMonitor.close();
									}
								}
								autoCut_.doCuts(progressMonitor, cuttingPanel);
							}
							finally{
								if (progressMonitor != null) {
									progressMonitor.close();
									progressMonitor = null;
								}
							}
						}
					});
			thread.start();
			// Runs on the calling thread right after the worker starts, without waiting for the
			// cut to finish.
			actionController_.resetAnatomicLandmarkAnnotationMeasurements();
		}
		// Runs whatever the dialog answer was.
		cuttingPanel.updateCuttingButtonState(false);
	}

	/**
	 * Returns -1 when there is nothing to confirm; otherwise returns the index of the chosen
	 * option. With the options {"Yes", "No"}, index 0 equals `YES_OPTION` and index 1 equals
	 * `NO_OPTION`.
	 */
	private int launchMessageDialog() {
		boolean alreadyCut = false;
		boolean measurementAdded = false;
		try {
			CBoneSegment rootSegment = surgeryContainer_.getRootSegment();
			Img3DModule module = ui_.getModule();
			ImageController controller = module.getImageController();
			IImagingProxy proxy = controller.getImagingProxy();

			// Image groups of type 3 whose group status is 1 are checked through the first
			// sub-image id of each group. Any image with segment type 1 and an operation step type
			// other than 6 marks the bone as already cut.
			LinkedList<CImageGroup> rootOpStepGroups = rootSegment
					.getImageGroupsByType(3);
			HashMap<Integer, ImageInfo> imageCropMap = new HashMap<>();
			for (CImageGroup rootOpStepGroup : rootOpStepGroups) {
				if (rootOpStepGroup.getGroup().getStatus() != 1) {
					continue;
				}

				int[] subImageIds = rootOpStepGroup.getSubImageIds();

				int opStepImageId = subImageIds[0];

				ImageInfo imInfoProto = new ImageInfo();
				imInfoProto.setPatientID(module.getPatient().getPersonID());
				imInfoProto.setImageID(opStepImageId);
				LinkedList<ImageInfo> imageInfos = proxy
						.selectImageInfo(imInfoProto);
				for (ImageInfo imInfo : imageInfos) {
					CImage cim = proxy.getCImage(imInfo, false, false);
					if (cim.getIntAttrib(CImage.AT_SEGMENT_TYPE) == 1) {
						if (cim
								.getIntAttrib(CImage.AT_SURGERY_OPERATION_STEP_TYPE) != 6)
							alreadyCut = true;
					}
				}
			}

		} catch (Exception e) {
			// On any exception the flag keeps whatever value the groups scanned so far produced,
			// and the method goes on to check measurements.
			RxLogWriter.LOG.catching(e);
		}

		if (actionController_.getAnatomicLandmarkAnnotationMeasurementModels().size() != 0)
			measurementAdded=true;

		String confirmMsgHtml="";
		String header="";

		Object[] options = {"Yes",
				"No"};

		int value=-1;

		// An existing cut takes precedence over the measurement warning; both conditions produce a
		// single dialog.
		if(alreadyCut){
			String confirmMsg="Auto cut can be performed only for uncut maxilla and mandible. " +
					"<br />Do you want to cancel previous bone cuts and replace by new ones?";

			confirmMsg += "<br /><br />";
			confirmMsg += "PLEASE NOTE: <br />";
			confirmMsg += "Previously performed bone movements and Target positions will be lost.<br />";
			confirmMsg += "Previously created Saved Positions and Splints will be lost.<br />";
			confirmMsg += "All measurements between anatomical landmarks will be removed.";
			confirmMsgHtml="<html>"+confirmMsg+"</html>";
			header = "Cancel Previous Cuts?";		

		}else if(measurementAdded){
			String confirmMsg="All measurements between anatomical landmarks " +
					"<br />will be removed during cutting";

			confirmMsg+="<br /><br />";
			confirmMsg+="Do you want to continue?";
			confirmMsgHtml="<html>"+confirmMsg+"</html>";	
			header="Remove measurements?";
		}

		if(alreadyCut || measurementAdded){
			value = JOptionPane.showOptionDialog(ui_,
					confirmMsgHtml,
					header,
					JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE,
					null,
					options,
					null);
			// Closing the dialog counts as No, so `doCuts` does not proceed.
			if (value == JOptionPane.CLOSED_OPTION)
				value = JOptionPane.NO_OPTION;
		}
		return value;

	}

	/**
	 * Uses fixed arguments (false for mandible, true for maxilla) whichever jaw is selected.
	 */
	public void updateTemplateVisibility() {
		mandibleCuttingPanel_.updateTemplateVisibility(false);
		maxillaCuttingPanel_.updateTemplateVisibility(true);
	}

	/**
	 * Updates only the opposite sub-panel's root-point button. A null panel, or one of neither
	 * type, updates both; `closeAutoCutMode` uses this with null and false to deselect both.
	 */
	public void setRootPointButtonSelected(CuttingPanel panel, boolean value) {
		if(panel!=null && panel instanceof MaxillaCuttingPanel)
			mandibleCuttingPanel_.setRootPointButtonSelected(value);
		else if(panel!=null && panel instanceof MandibleCuttingPanel)
			maxillaCuttingPanel_.setRootPointButtonSelected(value);
		else{
			mandibleCuttingPanel_.setRootPointButtonSelected(value);
			maxillaCuttingPanel_.setRootPointButtonSelected(value);
		}

	}
	
	private JPanel createRootPointObjGroupPanel(){
		
		boolean showToolElementCheckBox = false;
		boolean showToolElementColorPicker = false;
		boolean showToolElementDeleteButton = false;
		boolean showToolElementEyeButton = false;
		boolean showToolElementMeasurementButton = false;

		// All tool elements are turned off, and the width 277 matches the width used by
		// `updateRootPointPanelSize`.
		rootPointObjGrp_ = new ObjectBrowserGroupGeneric(null,"Root Tips", 277,
				LAFConstants.PANEL_BACKGROUND_DARK, true,
				showToolElementCheckBox, showToolElementColorPicker,
				showToolElementDeleteButton, showToolElementEyeButton,
				showToolElementMeasurementButton);

		rootPointObjGrp_.setListener(new ObjectBrowserGroupGenericAdapter() {

			// Clears the selection on every cached root tip and then selects the toggled one, so
			// at most one root annotation is selected before the distances are recomputed.
			@Override
			public void onObjectToggled(Object obj) {
				for(AnatomicLandmark lm: rootLandmarks_){
					lm.getCAnnotation().setSelected(false);
				}
				AnatomicLandmark root=(AnatomicLandmark)obj;
				root.getCAnnotation().setSelected(true);
				updateRootDistances();
			}

			@Override
			public void onObjectUntoggled(Object obj) {
				for(AnatomicLandmark lm: rootLandmarks_){
					lm.getCAnnotation().setSelected(false);
				}
				updateRootDistances();
			}

			@Override
			public void onObjectPropertiesEdited(Object obj) {
				String oldName=((AnatomicLandmark)obj).getName();
				// A cancelled prompt returns null and an unchanged name is ignored; the browser is
				// rebuilt only when the name really changes.
				String newName=JOptionPane.showInputDialog("Specify name", oldName);
				if (newName != null && !oldName.equals(newName)) {
					((AnatomicLandmark)obj).setName(newName);
					updateRootPointObjectBrowser();
				}
			}

			@Override
			public void onObjectsDeleted(ArrayList<Object> objs) {
				if (objs == null || objs.isEmpty())
					return;
				ArrayList<AnatomicLandmark> landmarksToBeDeleted = new ArrayList<>();
				for (Object obj : objs) {
					landmarksToBeDeleted.add((AnatomicLandmark) obj);
				}
				actionController_.deleteAnatomicLandmarks(landmarksToBeDeleted);
				updateRootPointObjectBrowser();
			}

			@Override
			public void onToolBarDoubleClicked() {

			}

			@Override
			public void onObjectChecked(Object obj) {
				updateRootPointObjectBrowser();
			}

			@Override
			public void onObjectUnChecked(Object obj) {
				updateRootPointObjectBrowser();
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

		JPanel groupsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		groupsPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		groupsPanel.add(rootPointObjGrp_.getBasePanel());
		groupsPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

		// scroll panel for objects-browser
		JScrollPane scrollPane = new JScrollPane(groupsPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		groupsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		// A zero-size scroll bar takes no width inside the fixed 277 width, while the pane can
		// still scroll vertically.
		scrollPane.getVerticalScrollBar().setPreferredSize(new Dimension(0, 0));
		scrollPane.setBorder(null);
		scrollPane.getViewport().setBorder(null);
		scrollPane.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

		JPanel rootPointPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		rootPointPanel.add(scrollPane);
		rootPointPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		rootPointPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		rootPointPanel.setVisible(true);
		return rootPointPanel;
		
	}
	
	/**
	 * Plane colours on both sides are reset first. Then each cached root tip updates distances
	 * only on the currently selected jaw's panel. The controller is notified even when the cache
	 * is null.
	 */
	public void updateRootDistances(){
		
		maxillaCuttingPanel_.resetPlaneColor();
		mandibleCuttingPanel_.resetPlaneColors();

		if(rootLandmarks_!=null){
			for(AnatomicLandmark root: rootLandmarks_){
				if(buttonMaxilla_.isSelected())
					maxillaCuttingPanel_.updateDistance(root);
				else
					mandibleCuttingPanel_.updateDistance(root);
			}
		}
		actionController_.rootPointDistancesChanged();
		
	}

	@Override
	public void modelChangePerformed(ModelChangeEvent event) {
		// Event 40 is ignored while this panel is hidden; when visible, the cached root tips are
		// fetched again before distances and the browser are rebuilt.
		if(event.getID()==40){
			if(!isVisible())
				return;
			
			rootLandmarks_=actionController_.getRootTips();
			updateRootDistances();
			updateRootPointObjectBrowser();
		}
		// Event 48 refreshes distances and the browser from the existing cache, even when the
		// panel is hidden.
		if(event.getID()==48){
			updateRootDistances();
			updateRootPointObjectBrowser();
		}
	}
	
	/**
	 * Builds items from a fresh `getRootTips` call rather than the cached list. Each label is the
	 * name, a colon and the annotation's measurement result. The panel is hidden when the list is
	 * empty.
	 */
	public void updateRootPointObjectBrowser(){
		ArrayList<ObjectBrowserGroupGeneric.ObjectBrowserItem> items=new ArrayList<>();

		for(AnatomicLandmark root:actionController_.getRootTips()){
			ObjectBrowserGroupGeneric.ObjectBrowserItem item=rootPointObjGrp_.new ObjectBrowserItem(root,root.getName()+": "+root.getCAnnotation().getMeasurementResult());
			item.parameters.isUndefined = false;
			item.parameters.isSelected = root.getCAnnotation().isSelected();
			item.parameters.showCheckBox = false;
			item.parameters.isCheckBoxChecked = root.isChecked();
			item.parameters.showEyeIcon = false;
			item.parameters.showDeleteButton = true;
			item.parameters.showPropertiesButton = true;
			items.add(item);
		}

		rootPointObjGrp_.init(items, true);
		if(items.size()==0)
			rootPointObjGPanel_.setVisible(false);
		else
			rootPointObjGPanel_.setVisible(true);
		updateRootPointPanelSize();
	}

	/**
	 * Height is capped at 300 at the fixed width 277; for example, 450 becomes 300 and 120 stays
	 * 120. The outer panel is then resized so it follows the browser's new height.
	 */
	private void updateRootPointPanelSize(){
		int height = rootPointObjGrp_.getHeight();
		int max = 300;
		if (height > max)
			LayoutTools.setComponentSize(rootPointObjGPanel_, 277, max);
		else
			LayoutTools.setComponentSize(rootPointObjGPanel_, 277, height);
		updatePanelSize();
	}
	
	public void closeAutoCutMode() {

		// Does nothing when `init` has never run.
		if (autoCut_ == null)
			return;

		CBoneSegment maxilla=surgeryContainer_.getSpecificSegment(2);
		setSegmentVisibilityRecursively(maxilla,true);
		
		CBoneSegment mandible=surgeryContainer_.getSpecificSegment(7);
		setSegmentVisibilityRecursively(mandible,true);

		rendererPanelRT_.getCubeRenderer().getSurgicalPlaneSwitch().removeAllChildren();
		// Clears the cutting planes, switches the renderer to mode 2 and forces a retrace and
		// repaint.
		rendererPanelRT_.setMode(2);
		rendererPanelRT_.getRayTracingPanel().m_NeedToTrace = true;
		rendererPanelRT_.getRayTracingPanel().repaint();

		actionController_.setRootLandmarkAddingEnabled(false);
		actionController_.setShowRootPoints(false,true);
		actionController_.setShowCephPoints(true,false);

		// Deselects the root-point buttons on both sub-panels, turns off cutting-plane editing,
		// and finally hides this panel.
		setRootPointButtonSelected(null,false);
		actionController_.setModifyCuttingPlanesMode(
				ui_.getUIKey(),
				false);
		
		setVisible(false);
		
	}
	
	/**
	 * A null segment is ignored. The segment sets its own flag first; then each annex child passes
	 * the value on through the action controller, using its surface overlay when present and its
	 * implant otherwise. A second pass over the children recurses depth-first into child bone
	 * segments.
	 */
	public void setSegmentVisibilityRecursively(CBoneSegment segment, boolean value){
		if(segment==null)
			return;
		segment.setVisible(value);
		
		ArrayList<ISegmentTreeElem> allChildren=segment.getChildren();
		if(allChildren!=null && !allChildren.isEmpty()){
			for(ISegmentTreeElem child:allChildren){
				if(child instanceof SegmentAnnex){
					SegmentAnnex annex=(SegmentAnnex)child;
					CSurfaceOverlay csurf=annex.getSurfaceOverlay();
					CImplant cimplant=annex.getCimplant();
					if(csurf!=null){
						csurf.setVisible(value);
						int[] ids={csurf.getId()};
						actionController_.setSurfaceOverlayVisibility(ids, value);
					}else if(cimplant!=null){
						cimplant.setVisible(value);
						int[] ids={cimplant.getImplantId()};
						actionController_.setImplantVisibility(ids, value);
					}

				}
			}
		}

		if(segment.getChildren()!=null && !segment.getChildren().isEmpty()){
			for (ISegmentTreeElem childSegment : segment
					.getChildren()) {
				if(childSegment instanceof CBoneSegment)
					setSegmentVisibilityRecursively((CBoneSegment)childSegment,value);
			}
		}

	}
	
}
