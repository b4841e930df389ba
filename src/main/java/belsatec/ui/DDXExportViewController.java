/*
 * Lets the user send chosen images either to a new DDX case or to an open case for the current
 * patient. Image file names come from two places. setFileNames fills one map, and addToFileNames
 * fills another from the image selector. Their combined entry count is shown in the status text,
 * and imageFileNamesToDDX flattens both maps into the upload list. Network calls run on worker
 * threads and post their UI work through Platform.runLater. The busy flag is read and written only
 * through synchronized accessors. Feedback goes through one DDXMessageBoxViewController that is
 * replaced for each message, and this controller listens to that box's cancel and hyperlink
 * presses.
 */
package belsatec.ui;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import belsatec.ddx.CaseInfoXML;
import belsatec.ddx.CaseXML;
import belsatec.ddx.IDDXServices;
import belsatec.ddx.TaskProgDDX;
import belsatec.ddx.types.DDXServiceResponse;
import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.tools.FxTools;

import ralradex.res.RxText;

import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;

public class DDXExportViewController extends DDXBaseController implements Initializable, DDXMessageBoxListener {
	
	/** 
	 * Controller of the DDX export view (Fxml file).
	 * Holds the available cases and the selected case, and sends the chosen images
	 * either to a new case or to an open case.
	 */

	protected int  viewMinHeight;
	/**
	 * Stage heights set by the constructor (220 and 450). openTableView switches between them, so
	 * the case table only takes room while it is shown.
	 */
	protected int  viewMaxHeight;
	
	/** DDX services */
	protected IDDXServices			m_DDXServices;
	
	/** The caseInfoModel List */
	private ObservableList<CaseInfoModel> cases;
	
	/** Saving the current table view status */
	private boolean tableViewIsOpen = false;
	
	/** Saving the current selected case from table view */
	private CaseInfoModel selectedCase;
	
    /** The mime type String of the desired image which will send */
	String mimeType = "image/jpeg";
	
    /** The number of files to transfer */
	protected int				m_filesCount;
	
	/** Current patient */
	private CPatient			m_curPatient;
	
	/** The DDX CaseInfoXML object. Represents the response of the case list request */
	private CaseInfoXML			m_caseXMLFile	= null;
	
	/** A CaseXML List from give CaseInfoXML response */
	 private List<CaseXML>		m_listCaseXML		= null;
	
	/**
	 * Maps an image id to the file names given through setFileNames. isPendingExport and
	 * updateFilesCount count a key once, however many names its list holds.
	 */
	private Map<Integer,List<String>> m_fileNames = new ConcurrentHashMap<>();
	/**
	 * Maps an image id to one file name from the image selector. addToFileNames keeps the first
	 * name for each id.
	 */
	private Map<Integer,String> m_fileNamesFromImageSelector = new ConcurrentHashMap<>();
	
	/** The practice id returned by the DDX service */
	private String practiceId = "";
	
	/**
	 * Set while a create or send runs. It is accessed only through the synchronized isSending
	 * methods, so worker threads and the FX thread see the same value.
	 */
	private boolean isSending = false;

	/**
	 * The message box now shown. initMessageBox closes it before building a new one, so each
	 * message replaces the previous box.
	 */
	DDXMessageBoxViewController controller;

	/** Creates the export view controller for the current patient of the application */
	public DDXExportViewController(IDDXServices m_DDXServices, IRxApplication m_App, DDXViewFactory viewFactory, String fxmlName) {
		// The patient is read once here and then used for case creation, the open-case lookup and
		// name validation.
		super(viewFactory, fxmlName, m_App);
		this.m_DDXServices   = m_DDXServices;
		this.m_curPatient    = m_App.getCurrentPatient();
		this.viewMinHeight = 220;
		this.viewMaxHeight = 450;
	}

	@FXML
	void AddMoreImages() {
	       viewFactory.openImageSelector(this);
	}
	
	@FXML
	void CreateNewCase(){
		// Either source alone is enough to proceed.
		if((m_fileNames != null && m_fileNames.size() > 0) || (getfileNamesFromImageSelector()!= null && getfileNamesFromImageSelector().size() > 0)){
			createNewCaseAndSendImagesToDXX();
		} else {
			showNoImagesSelectedError();
		}
	}

