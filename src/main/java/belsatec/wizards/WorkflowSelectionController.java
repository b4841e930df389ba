/*
 * Lets the user pick a workflow from a combo box and shows that workflow's panel in contentPane.
 * initialize loads three workflow FXML files and keeps each loaded Node keyed by its controller.
 * The controllers become the combo items, displayed by their getName. Choosing an item replaces
 * contentPane's children with that controller's Node.
 */
package belsatec.wizards;

import java.io.IOException;
import java.util.HashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.Pane;
import javafx.util.Callback;
import javafx.util.StringConverter;

import belsatec.res.img.ResImg;

import ralradex.tools.RxLogWriter;

public class WorkflowSelectionController {

	@FXML
	private Pane contentPane;
	@FXML
	private ComboBox<WorkflowWizardController> workflowSelectionBox;
	
	private WorkflowWizardController m_currentController;
	
	private final HashMap<WorkflowWizardController, Node> m_wizards = new HashMap<>();
	
	@FXML
	private void initialize()	{
		// A file that fails to load is logged and left out, so the box can list fewer than three
		// workflows.
		loadWorkflowUIAndGetController("/belsatec/wizards/ImplantPlanningWorkflowPanel.fxml");
		loadWorkflowUIAndGetController("/belsatec/wizards/SmileDesignWorkflowPanel.fxml");
		loadWorkflowUIAndGetController("/belsatec/wizards/GuideDesignWorkflowPanel.fxml");
		
		workflowSelectionBox.setCellFactory(new Callback<ListView<WorkflowWizardController>, ListCell<WorkflowWizardController>>() {
			@Override
			public ListCell<WorkflowWizardController> call(ListView<WorkflowWizardController> param) {
				ListCell<WorkflowWizardController> cell = new ListCell<WorkflowWizardController>()	{
					@Override	
					public void updateItem(WorkflowWizardController item, boolean empty)	{
						super.updateItem(item, empty);
						// Cells are reused, so the empty branch must clear the text; otherwise a
						// recycled cell would keep an old name.
						if(item != null) {
							setText(item.getName());
						} else {
							setText(null);
						}
					}
				};
				
				return cell;
			}
		});
		
		workflowSelectionBox.setConverter(new StringConverter<WorkflowWizardController>() {
			
			@Override
			public WorkflowWizardController fromString(String string) {
				// Text never converts back to a controller; the converter is used only to display
				// the selected item's name.
				return null;
			}
			
			@Override
			public String toString(WorkflowWizardController controller) {
				return controller == null ? "" : controller.getName();
			}
		});

		ObservableList<WorkflowWizardController> workflowControllers = FXCollections.observableArrayList();
		// Items come from the HashMap key set, so their order need not follow the load order.
		workflowControllers.addAll(m_wizards.keySet());
		workflowSelectionBox.setItems(workflowControllers);		
		
		workflowSelectionBox.setOnAction(event -> onSelectedWorkflowChanged(event));
	}

	private void onSelectedWorkflowChanged(ActionEvent event) {
		RxLogWriter.LOG.debug("Workflow selected : " + (workflowSelectionBox.getValue() == null ? null : workflowSelectionBox.getValue().getName()));
		// Clearing first keeps at most one wizard Node in the pane, and a null selection leaves
		// the pane empty.
		contentPane.getChildren().clear();
		m_currentController = workflowSelectionBox.getValue();
		if(m_currentController != null)	{
			contentPane.getChildren().add(m_wizards.get(m_currentController));
		}
	}
	
	
	private void loadWorkflowUIAndGetController(String resourcePath)	{
		WorkflowWizardController controller = null;
		Node node = null;
		
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource(resourcePath), ResImg.getResourceBundle());
			node = loader.load();			
			controller = loader.getController();
			
		} catch (IOException e) {
			RxLogWriter.LOG.debug("Could not load fxml document from path " + resourcePath);
			RxLogWriter.LOG.debug(e);
		}
		
		// Both a controller and a Node are required; a document that loads without a controller is
		// dropped.
		if(controller != null && node != null)	{
			m_wizards.put(controller, node);
		}		
	}

}
