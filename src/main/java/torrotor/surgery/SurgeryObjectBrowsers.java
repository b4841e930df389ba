/*
 * Builds and refreshes the browser panels of the surgery view: a "Landmarks" list for controller
 * landmark set 0, a "Dental Landmarks" list for set 1, a surgical plane group and an operation
 * step group. Each group field stays null until its create method runs, so a create call must come
 * before the matching getter, update or untoggle call. Listener callbacks turn user actions
 * (select, rename, delete, check, measure, show or hide) into calls on the shared
 * ActionController. They then rebuild the lists from the controller's landmark sets. Operation
 * steps are read from the root bone segment's image groups through the imaging proxy.
 */
package torrotor.surgery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.JOptionPane;

import torrotor.ceph.AnatomicLandmarkAnnotation;
import torrotor.ceph.AnatomicLandmarkAnnotationModel;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.ui.ObjectBrowserGroupGeneric;
import torrotor.ui.ObjectBrowserGroupGenericAdapter;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;

import sellemex.iserver.IImagingProxy;
import sellemex.surgery.SurgeryMeasurement;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CAnnotation;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.typesg.ImageInfo;

public class SurgeryObjectBrowsers
{


	/**
	 * Supplies the UI key passed to the plane and step groups, and is told to show the analysis
	 * panel once a measurement is created.
	 */
	private SurgeryUI ui_;

	private Img3DModule m_Img3DModule;
	private ActionController m_Controller;
	private ImageController m_ImageController;
	private IImagingProxy m_ImagingProxy;
	private SurgeryContainer m_surgeryContainer;

	/**
	 * Lists landmark set 0; set by createCephPointObjectBrowser.
	 */
	private ObjectBrowserGroupGeneric m_CephPointObjGrp;
	/**
	 * Lists landmark set 1; set by createSurfaceObjectBrowser.
	 */
	private ObjectBrowserGroupGeneric m_SurfacePointObjGrp;

	private SurgicalPlaneObjectBrowserGroup surgicalPlaneObjGrp_;

	private OperationStepObjectBrowserGroup m_OperationStepObjGrp;

	public SurgeryObjectBrowsers(SurgeryUI ui, SurgeryContainer surgeryContainer, Img3DModule img3DModule,
			ActionController controller)
	{
		ui_ = ui;

		m_Img3DModule = img3DModule;
		m_Controller = controller;
		// The image controller and imaging proxy are fetched once here and kept, so later
		// operation step queries use these stored references.
		m_ImageController = m_Img3DModule.getImageController();
		m_ImagingProxy = m_ImageController.getImagingProxy();
		m_surgeryContainer = surgeryContainer;

	}

	public ObjectBrowserGroupGeneric getCephPointObjectBrowser()
	{
		return m_CephPointObjGrp;
	}

	public ObjectBrowserGroupGeneric getSurfacePointObjectBrowser()
	{
		return m_SurfacePointObjGrp;
	}

	public OperationStepObjectBrowserGroup getOperationStepObjectBrowser()
	{
		return m_OperationStepObjGrp;
	}

	public SurgicalPlaneObjectBrowserGroup getSurgicalPlaneObjectBrowser()
	{
		return surgicalPlaneObjGrp_;
	}

	public SurgicalPlaneObjectBrowserGroup createSurgicalPlaneObjGroup(int controlElementWidth)
	{
		// Each call builds a new group and replaces the one held here.
		surgicalPlaneObjGrp_ = new SurgicalPlaneObjectBrowserGroup(m_Controller, ui_, ui_.getUIKey(),
				controlElementWidth, true);
		return surgicalPlaneObjGrp_;
	}

	public OperationStepObjectBrowserGroup createOperationStepObjGroup(int controlElementWidth)
	{
		m_OperationStepObjGrp = new OperationStepObjectBrowserGroup(m_Controller, ui_, ui_.getUIKey(),
				controlElementWidth, true);
		return m_OperationStepObjGrp;
	}

