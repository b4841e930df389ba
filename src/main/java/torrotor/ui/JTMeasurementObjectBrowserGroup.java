/*
 * Keeps a list of selection elements, one per jaw-tracking surface measurement, in sync with the
 * controller's measurement list, and routes user actions on those elements back to the
 * measurements and the parent UI. A model change event from a JawTrackingController with id 26 or
 * 34 rebuilds the single "Annotations" group, listing each measurement type in turn. Element ids
 * equal annotation numbers, so every handler finds its measurement by matching the id against
 * getAnnotationNumber. m_Measurements and m_ElementGroups are the shared state: toggling,
 * recoloring, renaming and deleting go through them to JawTrackingUI, which does the chart work.
 */
package torrotor.ui;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;

import torrotor.event.ActionModeChangeEvent;
import torrotor.jawtracking.JawTrackingController;
import torrotor.jawtracking.JawTrackingUI;
import torrotor.jawtracking.SeriesPointOfInterest;
import torrotor.jawtracking.SurfaceMeasurement;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import sellemex.types.CAnnotation;

public class JTMeasurementObjectBrowserGroup extends ObjectSelectionGroup implements ModelChangeListener {
	private JawTrackingUI m_ParentUI;
	private ActionController m_Controller;

	private ArrayList<SurfaceMeasurement> m_Measurements;

	private Integer m_CurrentId = null;

	private DecimalFormat m_POICoordinateFormat = new DecimalFormat("0.0");

	/**
	 * Length text, e.g. 12.34 is shown as "12.3 mm".
	 */
	private DecimalFormat m_LengthFormat = new DecimalFormat("##.# mm");

	private DecimalFormat m_AngleFormat = new DecimalFormat("##.# °");

	public JTMeasurementObjectBrowserGroup(ActionController actionController, JawTrackingUI ui, String uiKey,
			int maxWidth) {

		// Registering as a listener here means the group receives every model change the
		// controller reports after construction.
		super(ui.getDialogOwner(), maxWidth, Color.WHITE);
		m_ParentUI = ui;
		m_UIKey = uiKey;
		m_Controller = actionController;
		m_Controller.addJawTrackingModelChangeListener(this);

	}

	@Override
	protected void createToolPanels() {

		// The tool element works as the group header; the handlers below for color and delete act
		// on the elements whose checkbox is checked.
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth);
		m_ToolElement.showDeleteButton(true);
		m_ToolElement.showEyeButton(true);
		m_ToolElement.showColorButton(true);
		m_ToolElement.showCheckBox(true);
		m_ToolElement.createToolPanel(ResImg.L_ANNOTATIONS);
		m_ToolPanel.add(m_ToolElement.getBasePanel());

