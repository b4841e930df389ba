/*
 * Handles drag and drop within the segmentation tree by moving bone segments and their annexes
 * (annotations, landmarks, surface overlays, implants) between segments. When a drag starts,
 * createTransferable packs the selected tree elements by reference into a NodesTransferable. On
 * drop, importData checks the drop with canImport and then passes each element to
 * moveObjectToTargetSegment. That method sends annexes to moveSegmentAnnexToTargetSegment, which
 * detaches the tree node, stores a copy with reset IDs on the target segment, and swaps the copy
 * into the controller's rendering models. The handler and its inner Transferable share nodesFlavor
 * and flavors, which the constructor fills.
 */
package torrotor.surgery;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.media.j3d.Shape3D;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.vecmath.Point3i;

import torrotor.implant.ImplantModel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.panoramic.ActionController;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.surgery.ITreeTransferHandler;
import sellemex.surgery.SegmentAnnex;
import sellemex.surgery.SegmentTreeModel;
import sellemex.tools.MeshObject;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CAnnotation;
import sellemex.types.CBoneSegment;
import sellemex.types.CImplant;
import sellemex.types.CRxMatrix4d;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ISegmentTreeElem;

/**
 * The TransferHandler for the Segmentation Tree.
 */
public class TreeTransferHandler extends TransferHandler implements ITreeTransferHandler {

	/**
	 * The flavor for all nodes being dragged.
	 */
	DataFlavor nodesFlavor;

	/**
	 * Single-entry flavor list returned by NodesTransferable.getTransferDataFlavors; slot 0 is
	 * filled in the constructor.
	 */
	DataFlavor[] flavors = new DataFlavor[1];

	/**
	 * The nodes selected when the drag started.
	 */
	ISegmentTreeElem [] nodesToRemove;

	/**
	 * Supplies the surface overlay and implant rendering models that the move methods look up,
	 * remove and re-add.
	 */
	ActionController m_Controller;
	SurgeryUI m_SurgeryUI;
	/**
	 * Fetched once in the constructor, so the SurgeryUI must already hold its tree panel; used to
	 * join sub-segments after a segment move.
	 */
	SegmentTreePanel segmentTreePanel_;
	
	/**
	 * Used by importData to search from the root segment when a drop lands on a landmark list.
	 */
	SurgeryContainer m_SurgeryContainer;

	/**
	 * Sole constructor.
	 */
	public TreeTransferHandler(ActionController controller, SurgeryUI su, SurgeryContainer sc) {
		try {
			m_Controller = controller;
			m_SurgeryUI = su;
			m_SurgeryContainer = sc;
			segmentTreePanel_ = m_SurgeryUI.getSegmentTreePanel();

			// A JVM-local object flavor, so the dragged objects are handed over by reference
			// inside this JVM rather than serialized.
			String mimeType = DataFlavor.javaJVMLocalObjectMimeType + ";class=\"" + javax.swing.tree.DefaultMutableTreeNode[].class.getName() + "\"";
			nodesFlavor = new DataFlavor(mimeType);
			flavors[0] = nodesFlavor;
		} catch (ClassNotFoundException e) {
			// If the flavor class cannot be resolved, the error is only logged at debug level and
			// nodesFlavor and flavors[0] stay unset.
			RxLogWriter.LOG.debug("ClassNotFound: " + e.getMessage());
		}
	}