	public ObjectBrowserGroupGeneric createCephPointObjectBrowser(int controlElementWidth)
	{
		boolean showToolElementCheckBox = true;
		boolean showToolElementColorPicker = false;
		boolean showToolElementDeleteButton = true;
		boolean showToolElementEyeButton = true;
		// Only this list enables the measurement button; the dental list turns it off.
		boolean showToolElementMeasurementButton = true;
		m_CephPointObjGrp = new ObjectBrowserGroupGeneric(null, "Landmarks", controlElementWidth,
				LAFConstants.PANEL_BACKGROUND_DARK, true, showToolElementCheckBox, showToolElementColorPicker,
				showToolElementDeleteButton, showToolElementEyeButton, showToolElementMeasurementButton);
		m_CephPointObjGrp.setListener(new ObjectBrowserGroupGenericAdapter()
		{

			@Override
			public void onObjectToggled(Object obj)
			{
				// The cast holds because updateCephPointObjectBrowser builds every item of this
				// group from an AnatomicLandmark.
				AnatomicLandmark l = (AnatomicLandmark) obj;

				RxLogWriter.LOG.debug(l.getName());
				setSelectedLandmark(l);

			}

			@Override
			public void onObjectUntoggled(Object obj)
			{
				setSelectedLandmark(null);
				RxLogWriter.LOG.debug("None is selected");
			}

			@Override
			public void onObjectPropertiesEdited(Object obj)
			{
				String oldName = ((AnatomicLandmark) obj).getName();
				String newName = JOptionPane.showInputDialog("Specify name", oldName);
				// A null result means the dialog was cancelled; an unchanged name skips both the
				// rename and the refresh.
				if (newName != null && !oldName.equals(newName))
				{
					((AnatomicLandmark) obj).setName(newName);
					updateCephPointObjectBrowser();
				}

			}

			@Override
			public void onObjectsDeleted(ArrayList<Object> objs)
			{
				if (objs == null || objs.isEmpty()) return;

				ArrayList<AnatomicLandmark> landmarksToBeDeleted = new ArrayList<AnatomicLandmark>();
				for (Object obj : objs)
				{
					landmarksToBeDeleted.add((AnatomicLandmark) obj);
				}

				ArrayList<AnatomicLandmarkAnnotationModel> measurements = m_surgeryContainer.getActionController()
						.getAnatomicLandmarkAnnotationMeasurementModels();

				ArrayList<AnatomicLandmarkAnnotation> measurementsToBeDeleted = new ArrayList<>();

				// collect all measurements that refer to one of the deleted landmarks
				for (AnatomicLandmarkAnnotationModel model : measurements)
				{
					CAnnotation l1 = model.getAnnotation().getP1().getCAnnotation();
					CAnnotation l2 = model.getAnnotation().getP2().getCAnnotation();

					for (Object obj : objs)
					{
						AnatomicLandmark landmark = (AnatomicLandmark) obj;
						CAnnotation anno = landmark.getCAnnotation();

						// Matching compares the CAnnotation behind each landmark with each end
						// point of the measurement.
						if (l1.equals(anno) || l2.equals(anno))
						{
							measurementsToBeDeleted.add(model.getAnnotation());
						}
					}
				}

				// Measurements are removed first, while the landmarks they point to still exist in
				// the controller.
				m_Controller.deleteAnatomicLandmarkMeasurementAnnotation(measurementsToBeDeleted);

				m_Controller.deleteAnatomicLandmarks(landmarksToBeDeleted);

				// Both lists are rebuilt because they are filled from the same controller.
				updateCephPointObjectBrowser();
				updateSurfacePointObjectBrowser();

			}

			@Override
			public void onObjectChecked(Object obj)
			{
				((AnatomicLandmark) obj).setChecked(true);
				updateCephPointObjectBrowser();
			}

			@Override
			public void onObjectUnChecked(Object obj)
			{
				((AnatomicLandmark) obj).setChecked(false);
				updateCephPointObjectBrowser();
			}

			@Override
			public void onToolBarDoubleClicked()
			{
				super.onToolBarDoubleClicked();

			}

			@Override
			public void onCreateDistanceMeasurement(ArrayList<Object> objs)
			{

				// At least two selected landmarks are needed. Only the first two form the
				// measurement, but every selected landmark is unchecked and adds to the suggested
				// name.
				if (objs != null && objs.size() >= 2)
				{
					String initInput = "";
					ArrayList<AnatomicLandmark> selectedLandmarks = new ArrayList<AnatomicLandmark>();
					for (Object obj : objs)
					{

						((AnatomicLandmark) obj).setChecked(false);

						selectedLandmarks.add((AnatomicLandmark) obj);
						String text = ((AnatomicLandmark) obj).getName();

						// A name with parentheses contributes only the text between them, e.g.
						// "Sella (S)" gives "S" and "Nasion (N)" gives "N", so initInput becomes
						// "S-N-".
						if (text.contains("(") && text.contains(")"))
							text = text.substring(text.indexOf("(") + 1, text.indexOf(")"));

						initInput += text;
						initInput += "-";
					}

					// Drops the trailing separator, so "S-N-" becomes "S-N".
					if (initInput.endsWith("-")) initInput = initInput.substring(0, initInput.lastIndexOf("-"));

					String[] vals = null;
					// With no selection values the dialog offers a free text field prefilled with
					// initInput; -1 is JOptionPane.PLAIN_MESSAGE, so no icon is shown.
					String input = (String) JOptionPane.showInputDialog(null, null, "Measurement name", -1, null, vals,
							initInput);

					if (input != null && !input.isEmpty())
					{
						// The measurement is stored both on the root segment and as a landmark
						// annotation in the controller, and both use the same name and the same
						// two landmarks.
						SurgeryMeasurement measurement = new SurgeryMeasurement(input, selectedLandmarks.get(0),
								selectedLandmarks.get(1));

						m_surgeryContainer.getRootSegment().addMeasurement(measurement);
						m_Controller.addAnatomicLandmarkMeasurementAnnotation(input, selectedLandmarks.get(0),
								selectedLandmarks.get(1));

						ui_.setShowAnalysisPanel(true);
					}
					else
					{
						RxLogWriter.LOG.debug("User clicked cancel in landmark measurement dlg.");
					}

					// Runs even after a cancel, because the checkboxes were already cleared in the
					// loop above.
					updateCephPointObjectBrowser();

				}

			}

			@Override
			public void onAllObjectsSetInvisible()
			{
				// Landmark measurements are hidden and shown together with the landmark points.
				m_Controller.setShowCephPoints(false, true);
				// set measurements visibility to invisible as well
				m_Controller.setShowLandmarkPointMeasurements(false, true);
				updateCephPointObjectBrowser();
			}

			@Override
			public void onAllObjectsSetVisible()
			{
				m_Controller.setShowCephPoints(true, true);
				// set measurements visibility to visible as well
				m_Controller.setShowLandmarkPointMeasurements(true, true);
				updateCephPointObjectBrowser();
			}

		});
		return m_CephPointObjGrp;
	}

