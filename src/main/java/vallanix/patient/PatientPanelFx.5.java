package vallanix.patient;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import belsatec.imodule.IPatientPanelFx;
import belsatec.imodule.IRxApplication;
import belsatec.tools.DbTools;
import belsatec.tools.FxTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.UITools;

import vallanix.module.PatientModule;
import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.MWLQueryIdentifierDataset;
import ralradex.types.RxSettings;

import valroro.pmdicom.StorageMsgIn;
import valroro.types.CWorklistEntry;
import sellemex.types.CDicomAe;
import solmetra.types.CPatient;
import solmetra.typesg.WorklistEntry;

public class PatientPanelFx implements IPatientPanelFx
{
	boolean m_RefreshRunning = false;

	IRxApplication m_App;
	
	PatientModule m_Module;

	ArrayList<CPatient> m_PatientList;
	
	TableView<Worklist> m_WorklistTableView;

	TableView<QREntry> m_QRTableView;
	
	CDicomAe m_QRCDicomAe;
	
	DicomQRPanel m_DicomQRPanel;

	TextArea m_DicomQRLogArea;
	TextField m_QRIDTF;
	TextField m_QRLastNameTF;
	Button m_QRQueryButton;
	Button m_QRRetrieveButton;
	Button m_QRStudyButton;

