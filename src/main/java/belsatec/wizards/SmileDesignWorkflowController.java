/*
 * Backs the smile design wizard panel. FXMLLoader calls initialize after field injection, and
 * initialize binds seven buttons to handlers. Each handler asks RxCommandExecutor to open the
 * smile design module and then run one SmileDesignUI action. Every handler except select-data
 * writes a debug line before executing, and every button is registered with UsageTrackingTools
 * under the group SD_Wizard. This class does not override init, so the interface default applies
 * and loading only logs.
 */
package belsatec.wizards;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;

import belsatec.imodule.RxCommandExecutor;
import belsatec.imodule.RxCommandKey;
import belsatec.tools.UsageTrackingTools;

import ralradex.tools.RxLogWriter;

public class SmileDesignWorkflowController implements WorkflowWizardController {
	@FXML
	private Button buttonSelectData;
	@FXML
	private Button buttonAlignSmile;
	@FXML
	private Button buttonCalibrate;
	@FXML
	private Button buttonTeethSilhouette;
	@FXML
	private Button buttonSmileArea;
	@FXML
	private Button buttonCompare;
	@FXML
	private Button buttonCreateReport;
	
	@FXML
	private AnimatedImageView imageViewAlignAndCrop;
	@FXML
	private AnimatedImageView imageViewSilhouette;
	@FXML
	private AnimatedImageView imageViewSmileArea;
	@FXML
	private AnimatedImageView imageViewPhotorealism;
	
	@FXML
	private void initialize()	{
		// Only the select-data handler takes the ActionEvent; the other handlers take no
		// parameter, and their lambdas discard the event.
		buttonSelectData.setOnAction(event -> onButtonSelectDataClicked(event));
		buttonAlignSmile.setOnAction(event -> onButtonAlignSmileClicked());
		buttonCalibrate.setOnAction(event -> onButtonCalibrateClicked());
		buttonTeethSilhouette.setOnAction(event -> onButtonTeethSilhouetteClicked());
		buttonSmileArea.setOnAction(event -> onButtonSmileAreaClicked());
		buttonCompare.setOnAction(event -> onButtonCompareClicked());
		buttonCreateReport.setOnAction(event -> onButtonCreateReportClicked());
		
		// Resource keys are passed as literal strings, and the SD_Wizard group keeps these clicks
		// separate from the Implant_Wizard group.
		UsageTrackingTools.register(buttonSelectData, "ResImg.T_IMPORT_SMILE", "SD_Wizard");
		UsageTrackingTools.register(buttonAlignSmile, "ResImg.T_ALIGN_AND_CROP", "SD_Wizard");
		UsageTrackingTools.register(buttonCalibrate, "ResImg.T_CALIBRATE", "SD_Wizard");
		UsageTrackingTools.register(buttonTeethSilhouette, "ResImg.T_SILHOUETTE", "SD_Wizard");
		UsageTrackingTools.register(buttonSmileArea, "ResImg.T_SMILE_AREA", "SD_Wizard");
		UsageTrackingTools.register(buttonCompare, "ResImg.T_COMPARISON", "SD_Wizard");
		UsageTrackingTools.register(buttonCreateReport, "ResImg.T_CREATE_REPORT", "SD_Wizard");
	}

	private void onButtonSelectDataClicked(ActionEvent event) {
		// The module key is named first and the action second, so each action is always paired
		// with the smile design module.
		RxCommandExecutor.execute(RxCommandKey.OPEN_SMILE_DESIGN_MODULE, RxCommandKey.SmileDesignUI.OPEN_SD_IMPORT_DLG);
	}
	
	private void onButtonAlignSmileClicked() {
		// The debug line is written before the command runs, so it appears in the log even if
		// execution throws.
		RxLogWriter.LOG.debug("AlignSmile clicked.");
		RxCommandExecutor.execute(RxCommandKey.OPEN_SMILE_DESIGN_MODULE, RxCommandKey.SmileDesignUI.SET_ALIGN_SMILE_ON);
	}
	
	private void onButtonCalibrateClicked() {
		RxLogWriter.LOG.debug("Calibrate clicked.");
		RxCommandExecutor.execute(RxCommandKey.OPEN_SMILE_DESIGN_MODULE, RxCommandKey.SmileDesignUI.SET_CALIBRATE_ON);		
	}
	
	private void onButtonTeethSilhouetteClicked() {
		RxLogWriter.LOG.debug("TeethSilhouette clicked.");
		RxCommandExecutor.execute(RxCommandKey.OPEN_SMILE_DESIGN_MODULE, RxCommandKey.SmileDesignUI.SET_TEETH_SILHOUETTE_ON);
	}
	
	private void onButtonSmileAreaClicked() {
		RxLogWriter.LOG.debug("SmileArea clicked.");
		RxCommandExecutor.execute(RxCommandKey.OPEN_SMILE_DESIGN_MODULE, RxCommandKey.SmileDesignUI.SET_DEFINE_SMILE_AREA_ON);
	}
	
	private void onButtonCompareClicked() {
		RxLogWriter.LOG.debug("Compare clicked.");
		RxCommandExecutor.execute(RxCommandKey.OPEN_SMILE_DESIGN_MODULE, RxCommandKey.SmileDesignUI.SET_SHOW_COMPARE_ON);
		
	}
	
	private void onButtonCreateReportClicked() {
		RxLogWriter.LOG.debug("CreateReport clicked.");
		RxCommandExecutor.execute(RxCommandKey.OPEN_SMILE_DESIGN_MODULE, RxCommandKey.SmileDesignUI.CREATE_SD_REPORT);
		
	}

	@Override
	public String getName() {
		// This is a fixed string, not a ResImg label, and it matches WizardKey.SMILE_DESIGN's
		// name; the selection combo box displays this value.
		return "Smile Design";
	}
}