	private void createNewCaseAndSendImagesToDXX() {		
		// Marked busy before the thread starts, so isSending already reports true when the handler
		// returns.
		isSending(true);
		Thread createNewCaseThread = new Thread(){
			public void run(){
				// Passing true makes this controller the box's listener, so Cancel during the wait
				// runs cancelPressed.
				showMessages(ResBase.L_DDX_WAITING_CASE,true);

				DDXServiceResponse response = m_DDXServices.sendCaseNew(m_curPatient);

				// Step one creates the case, and only its success starts the upload using the new
				// case's lab, case and practice ids. A canceled creation shows no error box.
				if (response.getRequestSuccess()){
					/*
					 * create a temporary CaseInfomModel for success handling
					 */
					selectedCase = new CaseInfoModel(response.getResponseCase().getPatient_name(),response.getResponseCase().getLab_id(),
							response.getResponseCase().getCase_id(),response.getResponseCase().getAppName());

					showMessages(ResBase.L_SENDING_TO_DDX,true);

					response = m_DDXServices.sendCaseFilesReplace(response.getResponseCase().getLab_id(), 
							response.getResponseCase().getCase_id(), 
							response.getResponseCase().getPractice_id(), 
							imageFileNamesToDDX(),
							new TaskProgDDX());

					if(response.getRequestSuccess()){
						// Close posts the closing of the stage and the old box first, and the
						// success box is posted after it. FX runnables run in posting order, so
						// the new box is not closed by Close.
						Close();
						showMessages(ResBase.L_ITEMS_SEND_TO_DDX, RxText.L_CLOSE, RxText.L_DONE, true,true);
					} else
						showMessages(buildErrorMessage(response), RxText.L_CLOSE, ResBase.L_ITEM_SEND_ERROR);
				} else if(!response.getRequestCanceled())
					showMessages(buildErrorMessage(response), RxText.L_CLOSE, ResBase.L_CASE_CREATION_ERROR);
				// Cleared on every outcome of the thread, including both failure paths.
				isSending(false);
			}	
		};
		createNewCaseThread.start();
		
	}
	
	@FXML
	void AddToOpenCase(){
		updateSendToOpenCaseBtn();
		
		/** Clear previous selection and reset values */
		clearTableViewSelection(); 
		// The list is emptied on each press, so reopening the table loads a fresh list instead of
		// appending to old rows.
		cases.clear();
		selectedCase = null;
		
	    // Works as a toggle. The first press shows the table and loads open cases on a worker
	    // thread, and the next press hides it.
	    if(!tableViewIsOpen){
			openTableView(true);
			Thread readCasesThread = new Thread() { public void run() {readCasesFromWeb();}	};
			readCasesThread.start();
		}else{
			openTableView(false);
		}
	}
	
	@FXML
	void SendToOpenCase(){
		if((m_fileNames != null && m_fileNames.size() > 0) || (getfileNamesFromImageSelector()!= null && getfileNamesFromImageSelector().size() > 0)){
			sendImagesToOpenCase();
		} else {
			showNoImagesSelectedError();
		}
	}

	private void sendImagesToOpenCase() {
		isSending(true);

		// With no case picked, nothing is sent and the busy flag is cleared right away.
		if (!(selectedCase == null)){
			Thread sendToCaseThread = new Thread() {
				public void run() {	
					showMessages(ResBase.L_SENDING_TO_DDX,true);
					// The practice id is fetched before each send, because a table row only
					// carries lab and case ids.
					DDXServiceResponse response = m_DDXServices.getPracticeId();

					if (response.getRequestSuccess()){

						practiceId = response.getPracticeId();
						response = m_DDXServices.sendCaseFilesReplace(selectedCase.getLabId(), 
								selectedCase.getCaseId(), 
								practiceId,  
								imageFileNamesToDDX(),
								new TaskProgDDX());


						if (response.getRequestSuccess()){
							Close();
							showMessages(ResBase.L_ITEMS_SEND_TO_DDX,RxText.L_CLOSE, RxText.L_DONE,true,true);
						} else
							showMessages(buildErrorMessage(response),RxText.L_CLOSE, ResBase.L_ITEM_SEND_ERROR);
						isSending(false);
					} else {
						showMessages(buildErrorMessage(response),RxText.L_CLOSE,ResBase.L_DDX_PRACTICE_ERROR);
						isSending(false);
					}
				}
			};
			sendToCaseThread.start();
		} else
			isSending(false);
	}