   private void pollLocalWorklistEntries()
   {
	   MWLQueryIdentifierDataset identifier = new MWLQueryIdentifierDataset();
	   
	   String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(m_App.getClientWorkstation().getDeviceID());
	   String scheduledStationAeTitle = CLocalSettings.getStringVal(405, clientAeTitle);
	   // Falls back to the client AE title when setting 405 is empty; if both are empty, the empty
	   // title is used.
	   scheduledStationAeTitle = scheduledStationAeTitle.isEmpty() &&
		       !clientAeTitle.isEmpty()?clientAeTitle:scheduledStationAeTitle;
	   identifier.setScheduledStationAeTitle(scheduledStationAeTitle);

	   try
	   {
		   List<WorklistEntry> localEntries = m_App.getResourceProxy().searchWorklistEntries(identifier);
		   LinkedList<CWorklistEntry> worklistEntries = new LinkedList<CWorklistEntry>();
		   
		   // reload the patient list if an entry refers to a patient not yet known, then wait up to 30 s for it
		   boolean refreshPatients = localEntries.parallelStream().anyMatch(p -> m_PatientList.stream().allMatch(pl -> p.getPatientID() != pl.getPersonID()));
		   if (refreshPatients)
		   {
			   refreshPatientList();
			   // Polls every 100 ms and stops as soon as m_RefreshRunning turns false, so the wait
			   // is at most 300 × 100 ms = 30 s.
			   for (int t = 0; m_RefreshRunning && t < 300; t++) Thread.sleep(100);
		   }
		   
		   for (WorklistEntry entry : localEntries)
		   {
			   CWorklistEntry centry = new CWorklistEntry(entry);
			   if (centry != null)
			   {
				   // Entries whose patient ID still matches no patient after the refresh are left
				   // out of the table.
				   Optional<CPatient> tmppatient = m_PatientList.stream().filter(p -> entry.getPatientID() == p.getPersonID()).findFirst();
				   if (tmppatient.isPresent())
				   {
					   centry.setCPatient(tmppatient.get());
					   centry.setLocal(true);
					   worklistEntries.add(centry);
				   }
			   }
		   }
		   
		   // Passed as local entries, so remote rows already in the table stay.
		   setWorklistEntries(worklistEntries, true);
	   }
	   catch (Exception e)
	   {
	   }
   }

   
   private void setWorklistEntries(List<CWorklistEntry> worklist, boolean local)
   {	
	   int m_NameOrder = RxSettings.getGN(51, 0);

	   // Both lists are taken from the current items before setItems replaces them, so one refresh
	   // keeps the other kind of rows.
	   List<Worklist> nonLocalWl = (m_WorklistTableView.getItems() != null? m_WorklistTableView.getItems().stream().filter(p -> !p.m_WorklistEntry.isLocal()).collect(Collectors.toList()): null);
	   List<Worklist> localWl = (m_WorklistTableView.getItems() != null? m_WorklistTableView.getItems().stream().filter(p -> p.m_WorklistEntry.isLocal()).collect(Collectors.toList()): null);
	   
	   ObservableList<Worklist> list = FXCollections.observableArrayList();
	   // With local true, the remote rows are kept and the local rows are rebuilt from worklist;
	   // with local false it is the other way round. If the table has no items yet, nothing is
	   // kept.
	   if (local && nonLocalWl != null)
		   list.addAll(nonLocalWl);
	   else
	   {
		   if (localWl != null)
			   list.addAll(localWl);
	   }
	   
	   for (CWorklistEntry we : worklist)
	   {
       // An empty age string gives 0; otherwise the text is parsed with Integer.decode.
       int age = !we.getCPatient().getAge().isEmpty()?Integer.decode(we.getCPatient().getAge()):0;
 		  String gender = UITools.getTextForCode(we.getPerson().getGender(),
 	   			ResResource.GENDER_CODES,
 	   			ResResource.GENDER_STRINGS);
 		  
	 	  String provider = we.getReferringPhysiciansName();
 		  
	 	  if (provider != null)
	 	  {
 	 	  	  solmetra.typesg.Person fperson = new solmetra.typesg.Person();
 	 	  	  StorageMsgIn.parsePersonName(provider, fperson);
 	 	  	  // The referring physician is parsed as a DICOM person name and shown in the name
 	 	  	  // order read from setting 51.
 	 	  	  provider = CPatient.getName(fperson, m_NameOrder); 
	 	  }

 		 String desc = we.getRequestedProcedureDescription();
 		 // The requested procedure description is preferred; the scheduled step description is
 		 // used only when it is null.
 		 if (desc == null) // MWL
 			 desc = we.getScheduledProcedureStepDescription();
 		 
 		  LocalDate date = null;
 		  try
 		  {
 			  int cdob = we.getCPatient().getBirthDateAsInt();
 			  
 			  // A birth date of 0 or less gives no date, and any failure while converting also
 			  // leaves the cell empty.
 			  if (cdob > 0)
 			  {
 				  int[] dates = RxTimeTools.dateArrFromInt(cdob);
 				  // The month from dateArrFromInt is taken as zero-based here, so 1 is added
 				  // before building the LocalDate.
 				  date = LocalDate.of(dates[0], dates[1] + 1, dates[2]);
 			  }
 		  }
 		  catch (Exception e)
 		  {
 			  
 		  }
 	   
 	   		Worklist wl = new Worklist(we.getPerson().getLastName(), we.getPerson().getFirstName(),
 	   			we.getPerson().getExternalID(), age, gender,
 	   			we.getModality(), provider, desc, we.getAccessionNumber(), date, we.isLocal()?RxText.L_LOCAL:RxText.L_REMOTE);
 	   		
 	   		// The row must keep its source entry, because the next call splits rows by
 	   		// m_WorklistEntry.isLocal().
 	   		wl.m_WorklistEntry = we;
 	   		list.add(wl);
 	   }
		
	   m_WorklistTableView.setItems(list);
   }
   
