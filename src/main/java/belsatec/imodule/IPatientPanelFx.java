package belsatec.imodule;

import javafx.scene.layout.Pane;

import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;

/**
 * Handles the way we load image modules into the <code>pnC</code> container in the right part
 * of the main window. Supports asynchronous loading using application threads.
 *
 */
public interface IPatientPanelFx {
	/**
	 * Calls the given module via the given thread asynchronously
	 * @param pnC the pane where the module will be added to the 'children' list
	 * @param currentPatient the patient to be selected on the loaded module
	 * @return the associated thread, which will asynchronously make the call
	 */
	public Thread startImageLoading(Pane pnC, CPatient currentPatient);

	/**
	 * Selects a patient in the 2D image panel so that the viewed images are filtered to that patients.
	 * @param currentPatient -- the patient to filter on.
	 * @param selectImage -- the image to be selected
	 * @param forceReload -- whether to reload even if the patient is already selected
	 * @param onFinished -- run when the selection is done
	 */
	public void selectPatient(CPatient currentPatient, ImageInfo selectImage, boolean forceReload, Runnable onFinished);

	/**
	 * Requests the current module to save its changes (save last modified files)
	 * @return true if the request is successful
	 */
	public boolean canClose();
}
