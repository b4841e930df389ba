/*
 * FXML controller for a guide-design wizard page. FXMLLoader injects the combo boxes and spinners,
 * then calls initialize, which fills the printer and holder lists with fixed names, selects the
 * first of each, and gives each spinner a double range. updateSpinnerValue pushes one value into
 * every spinner, and getName supplies the page title for the wizard interface.
 */
package belsatec.wizards;

import java.text.DecimalFormat;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;

public class GuideDesignWorkflowController implements WorkflowWizardController {
	
	@FXML private ComboBox<String> selectPrinter;
	@FXML private ComboBox<String> selectHolder;

	@FXML private Spinner<Double> thicknessPrint; 
	@FXML private Spinner<Double> gapToTeethPrint;
	@FXML private Spinner<Double> gapToSleevePrint;
	@FXML private Spinner<Double> thicknessHolder;
	@FXML private Spinner<Double> gapToTeethHolder;
	@FXML private Spinner<Double> gapToSleeveHolder;
	@FXML private Spinner<Double> gapToSleeveHolder2;
	
	@FXML private Spinner<Double> diameter; 

	// Special decimal format for double to text conversion
	DecimalFormat df = new DecimalFormat("#.#");
	
	@FXML private void initialize() 
	{
		initChoiceBoxes();
		initSpinners();
	}
	
	private void initChoiceBoxes() 
	{
		final ObservableList<String> printers = FXCollections.observableArrayList(
				 "Sample Printer X5", "Some Other Printer", "Yet Another Printer");
		selectPrinter.getItems().addAll(printers);
		selectPrinter.setValue("Sample Printer X5");

		// Fill holder dropdown menu
		final ObservableList<String> holders = FXCollections.observableArrayList(
				 "Holder1", "Holder2", "Holder3", "Holder4", "Holder5");
		selectHolder.getItems().addAll(holders);
		selectHolder.setValue("Holder1");
	}

	// Value ranges: min, max, initial, step
	private void initSpinners() 
	{		
		// Print thickness allows 0 to 10 starting at 5; the gap and holder spinners share 0 to 5
		// starting at 2, all in steps of 0.1.
		thicknessPrint  .setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, 10, 5, 0.1));
		gapToTeethPrint .setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, 5, 2, 0.1));
		gapToSleevePrint.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, 5, 2, 0.1));
		thicknessHolder .setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, 5, 2, 0.1));
		gapToTeethHolder.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, 5, 2, 0.1));
		gapToSleeveHolder  .setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, 5, 2, 0.1));
		gapToSleeveHolder2  .setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, 5, 2, 0.1));
		
		// Diameter moves in steps of 5 between 25 and 75, starting at 50.
		diameter  .setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(25, 75, 50, 5));
	}
	
	// Sets the same value to all spinners
	public void updateSpinnerValue(Double newValue) 
	{
		// Each double factory clamps the value to its own range, so 8.0 stays 8.0 here but becomes
		// 5.0 in the other thickness and gap spinners and 25.0 in diameter.
		thicknessPrint.getValueFactory().setValue(newValue);
		gapToTeethPrint.getValueFactory().setValue(newValue);
		gapToSleevePrint.getValueFactory().setValue(newValue);
		thicknessHolder.getValueFactory().setValue(newValue);
		gapToTeethHolder.getValueFactory().setValue(newValue);
		gapToSleeveHolder.getValueFactory().setValue(newValue);
		gapToSleeveHolder2.getValueFactory().setValue(newValue);
		
		diameter.getValueFactory().setValue(newValue);
	}

	public void choiceBoxItemSelected()
	{
		// Writes each current selection back to itself; the selected values stay the same.
		selectPrinter.setValue(selectPrinter.getValue());
		selectHolder.setValue(selectHolder.getValue());
	}
	
	@Override public String getName() 
	{
		return "Guide Design";
	}
}