		m_BasePanel.add(m_ToolPanel);

	}

	private void updateMeasurements(ArrayList<SurfaceMeasurement> measurements) {

		m_Measurements = measurements;
		// Each rebuild drops every previous element; if no measurement matches a listed type, the
		// map stays empty and no group is shown.
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
		String groupKey = "Annotations";
		Vector<ObjectSelectionElement> elements = new Vector<ObjectSelectionElement>();

		// Add measurements to the annotation list in order:
		// 1.points
		// 2.length measurements
		// 3.angle measurements
		int[] typeOrder = { 61, 62, 63 };

		// The outer loop runs over types and the inner over measurements, so [angle A, point P,
		// length L] is listed as P, L, A; a measurement whose type is not listed gets no element.
		for (int type : typeOrder) {
			for (SurfaceMeasurement meas : m_Measurements) {
				CAnnotation anno = meas.getCAnnotation();

				if (anno.getType() == type) {
					ObjectSelectionElement elem = new ObjectSelectionElement(this, m_MaxWidth);
					elem.showPropertiesButton(true);
					elem.allowPanelSelecting(true);
					elem.showCheckBox(true);
					elem.showColorButton(true);
					elem.setToggleMode(true);

					String name = anno.getText();

					// Length and angle entries append their formatted value, so the shown text
					// differs from the bare annotation text.
					if (anno.getType() == 62)
						name += ": " + m_LengthFormat.format(meas.getMeas());
					else if (anno.getType() == 63)
						name += ": " + m_AngleFormat.format(meas.getMeas());

					elem.createBasicElementPanel(anno.getAnnotationNumber(), name, anno.getColor());
					elem.setSelected(false);
					elem.setToggled(anno.isVisible());

					elements.add(elem);

				}

			}
		}

		if (!elements.isEmpty())
			m_ElementGroups.put(groupKey, elements);

		updateElements(false, false);
	}

	@Override
	public void modelChangePerformed(ModelChangeEvent event) {
		int id = event.getID();

		if ((id == 26 || id == 34) && event.getSource() instanceof JawTrackingController) {
			JawTrackingController cont = (JawTrackingController) event.getSource();

			// A null list leaves the current elements and m_Measurements in place.
			if (cont.getMeasurements() == null)
				return;

			updateMeasurements(cont.getMeasurements());

		}

	}

	public void updateNameField(SurfaceMeasurement meas) {

		if (m_Measurements == null || m_Measurements.size() <= 0)
			return;

		CAnnotation anno = meas.getCAnnotation();

		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
			Vector<ObjectSelectionElement> elements = entry.getValue();

			for (ObjectSelectionElement obe : elements) {

				if (obe.getId() == anno.getAnnotationNumber()) {

					if (meas.getCAnnotation().getType() == 62)
						obe.setText(anno.getText() + ": " + m_LengthFormat.format(meas.getMeas()));
					else if (meas.getCAnnotation().getType() == 61) {
						// Point entries show the series' latest coordinate, e.g. "Tip:
						// (1.2,3.4,5.6) mm ", or only the name while no coordinate exists.
						SeriesPointOfInterest series = (SeriesPointOfInterest) meas.getSeries();
						Point3d coordinate = series.getLatestCoordinate();

						if (coordinate != null)
							obe.setText(anno.getText() + ": ("
									+ m_POICoordinateFormat.format(coordinate.x) + ","
									+ m_POICoordinateFormat.format(coordinate.y) + ","
									+ m_POICoordinateFormat.format(coordinate.z) + ") mm ");
						else
							obe.setText(anno.getText());

					} else
						obe.setText(anno.getText() + ": " + m_AngleFormat.format(meas.getMeas()));

				}

			}
		}

	}

	@Override
	protected void elementToggled(int elementId, boolean toggled) {

		if (m_Measurements == null || m_Measurements.size() <= 0)
			return;

		for (SurfaceMeasurement meas : m_Measurements) {

			// Only the first measurement with this annotation number is updated; the parent is
			// asked to add it to the chart whether it was shown or hidden.
			if (elementId == meas.getCAnnotation().getAnnotationNumber()) {
				meas.getCAnnotation().setVisible(toggled);
				m_ParentUI.addMeasurementToChart(meas);
				break;
			}
		}

	}

	@Override
	protected void eyeSelected(boolean value) {
		m_Controller.showAnnotations(m_UIKey, value);
	}

	@Override
	protected void elementCheckboxSelected(int elementId, boolean selected) {
	}

	@Override
	protected void elementColorChanged(int elementId, Color newColor, int type) {
		for (SurfaceMeasurement p : m_Measurements) {
			CAnnotation canno = p.getCAnnotation();
			if (elementId == canno.getAnnotationNumber()) {
				canno.setColor(newColor);
				m_ParentUI.updateMeasurementColor(p);
				break;
			}
		}
	}

	@Override
	public void toolDoubleClicked() {
		super.toolDoubleClicked();
	}

	@Override
	protected void colorOfSelectedChanged(Color newColor) {

		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
			Vector<ObjectSelectionElement> elements = entry.getValue();

			for (ObjectSelectionElement obe : elements) {

				if (obe.isCheckboxSelected()) {
					// Passes -1 as the type, which elementColorChanged does not read.
					elementColorChanged(obe.getId(), newColor, -1);
					obe.setElementColor(newColor);
					obe.setSelected(false);
				}

			}
		}

		// The tool element is deselected even when no element was checked.
		m_ToolElement.setSelected(false);

	}

	@Override
	protected void deleteSelected() {
		Vector<Integer> ids = new Vector<Integer>();

		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
			Vector<ObjectSelectionElement> elements = entry.getValue();

			for (ObjectSelectionElement obe : elements) {

				if (obe.isCheckboxSelected() && obe.isCheckboxSelected())
					ids.add(new Integer(obe.getId()));

			}
		}

		// The parent is only called when at least one checked element was found.
		if (!ids.isEmpty()) {
			m_ParentUI.deleteMeasurements(ids);
		}

		m_ToolElement.setSelected(false);

	}

	@Override
	protected void elementSelected(int elementId) {
	}

	public void actionModeChangePerformed(ActionModeChangeEvent event) {

		int id = event.getID();
		boolean on = event.on();

		// Only event id 82 is handled; its on state is mirrored into the eye button.
		if (id == 82) {
			m_ToolElement.setEyeButtonSelected(on);
		}

	}

	@Override
	protected void onElementProperties(int elementId, int type) {
		onSurfaceMeasurementProperties(elementId, false);
	}

	public void onSurfaceMeasurementProperties(int elementId, boolean offerDefault) {
		ObjectSelectionElement element = null;
		SurfaceMeasurement meas = null;
		CAnnotation anno = null;

		// Find obe element by id
		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
			Vector<ObjectSelectionElement> elements = entry.getValue();

			for (ObjectSelectionElement obe : elements) {

				if (obe.getId() == elementId) {
					element = obe;
					break;
				}

			}
		}

		// Find SurfaceMeasurement by id
		for (SurfaceMeasurement p : m_Measurements) {

			if (p.getCAnnotation().getAnnotationNumber() == elementId) {
				meas = p;
				anno = p.getCAnnotation();
				break;
			}

		}

		// Both the list element and the measurement must exist for the id before the dialog opens.
		if (element == null || meas == null)
			return;

		String[] vals = null;
		String currentText = new String(anno.getText());

		// Passing null choices gives a free text field prefilled with the current annotation text;
		// cancelling returns null.
		String newText = (String) JOptionPane.showInputDialog(null, null, ResImg3D.L_ANNOTATION_LABEL,
				JOptionPane.PLAIN_MESSAGE, null, vals, currentText);

		// check if another measurement already has the entered text
		boolean alreadyExists = false;
		// Only other measurements are checked, so keeping a measurement's own name does not count
		// as a duplicate; a null result matches nothing and falls through.
		for (SurfaceMeasurement p : m_Measurements) {
			if (p != meas && p.getCAnnotation().getText().equals(newText)) {
				alreadyExists = true;
				break;
			}
		}

		if (alreadyExists) {
			JOptionPane.showMessageDialog(null, ResImg3D.MSG_MEASUREMENT_TEXT_ALREADY_EXISTS, ResImg3D.MSG_ERROR,
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		// The element text for types 62 and 63 includes the formatted value, so re-entering the
		// same name for those still counts as a change.
		if (newText != null && !newText.equals(element.getText())) {

			if (anno.getType() == 62)
				element.setText(newText + ": " + m_LengthFormat.format(meas.getMeas()));
			else if (anno.getType() == 63)
				element.setText(newText + ": " + m_AngleFormat.format(meas.getMeas()));
			else
				element.setText(newText);

			// The annotation text is set before the parent is told, so updateMeasurementText reads
			// the new name.
			anno.setText(newText);
			m_ParentUI.updateMeasurementText(meas);

		}

	}

}
