/*
 * Standalone JavaFX launcher for the wizard panel. It registers stub commands that only log their
 * key, then loads WorkflowWizardPanel.fxml into a window.
 */
package belsatec.wizards;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import belsatec.imodule.IRxCommand;
import belsatec.imodule.IRxCommandKey;
import belsatec.imodule.RxCommandExecutor;
import belsatec.imodule.RxCommandKey;

import ralradex.tools.RxLogWriter;

public class WorkflowWizardTestApp extends Application {

	@Override
	public void start(Stage primaryStage) {
		// Each call covers every constant of the passed key's enum, so one key per enum is enough;
		// these four calls cover four enums.
		registerCommands(RxCommandKey.Module3D.OPEN_EXPLORER_MODULE);
		registerCommands(RxCommandKey.ExplorerUI.LAUNCH_FIT_MODEL_DIALOG);
		registerCommands(RxCommandKey.SectionUI.LAUNCH_IMPLANT_LIBRARY);
		registerCommands(RxCommandKey.PanoramicUI.SET_AUTO_FIT_ON);
		
		
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/belsatec/wizards/WorkflowWizardPanel.fxml"));
			Parent root = loader.load();
	        Scene scene = new Scene(root);
	 
	        primaryStage.setScene(scene); 
	        primaryStage.show();
		} catch (IOException e) {
			// A load failure is logged and no window is shown.
			RxLogWriter.LOG.catching(e);
		}
		
	}

	public static void main(String[] args) {
		launch(args);
	}
	
	// Registers a logging stub command for every constant of the given key's enum
	private void registerCommands(Object obj)	{
		// getEnumConstants is called on the argument's class, so the argument must be an enum
		// constant; constants that are not IRxCommandKey are skipped.
		for (Object key : obj.getClass().getEnumConstants()) {
	        if (key instanceof IRxCommandKey) {
	           RxCommandExecutor.register((IRxCommandKey)key, new IRxCommand() {
				@Override
				public void execute() {
					RxLogWriter.LOG.debug("Executed command: " + key);					
				}

			});
	        }
		}
	}
}