   VBox createDICOMQR()
   {
		   Label idn = FxTools.getInputLabel(ResResource.L_PERSON_ID);
		   Label lastn = FxTools.getInputLabel(ResourceLabels.L_LastName);
		   
	    VBox infobox1_left = new VBox(28, idn, lastn);
	    infobox1_left.setAlignment(Pos.TOP_RIGHT);
	    infobox1_left.setPadding(new Insets(44, 0, 0, 0));
	    
		   Label column_title_left = FxTools.getColumnTitle(ResResource.L_PATIENT);
			
			VBox infobox3_left = new VBox(64, infobox1_left);
		    infobox3_left.setAlignment(Pos.TOP_RIGHT);
		    
		    m_QRIDTF = new TextField();
		    m_QRLastNameTF = new TextField();
			UsageTrackingTools.setOnlyIdForRobot(m_QRIDTF, "ResResource.L_PERSON_ID");
			UsageTrackingTools.setOnlyIdForRobot(m_QRLastNameTF, "ResourceLabels.L_LastName");
		    
			VBox infobox4_left = new VBox(14, column_title_left, m_QRIDTF, m_QRLastNameTF);
		    infobox4_left.setAlignment(Pos.TOP_LEFT);
		    
			VBox infobox6_left = new VBox(64, infobox4_left);
		    infobox6_left.setAlignment(Pos.TOP_LEFT);

			HBox infobox_left = new HBox(26, infobox3_left, infobox6_left);
		    
 	   Label qraetitlen = FxTools.getInputLabel(ResResource.L_QR_AE_TITLE);
 	   Label caetitlen = FxTools.getInputLabel(ResResource.L_CALLING_AE_TITLE);
 	   
 	   VBox infobox1_mid = new VBox(32, qraetitlen, caetitlen);
 	   infobox1_mid.setAlignment(Pos.TOP_RIGHT);
 	   infobox1_mid.setPadding(new Insets(44, 0, 0, 0));
 	   
 	   Label column_title_mid = FxTools.getColumnTitle(ResResource.L_DICOM);
 	   
 	   TextField qraetitler = new TextField();
 	   TextField caetitler = new TextField();
 	   Button selecteae = new Button("...");
 		UsageTrackingTools.setOnlyIdForRobot(qraetitler, "ResResource.L_QR_AE_TITLE");
 		UsageTrackingTools.setOnlyIdForRobot(caetitler, "ResResource.L_CALLING_AE_TITLE");
 		UsageTrackingTools.setOnlyIdForRobot(selecteae, "_Select AE Worklist");
 	   selecteae.setPrefHeight(32);
 	   
 	   HBox selectbox = new HBox(16, qraetitler, selecteae);

 	   VBox infobox2_mid = new VBox(14, column_title_mid, selectbox, caetitler);
 	   infobox2_mid.setAlignment(Pos.TOP_LEFT);
 	   
 	   HBox infobox_mid = new HBox(26, infobox1_mid, infobox2_mid);

 	  Node[] open = FxTools.createActionButton(ResResource.L_QUERY);
 		UsageTrackingTools.register(((Button)open[1]), "ResResource.L_QUERY");
 	 Button retrieve = new Button(ResResource.L_RETRIEVE); 
 	 	UsageTrackingTools.register(retrieve, "ResResource.L_RETRIEVE");
 	 Button study = new Button(ResResource.L_STUDY);
 		UsageTrackingTools.register(study, "ResResource.L_STUDY");
 	 ((Button)open[1]).setPrefWidth(104);
 	 retrieve.setPrefWidth(104);
 	 study.setPrefWidth(104);
 	  
 	  VBox buttons = new VBox(14, open[0], retrieve, study);
 	 HBox columns = new HBox(60, infobox_left, infobox_mid, buttons);
 	 columns.setPadding(new Insets(0, 120, 0, 0));
 	 HBox.setHgrow(infobox_left, Priority.ALWAYS);
 	 HBox.setHgrow(infobox_mid, Priority.ALWAYS);

 	m_QRTableView = new TableView<QREntry>();
 	m_QRTableView.setStyle(".table-row-cell { -fx-background-insets: 10;}");

 	TableColumn personIdCol = new TableColumn(ResourceLabels.L_PersonID);
	TableColumn lastNameCol = new TableColumn(ResourceLabels.L_LastName);
	TableColumn firstNameCol = new TableColumn(ResourceLabels.L_FirstName);
	TableColumn<QREntry, LocalDate> dobCol = new TableColumn(ResourceLabels.L_DateOfBirth);
	TableColumn nrOfStudiesCol = new TableColumn(ResResource.L_NUMBER_OF_STUDIES);
	TableColumn statusCol = new TableColumn(ResResource.L_IMAGE_STATUS);
 	 
 	m_QRTableView.getColumns().addAll(personIdCol, lastNameCol, firstNameCol, dobCol, nrOfStudiesCol, statusCol);
	m_QRTableView.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
 	m_QRTableView.setTableMenuButtonVisible(true);

 	// column widths as fractions of the table width
 	lastNameCol. prefWidthProperty().bind(m_QRTableView.widthProperty().multiply(0.225));
 	firstNameCol.prefWidthProperty().bind(m_QRTableView.widthProperty().multiply(0.225));
 	personIdCol.prefWidthProperty().bind(m_QRTableView.widthProperty().multiply(0.225));
 	dobCol.prefWidthProperty().bind(m_QRTableView.widthProperty().multiply(0.12));
 	nrOfStudiesCol.prefWidthProperty().bind(m_QRTableView.widthProperty().multiply(0.08));
 	statusCol.prefWidthProperty().bind(m_QRTableView.widthProperty().multiply(0.125));

	firstNameCol.setCellValueFactory(new PropertyValueFactory<>("firstName"));
	lastNameCol.setCellValueFactory(new PropertyValueFactory<>("lastName"));
    personIdCol.setCellValueFactory(new PropertyValueFactory<>("personId"));
	nrOfStudiesCol.setCellValueFactory(new PropertyValueFactory<>("numberOfStudies"));
	statusCol.setCellValueFactory(new PropertyValueFactory<>("status"));
	dobCol.setCellValueFactory(new PropertyValueFactory<QREntry, LocalDate>("dateOfBirth"));
	// Birth dates are shown in the locale's SHORT date style.
	dobCol.setCellFactory((FxTools.AbstractConvertCellFactory<Object, LocalDate>) value -> value.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)));

    VBox.setVgrow(m_QRTableView, Priority.ALWAYS);
	   
 	  String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(m_App.getClientWorkstation().getDeviceID());
 	  
 	  caetitler.setText(clientAeTitle);
 	  
 	  m_QRQueryButton = ((Button)open[1]);
 	  m_QRRetrieveButton = retrieve;
 	  m_QRStudyButton = study;
 	  
		// 173: query/retrieve AE type
		m_QRCDicomAe = DbTools.getDicomAE(m_App.getImagingProxy(), null, 173, ResResource.L_DICOM_QR, false);
  	   if (m_QRCDicomAe != null)
  	   {
  		   // Runs before the AE title is filled in, so the field and button states match the
  		   // selected AE from the start.
  		   onQRAeChanged();
  		   qraetitler.setText(m_QRCDicomAe.getAe().getAeTitle());
  		   // When attribute 401 is set, the calling AE title is read from setting 174 (default
  		   // "ROMEXIS_SCU"); otherwise the client AE title is used.
  		   if (m_QRCDicomAe.getIntAttrib(401) > 0)
  		   {
  			   String serverAeTitle = RxSettings.getGS(174, "ROMEXIS_SCU");
  			   caetitler.setText(serverAeTitle);
  		   }
  		   else
  			   caetitler.setText(clientAeTitle);
  	   }
  	   
	   // Both AE fields are read-only and change only through the select button's handler.
	   qraetitler.setEditable(false);
 	   caetitler.setEditable(false);
 	   
 	   selecteae.setOnAction((ActionEvent event) -> _lambda$createDICOMQR$70(qraetitler, caetitler, clientAeTitle, event));
		((Button)open[1]).setOnAction((ActionEvent event) -> _lambda$createDICOMQR$72(event));
		retrieve.setOnAction((ActionEvent event) -> _lambda$createDICOMQR$75(event));
		study.setOnAction((ActionEvent event) -> _lambda$createDICOMQR$78(event));
		
		m_DicomQRLogArea = new TextArea();
		
	    VBox wl = new VBox(28, columns, m_QRTableView, m_DicomQRLogArea);

  	wl.parentProperty().addListener((observable, oldValue, newValue) -> _lambda$createDICOMQR$79(observable, oldValue, newValue));
  	
		return wl;
   }
   
   public void setQRPatient(CPatient cpatient)
   {
		// Only non-null ID and last name overwrite the fields; with no patient or person both
		// fields are cleared.
		if (cpatient != null && cpatient.getPerson() != null)
		{
	 	  if (cpatient.getPerson().getExternalID() != null)
	 		  m_QRIDTF.setText(cpatient.getPerson().getExternalID());

	 	  if (cpatient.getPerson().getLastName() != null)
	 		  m_QRLastNameTF.setText(String.valueOf(cpatient.getLastName()));
	 	  
		}
		else
		{
	 	  m_QRIDTF.setText("");
	 	  m_QRLastNameTF.setText("");
		}
	   
	   if (m_QRCDicomAe != null)
	   {
		   // Query & Retrieve
		   if (m_QRCDicomAe.getIntAttrib(402) > 0)
		   {
			   // Buttons follow the patient only when attribute 402 is set; otherwise their state
			   // is not changed here.
			   if (cpatient == null)
			   {
				   m_QRQueryButton.setDisable(true);
				   m_QRRetrieveButton.setDisable(true);
				   m_QRStudyButton.setDisable(true);
			   }
			   else
			   {
				   m_QRQueryButton.setDisable(false);
				   m_QRRetrieveButton.setDisable(false);
				   m_QRStudyButton.setDisable(false);
			   }
		   }

		   // Retrieve
		   if (m_QRCDicomAe.getIntAttrib(403) > 0)
		   {
			   if (m_App.isInPmBridgeMode())
			   {
				   // The panel is created on first use; an automatic retrieve runs only with
				   // feature 108 licensed, otherwise the missing license is logged.
				   createDICOMQRPanel();
				   
				   // 108: DICOM query/retrieve license
				   if (m_App.isFeatureLicensed(108))
					   m_DicomQRPanel.retrieveAutomatically(cpatient);
				   else
					   RxLogWriter.LOG.info("PatientPanelFx:setQRPatient:patientChanged - No license for DICOM QR", true);
			   }
		   }
	   }
   }
   
   private void onQRAeChanged()
   {
	   if (m_QRCDicomAe != null)
	   {
		   // Query & Retrieve
		   if (m_QRCDicomAe.getIntAttrib(402) > 0)
		   {
			   // Buttons are only disabled here and are never re-enabled; setQRPatient enables
			   // them once a patient is set.
			   if (m_QRIDTF.getText().isEmpty())
			   {
				   m_QRQueryButton.setDisable(true);
				   m_QRRetrieveButton.setDisable(true);
				   m_QRStudyButton.setDisable(true);
			   }

			   // With attribute 402 set, the ID and name fields are locked and are filled only by
			   // setQRPatient.
			   m_QRIDTF.setDisable(true);
			   m_QRLastNameTF.setDisable(true);
		   }
		   else
		   {
			   m_QRIDTF.setDisable(false);
			   m_QRLastNameTF.setDisable(false);
		   }
	   }
   }
   
   private void createDICOMQRPanel()
   {
		   // Created once; later calls reuse the panel and its document listener.
		   if (m_DicomQRPanel == null)
		   {
			   m_DicomQRPanel = new DicomQRPanel(m_App, m_App.getBaseProxy(),
					   m_App.getResourceProxy(), m_App.getImagingProxy(), m_App.getDicomProxy(), m_Module, null);
			   // Each insert, removal or change copies the whole Swing log text into the FX log
			   // area, so both always show the same text.
			   m_DicomQRPanel.m_LogArea.getDocument().addDocumentListener(new DocumentListener() {

			       // give notification when an insert occurs
			       public void insertUpdate(DocumentEvent e) {
			    	   PatientPanelFx.this.m_DicomQRLogArea.setText(m_DicomQRPanel.m_LogArea.getText());
			       }
			       
			       // give notification when a removal occurs
			       public void removeUpdate(DocumentEvent e) {
			    	   PatientPanelFx.this.m_DicomQRLogArea.setText(m_DicomQRPanel.m_LogArea.getText());
			       }

			       // give notification when a change occurs
			       public void changedUpdate(DocumentEvent e) {
			    	   PatientPanelFx.this.m_DicomQRLogArea.setText(m_DicomQRPanel.m_LogArea.getText());
			       }
			   });
		   }
		   
		   // The AE and the current user are applied on every call, not only when the panel is
		   // first created, so an existing panel follows later changes.
		   if (m_QRCDicomAe != null)
		   {
		   		m_DicomQRPanel.onSelectAe(m_QRCDicomAe);
		   }
		   
		   m_DicomQRPanel.setUser(m_App.getCurrentUser());
	   }
   
}