	@FXML 
    void Close(){
		// The service listening stops and the busy flag clears at once. The stage and box close
		// later on the FX thread, because Close is also called from worker threads.
		m_DDXServices.stopDDXWebListening();
		isSending(false);
		Platform.runLater(() -> {
			viewFactory.closeStage(getStage());
			if(controller!=null) {
				controller.close();
			}
		});
    }
	
	public Stage getStage(){
        // Works only once the view is shown, with CloseButton attached to a scene inside a window.
        Stage stage   = (Stage) CloseButton.getScene().getWindow();
        return stage;
	}
	
	
	/**
	 * Runs on the FX thread through the showMessages overloads. Without a listener, the box's
	 * Cancel only closes the box.
	 */
	private synchronized void initMessageBox(boolean addListener){
		if(controller != null) controller.close();
		controller = viewFactory.showDDXMessageView();
		if(addListener) controller.setListener(this);
	}
	
	private synchronized void showMessages(String message, boolean addListener){
		Platform.runLater(()-> {			
			initMessageBox(addListener);
			controller.setMessage(message);
		});
    }

	/**
	 * No listener is attached, so dismissing this warning leaves the export view open.
	 */
	protected void showNoImagesSelectedError() {
		showMessages(ResBase.L_SELECT_LEAST_ONE_IMAGE,RxText.L_CLOSE, AdmText.L_WARNING, false, false);
	}

	/**
	 * Error form with no hyperlink but with the listener set, so dismissing the error runs
	 * cancelPressed and closes the export view.
	 */
	private synchronized void showMessages(String message, String buttonTitle, String title){
		showMessages(message,buttonTitle,title,false,true);
	}

	private void showMessages(String message, String buttonTitle, String title, boolean showHyperlink, boolean addListener){
		Platform.runLater(()-> {
			initMessageBox(addListener);
			controller.setMessage(message);
			controller.setLabels(buttonTitle,title);
			if(showHyperlink) controller.showHyperLink(ResBase.L_DDX_PORTAL_HYPERLINK);
		});
	}
	
	/**
	 * Skipped quietly before the view is attached to a scene.
	 */
	private void resizeViewHeight(int value){
		if (CloseButton != null) {
			Scene scene = CloseButton.getScene();
			if (scene != null) {
				Stage stage = (Stage) scene.getWindow();
				stage.setHeight(value);
			}
		}
	}
	
	private void setUpTableView(){
		// PropertyValueFactory reads the CaseInfoModel property with the given name, for example
		// "caseId" through getCaseId().
		name.  setCellValueFactory(new PropertyValueFactory<CaseInfoModel, String>("name"));
		caseId.setCellValueFactory(new PropertyValueFactory<CaseInfoModel, String>("caseId"));		
		appName.setCellValueFactory(new PropertyValueFactory<CaseInfoModel, String>("appName"));		
		CaseTableView.getColumns().forEach((e) -> e.setResizable(false));
	}
	
	private synchronized void clearTableViewSelection(){
		CaseTableView.getSelectionModel().clearSelection();
	}
	
	private void setUpCaseSelection(){
		// A click on an empty row leaves no selected item. The selection is cleared and
		// selectedCase keeps its value.
		CaseTableView.setOnMouseClicked(event -> {
			CaseInfoModel caseModel = CaseTableView.getSelectionModel().getSelectedItem();
			if(caseModel == null){
				CaseTableView.getSelectionModel().clearSelection();
				return;
			}
			if(validateCaseSelection(caseModel)){
					selectedCase = caseModel;
			} else {				
				showMessages(ResBase.L_MISMATCH_CASES_SELECTED, RxText.L_CLOSE, AdmText.L_WARNING, false,false);
				CaseTableView.getSelectionModel().clearSelection();
				selectedCase = null;
			}
			updateSendToOpenCaseBtn();
		});
	}
	