	/**
	 * Only drops carrying the node flavor are accepted.
	 */
	@Override
	public boolean canImport(TransferHandler.TransferSupport support) {
		// Rejects clipboard pastes; only drag-and-drop drops reach the checks below.
		if (!support.isDrop()) {
			return false;
		}
		support.setShowDropLocation(true);
		if (!support.isDataFlavorSupported(nodesFlavor)) {
			return false;
		}
		// Do not allow dropping onto one of the selected rows.
		JTree.DropLocation dl = (JTree.DropLocation) support.getDropLocation();
		JTree tree = (JTree) support.getComponent();
		// Dropping onto any selected row is refused, so a node can never be dropped onto itself.
		int dropRow = tree.getRowForPath(dl.getPath());
		int[] selRows = tree.getSelectionRows();
		for (int i = 0; i < selRows.length; i++) {
			if (selRows[i] == dropRow) {
				return false;
			}
		}
		// First only allow moving objects in the tree:
		int action = support.getDropAction();
		// Move drops are decided only by allowMovingObjectInTree. The level check below applies to
		// the other drop actions, which here means copy, since getSourceActions offers
		// COPY_OR_MOVE.
		if (action == MOVE) {
			return allowMovingObjectInTree(tree);
		}
		// Do not allow a non-leaf to be dropped to a level that is less than its source level.
		TreePath dest = dl.getPath();
		DefaultMutableTreeNode target = (DefaultMutableTreeNode) dest.getLastPathComponent();
		TreePath path = tree.getPathForRow(selRows[0]);
		DefaultMutableTreeNode firstNode = (DefaultMutableTreeNode) path.getLastPathComponent();
		// Only the first selected node is checked. Example: a node at level 2 that has children,
		// dropped on a level-1 target, is refused; dropped on a level-2 or deeper target, it is
		// accepted.
		if (firstNode.getChildCount() > 0 && target.getLevel() < firstNode.getLevel()) {
			return false;
		}
		
		return true;
	}

	private boolean haveCompleteNode(JTree tree) {
		return true;
	}

	/**
	 * Looks only at the first selected row. Bone segments may be moved only when the surgery-dev
	 * property is true; any other element type is always allowed.
	 */
	private boolean allowMovingObjectInTree(JTree tree) {
		int[] selRows = tree.getSelectionRows();
		TreePath path = tree.getPathForRow(selRows[0]);
		ISegmentTreeElem node = (ISegmentTreeElem) path.getLastPathComponent();

		if(node instanceof CBoneSegment){
			// only allow moving if is in surgery dev env
			boolean isSurgerDev = RxProperties.getBoolProperty( RxProperties.KEY_B_IS_SURGERY_DEV );
			if(!isSurgerDev) return false;
		}
		return true;
	}

	/**
	 * Wraps the node in a new tree node.
	 */
	private DefaultMutableTreeNode copy(TreeNode node) {
		return new DefaultMutableTreeNode(node);
	}

	@Override
	protected void exportDone(JComponent source, Transferable data, int action) {
		// Nothing to do.
	}

	@Override
	public int getSourceActions(JComponent c) {
		return COPY_OR_MOVE;
		// Allow both, because the mouse button can control which one is active. 
		// We still control the type of move in "canImport".
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		// The dragged elements are the tree's own objects, not copies; both lists receive the same
		// references in selection order. Returning null when nothing is selected means no drag
		// starts.
		JTree tree = (JTree) c;
		// Package the selected nodes in a transfer object
		// that can be dropped elsewhere.
		TreePath[] paths = tree.getSelectionPaths();
		if (paths != null) {
			List<ISegmentTreeElem> copies = new ArrayList<ISegmentTreeElem>();
			List<ISegmentTreeElem> toRemove = new ArrayList<ISegmentTreeElem>();

			ISegmentTreeElem node = (ISegmentTreeElem) paths[0].getLastPathComponent();
			ISegmentTreeElem copy = node;
			copies.add(copy);
			toRemove.add(node);

			for (int i = 1; i < paths.length; i++) {
				ISegmentTreeElem next = (ISegmentTreeElem) paths[i].getLastPathComponent();
				copies.add(next);
				toRemove.add(next);
			}
			ISegmentTreeElem[] nodes = copies.toArray(new ISegmentTreeElem[copies.size()]);
			// Recorded at drag start; setNodesToRemoveFromOutside and clearNodesToRemove also
			// write this field.
			nodesToRemove = toRemove.toArray(new ISegmentTreeElem[toRemove.size()]);

			return new NodesTransferable(nodes);
		}
		return null;
	}

