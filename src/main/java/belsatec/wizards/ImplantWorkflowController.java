/*
 * Backs the implant planning wizard panel. FXMLLoader injects seven buttons and then calls
 * initialize, which binds each button to a handler; each handler asks RxCommandExecutor to run a
 * module key followed by an action key. After loading, WizardFactory.loadWizard calls init with
 * the application, and init hides the guide design step unless feature 159 is licensed. getName
 * returns the same ResImg label that WizardKey.IMPLANT_PLANNING uses.
 */
package belsatec.wizards;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;

import belsatec.imodule.IRxApplication;
import belsatec.imodule.RxCommandExecutor;
import belsatec.imodule.RxCommandKey;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;

public class ImplantWorkflowController implements WorkflowWizardController {

	@FXML
	private Button buttonSelectData;
	
	@FXML
	private Button buttonSelectImplant;
	
	@FXML
	private Button buttonDrawPanoramicCurve;
	
	@FXML
	private Button buttonImportDentalModel;
	
	@FXML
	private Button buttonImportCrownModel;
	
	@FXML
	private Button buttonSetImplantCentricView;
	
	@FXML
	private Button buttonLaunchGuideDesign;
	
	@FXML
	private void initialize()	{
		// Handlers are attached in code; for handlers that take no parameter, the lambda discards
		// the ActionEvent.
		buttonSelectData.setOnAction(event -> onSelectDataButtonClicked(event));
		buttonSelectImplant.setOnAction(event -> onSelectImplantButtonCliked(event));
		buttonSetImplantCentricView.setOnAction(event -> onSetImplantCentricView(event));
		buttonDrawPanoramicCurve.setOnAction(event -> onButtonDrawPanoramicCurveClicked());
		buttonImportDentalModel.setOnAction(event -> onButtonImportDentalModelClicked());
		buttonImportCrownModel.setOnAction(event -> onButtonImportCrownModelClicked());
		buttonLaunchGuideDesign.setOnAction(event -> onButtonLaunchGuideDesignClicked());			
		
		// The second argument is a literal string naming a ResImg key, not that constant's value;
		// the third argument puts all seven buttons in the Implant_Wizard group.
		UsageTrackingTools.register(buttonSelectData, "ResImg.T_OPEN_IMAGE", "Implant_Wizard");
		UsageTrackingTools.register(buttonSelectImplant, "ResImg.T_SELECT_IMPLANT", "Implant_Wizard");
		UsageTrackingTools.register(buttonSetImplantCentricView, "ResImg.T_ADJUST_POSITION", "Implant_Wizard");
		UsageTrackingTools.register(buttonDrawPanoramicCurve, "ResImg.T_PANORAMIC_CURVE", "Implant_Wizard");
		UsageTrackingTools.register(buttonImportDentalModel, "ResImg.T_MAP_STL", "Implant_Wizard");
		UsageTrackingTools.register(buttonImportCrownModel, "ResImg.T_BRING_STL_CROWN", "Implant_Wizard");
		UsageTrackingTools.register(buttonLaunchGuideDesign, "ResImg.L_CONTINUE_TO_GUIDE_DESIGN", "Implant_Wizard");
	}

	private void onSetImplantCentricView(ActionEvent event) {
		// The module key comes first and the section action second, so every action here is tied
		// to the implant module.
		RxCommandExecutor.execute(RxCommandKey.Module3D.OPEN_IMPLANT_MODULE, RxCommandKey.SectionUI.SET_IMPLANT_CENTRIC_VIEW);
		
	}

	private void onSelectDataButtonClicked(ActionEvent event)	{
		RxCommandExecutor.execute(RxCommandKey.OPEN_FILES_MODULE);
	}
	
	private void onSelectImplantButtonCliked(ActionEvent event)	{
		RxCommandExecutor.execute(RxCommandKey.Module3D.OPEN_IMPLANT_MODULE, RxCommandKey.SectionUI.LAUNCH_IMPLANT_LIBRARY);
	}
	
	private void onButtonAutoCurveClicked()	{
		RxCommandExecutor.execute(RxCommandKey.Module3D.OPEN_PANORAMIC_MODULE, RxCommandKey.PanoramicUI.SET_AUTO_FIT_ON);
	}
	
	private void onButtonAutoLayerClicked()	{
		RxCommandExecutor.execute(RxCommandKey.Module3D.OPEN_PANORAMIC_MODULE, RxCommandKey.PanoramicUI.SET_AUTO_FOCUS_ON);
	}
	
	private void onButtonDrawPanoramicCurveClicked()	{
		RxCommandExecutor.execute(RxCommandKey.Module3D.OPEN_PANORAMIC_MODULE, RxCommandKey.PanoramicUI.SET_DRAW_CURVE_TOOL_ON);
	}
	
	private void onButtonImportDentalModelClicked()	{
		// The dental model and crown model buttons send the same pair: the explorer module and the
		// fit-model dialog.
		RxCommandExecutor.execute(RxCommandKey.Module3D.OPEN_EXPLORER_MODULE, RxCommandKey.ExplorerUI.LAUNCH_FIT_MODEL_DIALOG);
	}
	
	private void onButtonImportCrownModelClicked()	{
		RxCommandExecutor.execute(RxCommandKey.Module3D.OPEN_EXPLORER_MODULE, RxCommandKey.ExplorerUI.LAUNCH_FIT_MODEL_DIALOG);
	}
	
	private void onButtonLaunchGuideDesignClicked()	{
		RxCommandExecutor.execute(RxCommandKey.Module3D.OPEN_IMPLANT_MODULE, RxCommandKey.SectionUI.LAUNCH_GUIDE_DESIGN);
	}

	@Override
	public String getName() {
		return ResImg.L_IMPLANT_PLANNING_WIZARD;
	}

	@Override
	public void init(IRxApplication app) {
		// Guide design button is hidden when its feature is not licensed
		if(!app.isFeatureLicensed(159)) {
			// Disabling as well as hiding means the button cannot fire even if it is later made
			// visible again.
			buttonLaunchGuideDesign.disableProperty().set(true);
			buttonLaunchGuideDesign.setVisible(false);
		} 
	}
}