	private boolean validateCaseSelection(CaseInfoModel caseModel) {
		// Case-insensitive substring test of the trimmed first and last names. For example, case
		// name "DOE JOHN" matches patient John Doe, whatever the word order.
		boolean bPatNameFirst  = caseModel.getName ().toUpperCase ().contains(m_curPatient.getFirstName().toUpperCase().trim());
        boolean bPatNameFamily = caseModel.getName().toUpperCase().contains (m_curPatient.getLastName().toUpperCase().trim());
        if(bPatNameFirst && bPatNameFamily) return true;
        
		return false;
	}

	private void updateTableView(){
		// The same observable list is set each time, so later addAll calls appear in the table.
		CaseTableView.setItems(cases);
	}
	
	private void openTableView(Boolean isOpen){	
		tableViewIsOpen = isOpen;
		CaseTableView.setVisible(isOpen);
		hideSendToOpenCaseButton(!isOpen);		
		AddOpenCaseTitle.setVisible(isOpen);
		if(isOpen)
			resizeViewHeight(viewMaxHeight);
		else
			resizeViewHeight(viewMinHeight);
	}
	
	private void updateSendToOpenCaseBtn(){
		// Children from index 1 on are enabled only while a case is selected, and index 0 is left
		// untouched.
		for(int idx = 1; idx < ActionButtonGroup.getChildren().size();idx++){
			if(selectedCase == null)
				ActionButtonGroup.getChildren().get(idx).setDisable(true);
			else
				ActionButtonGroup.getChildren().get(idx).setDisable(false);
		}
	}
	
	private void hideSendToOpenCaseButton(boolean isHide){
		// Children from index 1 on are hidden when isHide is true and shown otherwise.
		for(int idx = 1; idx < ActionButtonGroup.getChildren().size();idx++){
			if(selectedCase == null)
				ActionButtonGroup.getChildren().get(idx).setVisible(!isHide);
			else
				ActionButtonGroup.getChildren().get(idx).setVisible(!isHide);
		}
	}
	
	protected void updateSendItemsMessage(){
		String text = buildStatusMessage();
		SendingImagesDscriptionLabel.setText(text);
	}

	protected String buildStatusMessage() {
		// For example, with 3 files the text is L_SEND, then "3", then L_DDX_SENDING_IMAGES,
		// separated by spaces.
		String text = ResBase.L_SEND+" "+ m_filesCount + " " +  ResBase.L_DDX_SENDING_IMAGES;
		return text;
	}

	protected String buildErrorMessage(DDXServiceResponse response) {
		// The error-code line is always present. The message and details are appended only when
		// non-null, and details get no label or trailing newline.
		String errorMessage =  ResBase.L_ERROR_CODE+ ": " + response.getErrorCode() + "\n";
		if(response.getErrorMessage() != null)
		errorMessage = errorMessage.concat(ResBase.L_DDX_ERROR_MESSAGE + ": " + response.getErrorMessage() + "\n");
		if(response.getErrorDetails() != null)
		errorMessage = errorMessage.concat(response.getErrorDetails()) ;
		return errorMessage;
	}

	@Override
	public void initialize(URL arg0, ResourceBundle arg1) {
		// cases must exist before updateTableView binds it. The later steps set the buttons, then
		// the columns and click handling, then the status text and button states, then collapse
		// the table and apply texts.
		cases = FXCollections.observableArrayList();
		// Only the Button nodes among the returned nodes get the click handler.
		for (Node node: FxTools.createActionButton(ResBase.L_SEND)){
			ActionButtonGroup.add(node, 0, 0);
			setUpButtonAction(node, sendToOpenCaseEventHandler);
		}
		for (Node node: FxTools.createActionButton(ResBase.BUT_CREATE_NEW_CASE)){
			FunctionButtonGroup.add(node, 2, 0);
			setUpButtonAction(node, createNewCaseEventHandler);
		}
		setUpTableView();
		setUpCaseSelection();		
		updateTableView();
		updateSendItemsMessage();
		updateSendToOpenCaseBtn();
		openTableView(false);	
		setUpTranslations();
	}