	@Override
	public boolean importData(TransferHandler.TransferSupport support) {
		// Runs the same checks again, because importData can be reached without a prior canImport
		// call.
		if (!canImport(support)) {
			return false;
		}

		ISegmentTreeElem[] nodes = null;

		// Extract incoming selection from object.
		try {
			Transferable t = support.getTransferable();
			// If extraction fails, the error is logged, nodes stays null, and the method falls
			// through to the "no objs" log while still returning true.
			nodes = (ISegmentTreeElem[]) t.getTransferData(nodesFlavor);
		} catch (UnsupportedFlavorException ufe) {
			RxLogWriter.LOG.debug("UnsupportedFlavor: " + ufe.getMessage());
		} catch (IOException ioe) {
			RxLogWriter.LOG.debug("I/O error: " + ioe.getMessage());
		} catch (Exception e) {
			RxLogWriter.LOG.debug("Gen error: " + e.getMessage());
		}

		// Get drop location info.
		JTree.DropLocation dl = (JTree.DropLocation) support.getDropLocation();
		// The child index is -1 when the drop lands on a node rather than between two nodes.
		int childIndex = dl.getChildIndex();
		TreePath dest = dl.getPath();
		ISegmentTreeElem parent = (ISegmentTreeElem) dest.getLastPathComponent();

		// Add to the anatomic landmarks parent segment to be less confusing to user.
		if (parent instanceof SegmentAnnex 
				&& ((SegmentAnnex) parent).getType() == SegmentAnnex.Type.ANATOMIC_LANDMARK_LIST) {
			// A drop on a landmark list annex is redirected to the segment that owns that list,
			// found by a recursive search from the root segment.
			parent = m_SurgeryContainer.getRootSegment().findParentOfNodeRecursively((SegmentAnnex) parent);
		}

		int index = childIndex;
		if (childIndex == -1) { // DropMode.ON 
			// For DropMode.ON the index is the end of the child list; a parent with 3 children
			// gives 3.
			index = parent.getChildren().size();
		}

		// Add data to model.
		if (nodes != null && nodes.length > 0) {
			for (int i = 0; i < nodes.length; i++) {
				ISegmentTreeElem obj = nodes[i];
				// Each element is moved on its own into the same parent, in selection order; every
				// call refreshes the tree.
				moveObjectToTargetSegment(parent, obj);
			}
		} else {
			RxLogWriter.LOG.debug("DEBUG: no objs in tree...");
		}
		return true;
	}

	@Override
	public void moveObjectToTargetSegment(ISegmentTreeElem target, ISegmentTreeElem obj) {
		// Only annexes can be moved to a target segment; the tree is refreshed afterwards.
		if(target instanceof CBoneSegment) {
			CBoneSegment targetSegment = (CBoneSegment) target;
			if(obj instanceof CBoneSegment){
				// Moving sub-segments between parents is not allowed.
				RxLogWriter.LOG.error("DEBUG: Prevented segment movements in current version.");
			}
			else if(obj instanceof SegmentAnnex){
				RxLogWriter.LOG.debug("Moving node of type: " + obj.getClass());
				SegmentAnnex movedLeaf = (SegmentAnnex) obj;
				moveSegmentAnnexToTargetSegment(targetSegment, movedLeaf);
			}else{
				RxLogWriter.LOG.debug("Unexpected tree element: " + obj.getClass());
			}
		}else{
			RxLogWriter.LOG.debug("Unexpected tree target: " + target.getClass());
		}
		// The refresh runs in every case, including rejected segment moves and unexpected types.
		m_SurgeryUI.refreshTreeNow();
	}
	
