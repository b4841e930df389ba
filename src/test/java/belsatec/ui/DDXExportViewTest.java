package belsatec.ui;

import static org.junit.Assert.assertNotNull;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import javafx.application.Platform;

import belsatec.imodule.RxApplicationAdapter;

/**
 * J13 DDX export: the export views (images, CAD/CAM models) and the message box open from their
 * FXML with their controllers bound.
 */
public class DDXExportViewTest {

	@Test
	public void exportViewsAndMessageBoxOpen() throws Exception {
		try {
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
			// toolkit already running
		}
		DDXViewFactory factory = new DDXViewFactory(null, new RxApplicationAdapter());
		CompletableFuture<Object[]> views = new CompletableFuture<>();
		Platform.runLater(() -> {
			DDXExportViewController export = factory.showDDXExportView();
			DDXExportCADViewController cad = factory.showDDXCadExportView(null, null, null);
			DDXMessageBoxViewController box = factory.showDDXMessageView();
			// the factory shows each stage in a later FX turn
			Platform.runLater(() -> {
				try {
					views.complete(new Object[] { export.getStage(), cad.getStage(), box });
				} catch (Throwable e) {
					views.completeExceptionally(e);
				}
			});
		});
		for (Object view : views.get(30, TimeUnit.SECONDS))
			assertNotNull(view);
	}
}
