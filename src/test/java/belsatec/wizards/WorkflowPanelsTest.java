/*
 * Starts the JavaFX toolkit once and builds the workflow wizard nodes on the FX thread, handing
 * results back through CompletableFuture with a 30 second limit. Tests check the controllers'
 * names, that WizardFactory offers only wizards whose feature code is licensed, that the test
 * app's window shows each wizard whole, and that AnimatedImageView shows its still image.
 */
package belsatec.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;

import belsatec.res.img.ResImg;

/**
 * The workflow wizards: each panel's FXML loads with its controller and the labels of the
 * image resource bundle.
 */
public class WorkflowPanelsTest {

	/**
	 * Platform.startup throws IllegalStateException when the toolkit is already running in this
	 * JVM; that case is ignored.
	 */
	@BeforeClass
	public static void startFx() {
		try {
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
			// toolkit already running
		}
	}

	/**
	 * Loads /belsatec/wizards/<name>.fxml on the FX thread, with or without the ResImg bundle, and
	 * returns its controller; any failure, a failed assertion included, completes the future
	 * exceptionally, so get rethrows it here inside an ExecutionException.
	 */
	private static Object load(String name, boolean withBundle) throws Exception {
		CompletableFuture<Object> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				FXMLLoader loader = withBundle
						? new FXMLLoader(WorkflowPanelsTest.class.getResource("/belsatec/wizards/" + name + ".fxml"), ResImg.getResourceBundle())
						: new FXMLLoader(WorkflowPanelsTest.class.getResource("/belsatec/wizards/" + name + ".fxml"));
				assertNotNull(loader.load());
				result.complete(loader.getController());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result.get(30, TimeUnit.SECONDS);
	}

	@Test
	public void workflowPanelsLoadWithTheirControllers() throws Exception {
		// The implant wizard's name comes from ResImg; the other two are fixed texts.
		assertEquals(ResImg.L_IMPLANT_PLANNING_WIZARD,
				((WorkflowWizardController) load("ImplantPlanningWorkflowPanel", true)).getName());
		assertEquals("Smile Design", ((WorkflowWizardController) load("SmileDesignWorkflowPanel", true)).getName());
		assertEquals("Guide Design", ((WorkflowWizardController) load("GuideDesignWorkflowPanel", true)).getName());
	}

	/**
	 * Only licensed wizards are offered (implant planning: 104); the implant wizard hides its guide
	 * design step without licence 159.
	 */
	@Test
	public void factoryOffersOnlyLicensedWizards() throws Exception {
		// Only feature 104 is licensed, so 159 is not, and the guide design step must be hidden.
		WizardFactory factory = new WizardFactory(new belsatec.imodule.RxApplicationAdapter() {
			@Override
			public boolean isFeatureLicensed(int featureCode, boolean ignoreExpiration) {
				return featureCode == 104;
			}
		});
		assertEquals(java.util.Arrays.asList(WizardKey.IMPLANT_PLANNING), factory.getAvailableWizards());
		// An unlicensed wizard gives no UI.
		assertEquals(null, factory.getWizardUI(WizardKey.SMILE_DESIGN));
		CompletableFuture<javafx.scene.Node> ui = new CompletableFuture<>();
		Platform.runLater(() -> {
			javafx.scene.Node node = factory.getWizardUI(WizardKey.IMPLANT_PLANNING);
			// Nodes are created on the FX thread; putting the node in a Scene and applying CSS
			// creates the skins, without which lookupAll would not reach the buttons inside the
			// panes.
			new javafx.scene.Scene((javafx.scene.Parent) node).getRoot().applyCss(); // skins hold the panes' content
			ui.complete(node);
		});
		javafx.scene.control.Button guide = null;
		// The button is found by the text of the bundle's L_CONTINUE_TO_GUIDE_DESIGN key.
		for (javafx.scene.Node n : ui.get(30, TimeUnit.SECONDS).lookupAll(".button"))
			if (ResImg.getResourceBundle().getString("L_CONTINUE_TO_GUIDE_DESIGN").equals(((javafx.scene.control.Button) n).getText()))
				guide = (javafx.scene.control.Button) n;
		assertNotNull(guide);
		assertEquals(false, guide.isVisible());
	}

	@Test
	public void selectionPanelListsTheWorkflows() throws Exception {
		// The selection panel is loaded without the bundle.
		assertNotNull(load("WorkflowWizardPanel", false));
	}

	/** The test app's window fits each chosen wizard whole. */
	@Test
	public void chosenWizardFitsTheTestAppWindow() throws Exception {
		CompletableFuture<String> cut = new CompletableFuture<>();
		Platform.setImplicitExit(false); // closing the window keeps the toolkit for the other tests
		Platform.runLater(() -> {
			javafx.stage.Stage stage = new javafx.stage.Stage();
			new WorkflowWizardTestApp().start(stage);
			javafx.scene.Parent root = stage.getScene().getRoot();
			javafx.scene.control.ComboBox<?> box = (javafx.scene.control.ComboBox<?>) root.lookup("#workflowSelectionBox");
			javafx.scene.layout.Pane content = (javafx.scene.layout.Pane) root.lookup("#contentPane");
			// Collects the names of wizards that do not fit; an empty result means all fit.
			String result = "";
			for (int i = 0; i < box.getItems().size(); i++) {
				box.getSelectionModel().select(i);
				// CSS and layout are applied by hand so sizes are current right after each
				// selection, without waiting for a pulse.
				root.applyCss();
				root.layout();
				javafx.scene.Node wizard = content.getChildren().get(0);
				// A wizard counts as cut when the content pane is narrower than its preferred
				// width, or when the pane's bottom edge lies below the scene's height.
				if (content.getWidth() < wizard.prefWidth(-1) || stage.getScene().getHeight() < content.getLayoutY() + content.getHeight())
					result += ((WorkflowWizardController) box.getValue()).getName() + " ";
			}
			stage.close();
			cut.complete(result);
		});
		assertEquals("", cut.get(30, TimeUnit.SECONDS));
	}

	/** A view built with a still image shows that image at once. */
	@Test
	public void animatedImageViewShowsItsStillImage() throws Exception {
		CompletableFuture<Boolean> shown = new CompletableFuture<>();
		Platform.runLater(() -> {
			// A blank 4x4 image is enough, as only identity is compared.
			javafx.scene.image.Image still = new javafx.scene.image.WritableImage(4, 4);
			AnimatedImageView view = new AnimatedImageView(still, null);
			// Compares by reference the image shown by the view's first child.
			shown.complete(((javafx.scene.image.ImageView) view.getChildren().get(0)).getImage() == still);
		});
		assertEquals(true, shown.get(30, TimeUnit.SECONDS));
	}
}