	/**
	 * Dispatches on the annex type, and every branch detaches the tree node from its current
	 * parent. Types not listed here are ignored. Annotations and implants are stored as copies
	 * with zeroed IDs; landmarks are turned into new annotations; overlays are copied and swapped
	 * into their rendering model.
	 */
	public void moveSegmentAnnexToTargetSegment(CBoneSegment targetSegment, SegmentAnnex movedLeaf) {
		if(movedLeaf.getType() == SegmentAnnex.Type.ANNOTATION){
			CAnnotation canno = new CAnnotation(movedLeaf.getCannotation());

			// Reset IDs so that the copy is stored as a new annotation.
			canno.getAnnotation().setAnnotationID(0);
			canno.getAnnotation().setImageID(0);
			canno.getAnnotation().setUpdatedDate(0);
			canno.getAnnotation().setUpdatedTime(0);
			canno.getAnnotation().setStatus( 1 );
			// The old node is detached before the copy is added, so the target receives only the
			// new annotation.
			removeNodeFromCurrentParent(movedLeaf);

			targetSegment.addAnnotation(canno);
		}
		else if(movedLeaf.getType() == SegmentAnnex.Type.ANATOMIC_LANDMARK_LIST){
			removeNodeFromCurrentParent(movedLeaf);

			LinkedList<CAnnotation> movedAnnos = new LinkedList<CAnnotation>();
			// Each landmark in the list becomes a new annotation. Null or non-annex entries are
			// logged and skipped. All annotations are built first and then added to the target.
			ArrayList<ISegmentTreeElem> landmarks = movedLeaf.getAnatomicLandmarks();

			for(ISegmentTreeElem landmarkElem : landmarks){
				if(landmarkElem != null && landmarkElem instanceof SegmentAnnex){
					AnatomicLandmark landmark = ((SegmentAnnex) landmarkElem).getAnatomicLandmark();
					CAnnotation newAnno = landmark.createNewCAnnotation();
					movedAnnos.add(newAnno);
				}
				else{RxLogWriter.LOG.debug("Unexpected tree elem type");}
			}

			for(CAnnotation canno : movedAnnos){
				targetSegment.addAnnotation(canno);
			}
		}
		else if(movedLeaf.getType() == SegmentAnnex.Type.DENTAL_MODEL 
				|| movedLeaf.getType() == SegmentAnnex.Type.PROFACE){
			// The CSurfaceOverlay is copied, so the model must be removed from rendering and
			// added again with the new object.
			CSurfaceOverlay surf = new CSurfaceOverlay( movedLeaf.getSurfaceOverlay() , true);
			// Unlike the other fields, the overlay ID is taken from the copy's own id rather than
			// set to 0.
			int surfInt = surf.getId();

			// Reset IDs so that the copy is stored as a new object.
			surf.getSurfaceOverlay().setSurfaceOverlayID( surfInt );
			surf.getSurfaceOverlay().setImageID(0);
			surf.getSurfaceOverlay().setUpdatedDate(0);
			surf.getSurfaceOverlay().setUpdatedTime(0);
			surf.getSurfaceOverlay().setStatus( 1 );

			// The copy's root flag follows the target segment, so moving under the root marks it
			// as belonging to the root.
			surf.setBelongsToRoot( targetSegment.isRootSegment() );

			HashMap<Integer,SurfaceOverlayModel> somsMap = m_Controller.getSurfaceOverlayModels();

			// Finds the rendering model showing the original overlay and removes it from the
			// controller with a listener refresh. The same model object is then reused for the
			// copy.
			SurfaceOverlayModel newSom = removeCSurfaceOverlayFromRendering(somsMap, true, movedLeaf.getSurfaceOverlay());

			if(newSom != null){
				// remove from view is done. Add again with new object
				newSom.setSurfaceOverlay(surf);
				m_Controller.addSurfaceOverlay(newSom, true);
			}else{
				RxLogWriter.LOG.debug("'TreeTransferHandler.moveObjectToTargetSegment' old model not in view -> adding model to view as new SurfaceOverlayModel");
				// When no model shows the original, a new one is built and sized from the target
				// segment.
				newSom = addSurfaceOverlayModelToView(targetSegment, surf);
			}

			// Register with the target and remove from the previous parent's listeners.
			targetSegment.addListenerObject(newSom);

			// Runs after the target registers the model. If the target is also the current parent,
			// the removal below is skipped and the new registration stays in place.
			CBoneSegment currentParent = removeNodeFromCurrentParent(movedLeaf);

			if(currentParent != null && !targetSegment.equals(currentParent)){
				currentParent.removeListenerObject(newSom);
			}

			targetSegment.addSurfaceOverlay(surf);
		}
		else if(movedLeaf.getType() == SegmentAnnex.Type.IMPLANT){
			CImplant cimplant = new CImplant(movedLeaf.getCimplant() , true);

			// Reset IDs so that the copy is stored as a new object.
			cimplant.getImplant().setImplantID(0);
			cimplant.getImplant().setImageID(0);
			cimplant.getImplant().setUpdatedDate(0);
			cimplant.getImplant().setUpdatedTime(0);
			cimplant.getImplant().setStatus( 1 );

			// Also reset the IDs of the copied matrices.
			ArrayList<CRxMatrix4d> crxMatrices = cimplant.getCRxMatrices();
			for(CRxMatrix4d crxMatrix : crxMatrices){
				crxMatrix.getRxMatrix().setMatrixID(0);
				crxMatrix.setImageId(0);
				crxMatrix.setImplantId(0);
				crxMatrix.setSurfaceOverlayId(0);
			}

			HashMap<Integer,ImplantModel> implantsMap = m_Controller.getImplantModels();
			ImplantModel newImpl = null;

			// The first implant model whose implant equals the original is taken out of the
			// controller, pointed at the copy and added back, so the view shows the copy.
			if(implantsMap != null && implantsMap.values() != null){
				for(ImplantModel impl : implantsMap.values()){
					if(impl.getImplant().equals( movedLeaf.getCimplant() )){
						newImpl = impl;
						break;
					}
				}
				if(newImpl != null){
					// Re-register the model with the copied implant.
					m_Controller.removeImplant(newImpl);
					newImpl.setImplant(cimplant);
					m_Controller.addImplantModel(newImpl);
					targetSegment.addListenerObject(newImpl);
				}
			}
			// Remove from previous parent listeners and current parent.
			CBoneSegment currentParent = removeNodeFromCurrentParent(movedLeaf);
			// When the old and new parents differ, the previous parent stops listening to the
			// model.
			if(currentParent != null && !targetSegment.equals(currentParent)){
				currentParent.removeListenerObject(newImpl);
			}
			targetSegment.addImplant( cimplant );
		}
		else if(movedLeaf.getType() == SegmentAnnex.Type.ANATOMIC_LANDMARK){ // move anatomic landmark
			// remove node and create new annotation with the data
			removeNodeFromCurrentParent(movedLeaf);
			// The landmark node is removed even when it holds no landmark; only a present landmark
			// produces a new annotation and a landmark refresh.
			AnatomicLandmark landmark = movedLeaf.getAnatomicLandmark();
			if(landmark != null){
				CAnnotation newAnno = landmark.createNewCAnnotation();
				
				targetSegment.addAnnotation(newAnno);
				m_Controller.updateAnatomicLandmarks();
			}
		}
	}