	/**
	 * These handlers are field initializers, so they exist before initialize uses them.
	 */
	private EventHandler<MouseEvent> sendToOpenCaseEventHandler = new EventHandler<MouseEvent>() {
		@Override
		public void handle(MouseEvent e) {
			SendToOpenCase();
		}
	};
	
	private EventHandler<MouseEvent> createNewCaseEventHandler = new EventHandler<MouseEvent>() {
		@Override
		public void handle(MouseEvent e) {
			CreateNewCase();
		}
	};
	
	private void setUpButtonAction(Node node, EventHandler<MouseEvent> eventHandler){
		// Added as an event filter, so it runs in the capture phase before the button's own
		// handlers.
		if(node instanceof Button){
			node.addEventFilter(MouseEvent.MOUSE_CLICKED, eventHandler);
		}
	}

	protected void setUpTranslations(){ 
		Title.setText			 (ResBase.T_SEND_TO_DDX);
		AddToOpenCaseButton.setText (ResBase.BUT_ADD_TO_OPEN_CASE);
		AddMoreImagesButton.setText (ResBase.BUT_ADD_MORE_IMAGES);
		AddOpenCaseTitle.setText    (ResBase.L_SELECT_OPEN_CASE);	 
		CloseButton.setText		    (RxText.L_CLOSE);
		name.setText				(ResBase.L_DDX_COLUMN_NAME);
		caseId.setText 				(ResBase.L_DDX_COLUMN_CASE);
		appName.setText 		    (ResBase.L_DDX_COLUMN_LAB);
		SendToOpenCaseBtn.setText   (ResBase.L_SEND);
		CaseTableView.            setPlaceholder(new Label(ResBase.L_NO_OPEN_CASES));
	}
	
	private void readCasesFromWeb(){
		// Asks only for cases in state "OPEN" for the current patient. It runs on the worker
		// thread started by AddToOpenCase.
		DDXServiceResponse response =  m_DDXServices.getCasesGetPractice("OPEN", m_curPatient);
		// A failed request shows an error box, and dismissing it closes the view.
		if (response.getRequestSuccess()) {
			m_caseXMLFile  = response.getResponseCases(); 
			if (m_caseXMLFile!=null){
				// A missing or empty list adds no rows, so the table keeps its placeholder.
				if ( ! m_caseXMLFile.getCaseList().isEmpty() ) {
					m_listCaseXML = m_caseXMLFile.getCaseList();
					List<CaseInfoModel> loadedCases = new ArrayList<CaseInfoModel>();
					for (int i = 0; i<m_listCaseXML.size(); i++){
						CaseInfoModel caseInfoMode = new CaseInfoModel(m_listCaseXML.get(i).getPatient_name(), m_listCaseXML.get(i).getLab_id(), 
								                        			     m_listCaseXML.get(i).getCase_id(), m_listCaseXML.get(i).getAppName());
					    loadedCases.add(caseInfoMode);
					}

					// The new rows and the table refresh are posted to the FX thread.
					Platform.runLater(()-> {
						cases.addAll(loadedCases);
						updateTableView();
					});
				}
			}
		} else	showMessages(buildErrorMessage(response),RxText.L_CLOSE,ResBase.L_DDX_CASE_WEB_LOAD_ERROR);
	}
	
	public void setFileNames(ImageInfo[] ii, String[] fileNames){
		if(ii == null || fileNames == null) return;
		// Pairs each image with the name at the same index and keys it by image id. For example,
		// ids 7 and 9 with names a.jpg and b.jpg give {7=[a.jpg], 9=[b.jpg]}. fileNames must be at
		// least as long as ii, and duplicate ids make toMap throw IllegalStateException.
		m_fileNames = IntStream.range(0,ii.length)
				.boxed()
				.collect(Collectors.toMap(i-> i, i-> Collections.singletonList(fileNames[i])))
				.entrySet()
				.stream()
				.collect(Collectors.toMap(x-> ii[x.getKey()].getImageID(),x-> x.getValue()));
		updateFilesCount();
		updateSendItemsMessage();
	}
	
	public void setFileNames(Map<Integer,List<String>>fileNames){
		// Stores the caller's map itself, replacing any earlier one.
		this.m_fileNames=fileNames;
		updateFilesCount();
		updateSendItemsMessage();
	}
	
