/*
 * Exports 3D surface models in a CAD/CAM format chosen by radio buttons and sends the results to a
 * new or an already open case. init3DCloudPackage stores the case image and surface models and
 * sets the surface model count shown in the status message. On a send request, exportImages maps
 * the selected button to a DDXCadCamExportFormat and asks the DDX services to export the files.
 * The resulting file names go to the base controller, which performs the send. The isSending flag
 * stops a second send from starting while one is running.
 */
package belsatec.ui;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.text.Text;

import belsatec.cloud.ICloudSteward;
import belsatec.ddx.DDXCadCamExportFormat;
import belsatec.ddx.IDDXServices;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;

import sellemex.iclient.ICadCamServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;

public class DDXExportCADViewController extends
		DDXExportViewController {
	
	@FXML private Text formatDscriptionLabel;
	@FXML private ToggleGroup ToggleGroupImageFormat;
	@FXML private RadioButton STL;
	@FXML private RadioButton PLY;
	@FXML private RadioButton TreShape;
	@FXML private RadioButton NativePlanCAD;
	
	private IImagingProxy imagingProxy;
	private ICadCamServices cadcamserv;
	private ICloudSteward cloudSteward;
	private List<CImage> m_surfaceModels;
	private CImage surf3D;
	private int m_surfaceModelsCount = 0;

	public DDXExportCADViewController(IDDXServices m_DDXServices,
			IRxApplication m_App,
			DDXViewFactory viewFactory, String fxmlName, 
			IImagingProxy imagingProxy, ICadCamServices cadcamserv, ICloudSteward cloudSteward) {
		super(m_DDXServices, m_App, viewFactory, fxmlName);
		this.imagingProxy = imagingProxy;
		this.cadcamserv = cadcamserv;
		this.cloudSteward = cloudSteward;
	}	
	
	/**
	 * Returns null when no format button is selected, which callers treat as no exported files;
	 * otherwise returns the map from exportCADCAMFiles unchanged.
	 */
	private Map<Integer, List<String>> exportImages(){
		DDXCadCamExportFormat exportFormat = null;
		if (STL.isSelected()) {
			exportFormat = DDXCadCamExportFormat.STL;
		} else if (PLY.isSelected()) {
			exportFormat = DDXCadCamExportFormat.PLY;
		} else if (TreShape.isSelected()) {
			exportFormat = DDXCadCamExportFormat.CADCAM3SHAPE;
		} else if (NativePlanCAD.isSelected()) {
			exportFormat = DDXCadCamExportFormat.CADCAM;
		} else
			return null;
		Map<Integer, List<String>> response = super.m_DDXServices.exportCADCAMFiles(
				exportFormat, surf3D, imagingProxy, m_surfaceModels, 
				cadcamserv, cloudSteward, super.getM_curPatient());
		return response;
	}
	
	@Override
	void CreateNewCase() {
		// The flag is set before the export starts, so a second click during a slow export returns
		// here at once.
		if (isSending())
			return;
		
		isSending(true);
		Map<Integer, List<String>> fileNames = exportImages();
		// && binds tighter than ||, so this goes ahead if the export produced files or the image
		// selector holds files; for example, a null export with two selector files still sends,
		// with setFileNames(null).
		if (fileNames != null && fileNames.size() > 0 || 
				(super.getfileNamesFromImageSelector() != null && 
				super.getfileNamesFromImageSelector().size() > 0)){
			// After this point buildStatusMessage counts only super.m_filesCount.
			m_surfaceModelsCount = 0;
			super.setFileNames(fileNames);
			super.CreateNewCase();
		} else { // No Images selected, show error and return from function
			super.showNoImagesSelectedError();
			// The flag is cleared only on this error path; on the send path it stays set here.
			isSending(false);
		}
	}

	@Override
	void SendToOpenCase() {
		if (isSending()) // Return if already sending
			return;
		isSending(true);
		Map<Integer, List<String>> fileNames = exportImages();
		if (fileNames != null && fileNames.size() > 0 || 
				(super.getfileNamesFromImageSelector() != null && 
				super.getfileNamesFromImageSelector().size() > 0)){
			m_surfaceModelsCount = 0;
			super.setFileNames(fileNames);
			super.SendToOpenCase();
		} else { // No Images selected, show error and return from function
			super.showNoImagesSelectedError();
			isSending(false);
		}
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// These bounds are set before super.initialize so they are in place when the base setup
		// runs.
		super.viewMinHeight = 343;
		super.viewMaxHeight = 560;
		super.initialize(location, resources);
		// STL is the default, so exportImages finds a selection unless the user clears it.
		STL.setSelected(true);
		
	}	
	

	/**
	 * build status message with the number of items being sent
	 * @return message to be displayed on status bar message
	 */
	@Override
	protected String buildStatusMessage() {
		String text = ResBase.L_SEND + " ";
		// For example, 3 surface models and 2 files give a count of 5.
		text += (m_surfaceModelsCount + super.m_filesCount) + " ";
		text += ResBase.L_DDX_SENDING_IMAGES;
		return text;
	}
	
	
	@Override
	protected void setUpTranslations(){
		super.setUpTranslations();
		formatDscriptionLabel.setText(ResBase.SELECT_DDX_EXPORT_FORMAT);
	}


	public void init3DCloudPackage(CImage cadcamCaseCimage, List<CImage> surfaceModels) {
		m_surfaceModels = surfaceModels;
		surf3D = cadcamCaseCimage;
		// A null list leaves the previous count unchanged.
		if (surfaceModels != null){
			m_surfaceModelsCount = surfaceModels.size();
		}
		// Refreshes the status text with the new count.
		updateSendItemsMessage();
	}
	
	
}