	public ObjectBrowserGroupGeneric createSurfaceObjectBrowser(int controlElementWidth)
	{

		boolean showToolElementCheckBox = true;
		boolean showToolElementColorPicker = false;
		boolean showToolElementDeleteButton = true;
		boolean showToolElementEyeButton = true;
		boolean showToolElementMeasurementButton = false;
		m_SurfacePointObjGrp = new ObjectBrowserGroupGeneric(null, "Dental Landmarks", controlElementWidth,
				LAFConstants.PANEL_BACKGROUND_DARK, true, showToolElementCheckBox, showToolElementColorPicker,
				showToolElementDeleteButton, showToolElementEyeButton, showToolElementMeasurementButton);
		// Unlike the landmark list, deleting here removes no measurements, and checking or
		// unchecking does not trigger a refresh.
		m_SurfacePointObjGrp.setListener(new ObjectBrowserGroupGenericAdapter()
		{

			@Override
			public void onObjectToggled(Object obj)
			{
				AnatomicLandmark l = (AnatomicLandmark) obj;

				RxLogWriter.LOG.debug(l.getName());
				setSelectedLandmark(l);

			}

			@Override
			public void onObjectUntoggled(Object obj)
			{
				RxLogWriter.LOG.debug("None is selected");

				setSelectedLandmark(null);
			}

			@Override
			public void onObjectPropertiesEdited(Object obj)
			{
				String oldName = ((AnatomicLandmark) obj).getName();
				String newName = JOptionPane.showInputDialog("Specify name", oldName);
				if (newName != null && !oldName.equals(newName))
				{
					((AnatomicLandmark) obj).setName(newName);
					updateSurfacePointObjectBrowser();
				}

			}

			@Override
			public void onObjectsDeleted(ArrayList<Object> objs)
			{
				if (objs == null || objs.isEmpty()) return;

				ArrayList<AnatomicLandmark> landmarksToBeDeleted = new ArrayList<AnatomicLandmark>();
				for (Object obj : objs)
				{
					landmarksToBeDeleted.add((AnatomicLandmark) obj);
				}

				m_Controller.deleteAnatomicLandmarks(landmarksToBeDeleted);

				updateCephPointObjectBrowser();
				updateSurfacePointObjectBrowser();
			}

			@Override
			public void onObjectChecked(Object obj)
			{
				((AnatomicLandmark) obj).setChecked(true);
			}

			@Override
			public void onObjectUnChecked(Object obj)
			{
				((AnatomicLandmark) obj).setChecked(false);
			}

			@Override
			public void onToolBarDoubleClicked()
			{
				super.onToolBarDoubleClicked();

			}

			@Override
			public void onAllObjectsSetInvisible()
			{
				m_Controller.setShowSurfacePoints(false, true);
				updateSurfacePointObjectBrowser();
			}

			@Override
			public void onAllObjectsSetVisible()
			{
				m_Controller.setShowSurfacePoints(true, true);
				updateSurfacePointObjectBrowser();
			}
		});

		return m_SurfacePointObjGrp;
	}