	/**
	 * Re-parents a bone segment. If the target has no child segments, its voxel data is first
	 * pushed into a new leaf child, so the target becomes a container. The moved segment's corner
	 * is then recomputed for the new parent. A previous parent left with one sub-segment is joined
	 * back into a single segment.
	 */
	public void moveSegmentToTargetSegment(CBoneSegment targetSegment, CBoneSegment movedBS, boolean useRamusFix, boolean updateViews) {

		RxLogWriter.LOG.debug("Moving segment: " + movedBS.getClass());

		// The segment is detached from the tree before the target's child count is read.
		removeNodeFromCurrentParent(movedBS);

		if(targetSegment.getChildSegments(true).size() == 0){
			CBoneSegment targetToChildSegment = moveCurrentSegmentDataToLeaf(targetSegment);

			// Show the new leaf segment in the rendering panel.
			m_SurgeryUI.getRenderingPanel().addSegment(targetToChildSegment);

			ArrayList<ISegmentTreeElem> elements = targetToChildSegment.getChildren();
			if(elements != null && !elements.isEmpty()){
				for(ISegmentTreeElem elem:elements){
					if(elem instanceof SegmentAnnex){
						SegmentAnnex annex = (SegmentAnnex) elem;
						// Re-runs each annex of the new leaf through the normal move path, so it
						// is re-parented to the leaf and its rendering models are re-registered.
						moveObjectToTargetSegment(targetToChildSegment, annex);
					}
				}
			}
		}

		// Read before setParent below overwrites it.
		CBoneSegment previousParent = movedBS.getParent();

		if( previousParent != null ){
			// Shift the sub-segment corner from the previous parent's position to the target's position.
			Point3i previousParentPointAbsoluteLocation = previousParent.getSegmentCornerRecursively();

			Point3i targetPointAbsoluteLocation = targetSegment.getSegmentCornerRecursively();

			Point3i segmentOffsetPoint = movedBS.getSubSegmentCorner();
			// Keeps the absolute position the same. Example: previous parent corner (10,20,0),
			// target corner (4,5,0) and sub-corner (3,3,0) give (9,18,0); then 4+9 = 10+3 and 5+18
			// = 20+3.
			segmentOffsetPoint.x += previousParentPointAbsoluteLocation.x - targetPointAbsoluteLocation.x;
			segmentOffsetPoint.y += previousParentPointAbsoluteLocation.y - targetPointAbsoluteLocation.y;
			segmentOffsetPoint.z += previousParentPointAbsoluteLocation.z - targetPointAbsoluteLocation.z;
		}
		targetSegment.addChildSegment(movedBS);
		movedBS.setParent(targetSegment);

		// If only one sub-segment is left in the previous parent, join it back into the parent.
		if( previousParent != null && previousParent.getChildSegments(true).size() == 1){
			try {
				segmentTreePanel_.joinSubSegmentsAsOne(previousParent, useRamusFix , updateViews, true); // join segments also..
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}
	}
	
	/**
	 * Creates a child segment from the target and copies the target's voxels into it one Z layer
	 * at a time. Each layer holds X*Y shorts, so a 4x3x2 segment copies 2 layers of 12 values. The
	 * child is attached, made visible and has its corner reset, while the target is hidden. A
	 * non-root target is then cut down to a 1x1x1 image holding 0.
	 */
	public static CBoneSegment moveCurrentSegmentDataToLeaf(CBoneSegment targetSegment) {
		CBoneSegment targetToChildSegment = new CBoneSegment(targetSegment , 0);

		// copy the current data to the leaf segment
		short[][] data_a = targetSegment.getData();

		short[][] data_new = new short[targetSegment.getSizeZ()][targetSegment.getSizeX()*targetSegment.getSizeY()];
		// move Z-dimension layers to leaf:
		for (int z = 0; z < targetSegment.getSizeZ(); z++) {
			short[] temp = data_a[z];
			System.arraycopy(temp, 0, data_new[z], 0, targetSegment.getSizeX()*targetSegment.getSizeY());
			System.arraycopy(temp, 0, data_new[z], 0, targetSegment.getSizeX()*targetSegment.getSizeY());
		}
		// The child's raw image is built with the child's own XS, YS and ZS dimensions around the
		// copied layers.
		targetToChildSegment.generateRawImage(targetToChildSegment.getXS(), targetToChildSegment.getYS(), targetToChildSegment.getZS(), data_new);
		targetSegment.addChildSegment(targetToChildSegment);
		targetToChildSegment.setParent(targetSegment);
		targetToChildSegment.setVisible( true );
		targetToChildSegment.resetSegmentCorner();

		targetSegment.setVisible( false );

		if(!targetSegment.isRootSegment()){ // We do not resize root segments raw image panels
			// Reduce the original segment's image to a single voxel.
			targetSegment.resetImageData();
			short[][] data_s = new short[1][1];
			for( short[] row: data_s ) Arrays.fill( row, (short) 0 );
			targetSegment.generateRawImage(1, 1, 1, data_s);
		}

		return targetToChildSegment;
	}

	@Override
	public ISegmentChangeListener removeCSurfaceOverlayFromRendering(CSurfaceOverlay cso, boolean refreshListeners) {
		HashMap<Integer,SurfaceOverlayModel> somsMap = m_Controller.getSurfaceOverlayModels();
		
		return removeCSurfaceOverlayFromRendering(somsMap, refreshListeners, cso);
	}
	private SurfaceOverlayModel removeCSurfaceOverlayFromRendering(
			HashMap<Integer,SurfaceOverlayModel> somsMap, boolean refreshListeners, CSurfaceOverlay cso) {
		
		SurfaceOverlayModel oldSom = null;

		if(somsMap != null && somsMap.values() != null){
			// Only the first model whose overlay equals the given one is taken, and it is removed
			// only if such a model exists.
			for(SurfaceOverlayModel som : somsMap.values()){
				if(som.getSurfaceOverlay().equals( cso )){
					oldSom = som;
					break;
				}
			}
		}
		if(oldSom != null){
			m_Controller.removeSurfaceOverlay(oldSom , refreshListeners);
		}
		
		return oldSom;		
	}

	/**
	 * Builds and registers a rendering model for an overlay, scaled by the segment's pixel size.
	 * zSize - 1 is the top slice index, so a segment with 200 slices passes 199 to the mesh setup.
	 */
	public SurfaceOverlayModel addSurfaceOverlayModelToView(CBoneSegment selected_segment, CSurfaceOverlay cso) {

		double pixelSize = selected_segment.getPixelSizeMM(); 

		int zSize = selected_segment.getSizeZ();

		SurfaceOverlayModel surfModel = new SurfaceOverlayModel(cso, pixelSize);

		surfModel.setImplantPlanModel( m_Controller.getImplantPlanModel() );

		MeshObject meshobj = new MeshObject(pixelSize, zSize - 1, surfModel.getMovementMatrix() );
		surfModel.convertVerticesToFittingPosition(zSize - 1, pixelSize, meshobj, true, true);

		Shape3D shape = surfModel.createShape3D();
		surfModel.setInitValues(shape , meshobj);

		surfModel.set3DShape(shape);
		// Data dimensions come from the root sizes, not from the selected segment's own size.
		surfModel.setDataDimensions( selected_segment.getRootSizeX(), selected_segment.getRootSizeY(), selected_segment.getRootSizeZ() ); 

		RxLogWriter.LOG.error("addSurfaceOverlayModelToView: belongToRoot?: " + surfModel.getSurfaceOverlay().belongsToRoot());

		m_Controller.addSurfaceOverlay(surfModel , true);
		
		return surfModel;
	}

	@Override
	public CBoneSegment removeNodeFromCurrentParent(ISegmentTreeElem obj) {
		// Delegates to the tree model of the SurgeryUI's container. Callers use the returned
		// former parent to detach listeners and check it for null.
		SegmentTreeModel model = m_SurgeryUI.getSurgeryContainer().getSegmentTreeModel();
		return model.removeNodeFromParent(obj);
	}

	@Override
	public void setNodesToRemoveFromOutside(ISegmentTreeElem[] nodes) {
		nodesToRemove = nodes;
	}

	@Override
	public void clearNodesToRemove() {
		nodesToRemove = null;
	}

	@Override
	public String toString() {
		return getClass().getName();
	}

	/**
	 * An inner class, so it shares the handler's nodesFlavor and flavors. It keeps the array it is
	 * given, and getTransferData hands that array out, so the drop receives the dragged elements
	 * themselves.
	 */
	public class NodesTransferable implements Transferable {
		ISegmentTreeElem[] nodes;

		public NodesTransferable(ISegmentTreeElem[] nodes) {
			this.nodes = nodes;
		}

		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			if (!isDataFlavorSupported(flavor)) {
				throw new UnsupportedFlavorException(flavor);
			}
			return nodes;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return flavors;
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			// Only the exact nodesFlavor is accepted; any other flavor makes getTransferData
			// throw.
			return nodesFlavor.equals(flavor);
		}
	}
}