	/**
	 * Null or empty names are ignored, and the count and text refresh only when a name is given.
	 */
	public void addToFileNames(int imageId, String fileName){
		if(fileName != null && !fileName.isEmpty()){
			if(m_fileNamesFromImageSelector == null)
				m_fileNamesFromImageSelector = new ConcurrentHashMap<Integer, String>();
			if(!m_fileNamesFromImageSelector.containsKey(imageId))m_fileNamesFromImageSelector.put(imageId,fileName);
			updateFilesCount();
			updateSendItemsMessage();
			
		}
	}

	/**
	 * Names from m_fileNames come first, then the selector names, each in its map's iteration
	 * order.
	 */
	private ArrayList<String> imageFileNamesToDDX() {
		ArrayList<String> imageFileNames = new ArrayList<String>();
		if(m_fileNames!= null && m_fileNames.size() > 0)
			imageFileNames.addAll(m_fileNames.values().stream()
					.flatMap(List::stream)
					.collect(Collectors.toList()));
		if(m_fileNamesFromImageSelector != null && m_fileNamesFromImageSelector.size() > 0)		
			imageFileNames.addAll(m_fileNamesFromImageSelector.values());
		
		return imageFileNames;
	}
	
	private void updateFilesCount() {
		// Counts map entries, not names. For example, {7=[a,b]} plus one selector entry gives 2.
		int count = 0;
		if(m_fileNames != null && m_fileNames.size() > 0) count += m_fileNames.size();
		if(m_fileNamesFromImageSelector != null && m_fileNamesFromImageSelector.size() > 0) count += m_fileNamesFromImageSelector.size();	
		m_filesCount = count;
		
	}
	
	protected CPatient getM_curPatient() {
		return m_curPatient;
	}
	
	public synchronized boolean isSending() {
		return isSending;
	}

	protected synchronized void isSending(boolean isSending){
		this.isSending = isSending;
	}

	/**
	 * Called from the message box's Cancel. It removes the exported temporary files for every
	 * listed name before closing the export stage.
	 */
	@Override
	public void cancelPressed() {
		m_DDXServices.stopDDXWebListening();
		m_DDXServices.removeExportedTempFiles(imageFileNamesToDDX());
		isSending(false);
		Platform.runLater(() -> viewFactory.closeStage(getStage()));
	}

	@Override
	public void hyperLinkPressed() {
		// selectedCase is the chosen open case, or the case that createNewCaseAndSendImagesToDXX
		// just created.
		if (selectedCase != null){
			URL url = m_DDXServices.getCaseUrl(selectedCase.getLabId(), selectedCase.getCaseId());
			// The cast needs m_App to be a JavaFX Application, whose HostServices opens the URL.
			if (url != null){
				((Application)m_App).getHostServices().showDocument(url.toString());
			}
		}
	}

	public boolean isPendingExport(int imageID) {
		// Checks only ids set through setFileNames, not those added through addToFileNames.
		return m_fileNames.containsKey(imageID);
	}
	
	protected Map<Integer, String> getfileNamesFromImageSelector() {
		return m_fileNamesFromImageSelector;
	}

	@FXML
    private Label errorLabel;

    @FXML
    private Label Title;

    @FXML
    private Text  SendingImagesDscriptionLabel;
    
    @FXML
    private Button AddMoreImagesButton;
    
    @FXML
    private Button AddToOpenCaseButton;
    
    @FXML
    private Button CreateNewCaseButton;
    
    @FXML
    private Button CloseButton;

    @FXML
    private Button SendToOpenCaseBtn;
    
    @FXML
    private TableView<CaseInfoModel> CaseTableView;
    
    @FXML
    private TableColumn<CaseInfoModel, String> name;

    @FXML
    private TableColumn<CaseInfoModel, String> caseId;
  
    private TableColumn<CaseInfoModel, String> labId;
    
    @FXML
    private TableColumn<CaseInfoModel, String> appName;
    
    @FXML
    private Text AddOpenCaseTitle;
    
    @FXML
    private GridPane ActionButtonGroup;
    
    @FXML
    private GridPane FunctionButtonGroup;
    

}