	/**
	 * Rebuilds the whole list from controller set 0. Undefined landmarks get no checkbox, and the
	 * global show flag goes to init.
	 */
	public void updateCephPointObjectBrowser()
	{

		ArrayList<ObjectBrowserGroupGeneric.ObjectBrowserItem> items = new ArrayList<ObjectBrowserGroupGeneric.ObjectBrowserItem>();

		for (AnatomicLandmark landmark : m_Controller.getAnatomicLandmarks(0))
		{

			ObjectBrowserGroupGeneric.ObjectBrowserItem item = m_CephPointObjGrp.new ObjectBrowserItem(landmark,
					landmark.getName());
			item.parameters.isUndefined = landmark.isUndefined();
			// Identity comparison: only the very object the controller holds as selected is
			// highlighted.
			item.parameters.isSelected = m_Controller.getSelectedLandmark(0) == landmark;
			item.parameters.showCheckBox = !landmark.isUndefined();
			item.parameters.isCheckBoxChecked = landmark.isChecked();
			item.parameters.showEyeIcon = false;
			item.parameters.showDeleteButton = true;
			items.add(item);
		}

		m_CephPointObjGrp.init(items, m_Controller.getShowCephPoints());

	}

	/**
	 * Same as the landmark list, but reads set 1 and the surface point show flag.
	 */
	public void updateSurfacePointObjectBrowser()
	{

		ArrayList<ObjectBrowserGroupGeneric.ObjectBrowserItem> items = new ArrayList<ObjectBrowserGroupGeneric.ObjectBrowserItem>();

		for (AnatomicLandmark landmark : m_Controller.getAnatomicLandmarks(1))
		{

			ObjectBrowserGroupGeneric.ObjectBrowserItem item = m_SurfacePointObjGrp.new ObjectBrowserItem(landmark,
					landmark.getName());
			item.parameters.isUndefined = landmark.isUndefined();
			item.parameters.isSelected = m_Controller.getSelectedLandmark(1) == landmark;
			item.parameters.showCheckBox = !landmark.isUndefined();
			item.parameters.isCheckBoxChecked = landmark.isChecked();
			item.parameters.showEyeIcon = false;
			item.parameters.showDeleteButton = true;
			items.add(item);
		}

		m_SurfacePointObjGrp.init(items, m_Controller.getShowSurfacePoints());

	}

	/**
	 * Walks the root segment's image groups of type 3, skipping any whose group status is not 1.
	 * For each one it looks up the first sub-image by patient and image id. It keeps only images
	 * with segment type 1 that carry an operation step type, keyed by image id.
	 */
	public void updateOperationStepObjectBrowser(boolean rotationAxisEnabled)
	{
		ArrayList<ObjectBrowserGroupGeneric.ObjectBrowserItem> items = new ArrayList<ObjectBrowserGroupGeneric.ObjectBrowserItem>();

		try
		{

			CBoneSegment rootSegment = m_surgeryContainer.getRootSegment();

			LinkedList<CImageGroup> rootOpStepGroups = rootSegment.getImageGroupsByType(3);

			HashMap<Integer, CImage> operationStepImages = new HashMap<Integer, CImage>();

			for (CImageGroup rootOpStepGroup : rootOpStepGroups)
			{
				if (rootOpStepGroup.getGroup().getStatus() != 1)
				{
					continue;
				}
				// An empty id array throws here, and the catch below then ends the whole refresh.
				int[] subImageIds = rootOpStepGroup.getSubImageIds();
				// only the first image of each group is used
				int opStepImageId = subImageIds[0];

				ImageInfo imInfoProto = new ImageInfo();
				// Image lookups are limited to the current patient of the 3D module.
				imInfoProto.setPatientID(m_Img3DModule.getPatient().getPersonID());
				imInfoProto.setImageID(opStepImageId);

				LinkedList<ImageInfo> imageInfos = m_ImagingProxy.selectImageInfo(imInfoProto);

				for (ImageInfo imInfo : imageInfos)
				{
					CImage cim = m_ImagingProxy.getCImage(imInfo, false, false);
					if (cim.getIntAttrib(CImage.AT_SEGMENT_TYPE) == 1
							&& cim.getAttrib(CImage.AT_SURGERY_OPERATION_STEP_TYPE) != null)
					{
						// Keyed by image id, so an image returned more than once is kept only
						// once.
						operationStepImages.put(cim.getImageID(), cim);
					}
				}
			}

			// Reached only when every group was read without an exception; otherwise the step
			// group keeps its previous contents.
			m_OperationStepObjGrp.updateOperationSteps(operationStepImages, rotationAxisEnabled);

		}

		catch (Exception e)
		{
			// Any failure is logged and not rethrown, so the caller cannot tell whether the step
			// list was refreshed.
			RxLogWriter.LOG.catching(e);
		}

	}

	/**
	 * Clears the active landmark in both sets first, so at most the given landmark stays active; a
	 * null argument just leaves nothing selected. The same landmark is then set active in both
	 * sets whichever list it came from. Both browsers are rebuilt so their highlighting follows
	 * the controller.
	 */
	public void setSelectedLandmark(AnatomicLandmark landmark)
	{
		m_Controller.setActiveLandmark(null, 0);
		m_Controller.setActiveLandmark(null, 1);

		if (landmark != null)
		{
			m_Controller.setActiveLandmark(landmark, 0);
			m_Controller.setActiveLandmark(landmark, 1);
		}

		updateCephPointObjectBrowser();
		updateSurfacePointObjectBrowser();

	}

	public void untoggleOperationStepElements()
	{
		// Needs createOperationStepObjGroup to have run, or the field is still null.
		m_OperationStepObjGrp.untoggleElements();
	}

}
