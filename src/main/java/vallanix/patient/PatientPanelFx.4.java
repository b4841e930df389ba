package vallanix.patient;

import com.lansazo.utils.RxDBLogWriter;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Arrays;
import java.util.LinkedList;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import belsatec.imodule.IPatientPanelFx;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.FxTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.UITools;
import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import valroro.service.DcmImage;
import valroro.service.DcmWorklistScu;
import valroro.types.CWorklistEntry;
import valroro.types.DcmConstants;
import valroro.types.IDicomResponseLogger;
import sellemex.types.CDicomActivity;
import sellemex.types.CDicomAe;

import zendania.iserver.IRomexisProxy;
import solmetra.types.CPatient;

	/**
	 * JavaFX patient panel for searching the DICOM worklist and listing the entries found.
	 */
	public class PatientPanelFx implements IPatientPanelFx
	{
		IRxApplication m_App;

		TableView<Worklist> m_WorklistTableView;

		CDicomAe m_CDicomAe;

		/**
		 * Builds the worklist search form and the result table. It also sets m_CDicomAe and
		 * m_WorklistTableView, which onMakeWorklistQuery depends on.
		 */
		VBox createDICOMWorklist()
		{
			Label idn = FxTools.getInputLabel(ResResource.L_PERSON_ID);
			Label firstn = FxTools.getInputLabel(ResourceLabels.L_FirstName);
			Label lastn = FxTools.getInputLabel(ResourceLabels.L_LastName);
			Label dobn = FxTools.getInputLabel(ResourceLabels.L_DateOfBirth);

			VBox infobox1_left = new VBox(28, idn, firstn, lastn, dobn);
			infobox1_left.setAlignment(Pos.TOP_RIGHT);
			infobox1_left.setPadding(new Insets(44.0, 0.0, 0.0, 0.0));

			Label column_title_left = FxTools.getColumnTitle(ResResource.L_PATIENT);
			VBox infobox3_left = new VBox(64, infobox1_left);
			infobox3_left.setAlignment(Pos.TOP_RIGHT);

			TextField idr = new TextField();
			TextField firstr = new TextField();
			TextField lastr = new TextField();
			DatePicker dobr = new DatePicker();

			UsageTrackingTools.setOnlyIdForRobot(idr, "ResResource.L_PERSON_ID");
			UsageTrackingTools.setOnlyIdForRobot(firstr, "ResourceLabels.L_FirstName");
			UsageTrackingTools.setOnlyIdForRobot(lastr, "ResourceLabels.L_LastName");
			UsageTrackingTools.setOnlyIdForRobot(dobr, "Date of Birth");

			VBox infobox4_left = new VBox(14, column_title_left, idr, firstr, lastr, dobr);
			infobox4_left.setAlignment(Pos.TOP_LEFT);

			VBox infobox6_left = new VBox(64, infobox4_left);
			infobox6_left.setAlignment(Pos.TOP_LEFT);

			HBox infobox_left = new HBox(26.0, infobox3_left, infobox6_left);

			Label waetitlen = FxTools.getInputLabel(ResResource.L_WORKLIST_AE_TITLE);
			Label caetitlen = FxTools.getInputLabel(ResResource.L_CALLING_AE_TITLE);
			Label saetitlen = FxTools.getInputLabel(ResResource.L_SCHEDULED_AE_TITLE);

			Label accessionn = FxTools.getInputLabel(RxText.L_ACCESSION_NUMBER);
			Label modalityn = FxTools.getInputLabel(RxText.L_MODALITY);

			VBox infobox1_mid = new VBox(28, waetitlen, caetitlen, saetitlen, accessionn, modalityn);
			infobox1_mid.setAlignment(Pos.TOP_RIGHT);
			infobox1_mid.setPadding(new Insets(44.0, 0.0, 0.0, 0.0));

			Label column_title_mid = FxTools.getColumnTitle(ResResource.L_DICOM);
			TextField waetitler = new TextField();
			TextField caetitler = new TextField();
			TextField saetitler = new TextField();
			TextField accessionr = new TextField();
			Button selecteae = new Button("...");
			UsageTrackingTools.register(selecteae, "_Select AE Worklist");
			selecteae.setPrefHeight(32);

			HBox selectbox = new HBox(16, waetitler, selecteae);

			UsageTrackingTools.setOnlyIdForRobot(waetitler,"ResResource.L_WORKLIST_AE_TITLE");
			UsageTrackingTools.setOnlyIdForRobot(caetitler,"ResResource.L_CALLING_AE_TITLE");
			UsageTrackingTools.setOnlyIdForRobot(saetitler,"ResResource.L_SCHEDULED_AE_TITLE");
			UsageTrackingTools.setOnlyIdForRobot(accessionr,"RxText.L_ACCESSION_NUMBER");

			String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(m_App.getClientWorkstation().getDeviceID());
			caetitler.setText(clientAeTitle);

			// Setting 405 supplies the scheduled AE title. When it is not set, the client AE title
			// is used.
			String scheduledAeTitle = CLocalSettings.getStringVal(405,clientAeTitle);
			saetitler.setText(scheduledAeTitle);

			saetitler.focusedProperty().addListener((observable, oldValue, newValue) ->
				_lambda$createDICOMWorklist$48(saetitler, observable, oldValue, newValue));

			ComboBox<String> modalityd = new ComboBox<String>();
			UsageTrackingTools.setOnlyIdForRobot(modalityd,"RxText.L_MODALITY");
			modalityd.setPromptText("Any");
			ObservableList<String> items4 = FXCollections.observableList(
				Arrays.asList(DcmConstants.QUERY_MODALITIES));
			modalityd.setItems(items4);
			modalityd.setPrefWidth(144);
			selecteae.setOnAction(ae -> _lambda$createDICOMWorklist$51(waetitler, caetitler, clientAeTitle, modalityd, ae));
			VBox infobox2_mid = new VBox(14, column_title_mid, selectbox, caetitler, saetitler, accessionr, modalityd);
			infobox2_mid.setAlignment(Pos.TOP_LEFT);

			HBox infobox_mid = new HBox(26.0, infobox1_mid, infobox2_mid);

			Label startfromn = FxTools.getInputLabel(ResResource.L_START_DATE_FROM);
			Label startton = FxTools.getInputLabel(ResResource.L_START_DATE_TO);

			VBox infobox1_right = new VBox(28, startfromn, startton);
			infobox1_right.setAlignment(Pos.TOP_RIGHT);
			infobox1_right.setPadding(new Insets(44.0, 0.0, 0.0, 0.0));

			Label column_title_right = FxTools.getColumnTitle(ResResource.L_PROCEDURE);
			DatePicker startfromr = new DatePicker();
			DatePicker starttor = new DatePicker();

			UsageTrackingTools.setOnlyIdForRobot(startfromr, "ResResource.L_START_DATE_FROM");
			UsageTrackingTools.setOnlyIdForRobot(starttor, "ResResource.L_START_DATE_TO");

			VBox infobox2_right = new VBox(14, column_title_right, startfromr, starttor);
			infobox2_right.setAlignment(Pos.TOP_LEFT);

			HBox infobox_right = new HBox(26.0, infobox1_right, infobox2_right);

			// Only open[0] is placed in the layout. open[1] is the button inside it that gets the
			// width, tracking and action.
			Node[] open = FxTools.createActionButton(RxText.L_FIND);
			UsageTrackingTools.register((Button)open[1], "RxText.L_FIND");
			Button select = new Button(RxText.L_SELECT);
			UsageTrackingTools.register(select, "RxText.L_SELECT");
			Button clear = new Button(RxText.L_CLEAR);
			UsageTrackingTools.register(clear, "RxText.L_CLEAR");

			((Button)open[1]).setPrefWidth(104);
			select.setPrefWidth(104);
			clear.setPrefWidth(104);

			clear.setOnAction(ae -> _lambda$createDICOMWorklist$52(ae));

			select.setOnAction(ae -> _lambda$createDICOMWorklist$53(ae));

			((Button)open[1]).setOnAction(ae -> _lambda$createDICOMWorklist$54(dobr, startfromr, starttor, modalityd, firstr,
				lastr, idr, saetitler, accessionr, caetitler, ae));

			// worklist AE configured for this client
			m_CDicomAe = DbTools.getDicomAE(m_App.getImagingProxy(), null, 172,
				"DICOM Worklist", false);
			// If no worklist AE is configured, the fields keep their local defaults, and every
			// later query stops at the configuration check.
			if (m_CDicomAe != null) {
				// These updates are queued with runLater, so they run after the values set while
				// the form was being built. The calling AE title from setting 174 therefore wins
				// over the client default.
				Platform.runLater(() -> waetitler.setText(m_CDicomAe.getAe().getAeTitle()));

				// When attribute 300 is positive, the query goes through the DICOM proxy. The
				// calling AE field is then overwritten with global setting 174, whose default is
				// "ROMEXIS_SCU", replacing the client AE title set above.
				if (m_CDicomAe.getIntAttrib(300) > 0) {
					String serverAeTitle = RxSettings.getGS(174, "ROMEXIS_SCU");
					Platform.runLater(() -> {
						caetitler.setText(serverAeTitle);
					});
				}
				String defaultModality = m_CDicomAe.getStringAttrib(302);
				if (defaultModality != null && modalityd != null) {
					Platform.runLater(() -> UITools.setComboBoxSelection(modalityd, DcmConstants.QUERY_MODALITIES,
						defaultModality));
				}

			}

			VBox buttons = new VBox(14, open[0], select, clear);

			HBox columns = new HBox(60, infobox_left, infobox_mid, infobox_right, buttons);
			columns.setPadding(new Insets(0, 120, 0, 0));
			HBox.setHgrow(infobox_left, Priority.ALWAYS);
			HBox.setHgrow(infobox_mid, Priority.ALWAYS);
			HBox.setHgrow(infobox_right, Priority.ALWAYS);

			m_WorklistTableView = new TableView<Worklist>();
			m_WorklistTableView.setStyle(".table-row-cell { -fx-background-insets: 10;}");

			final ContextMenu worklistCM = new ContextMenu();
			MenuItem mi1 = new MenuItem(RxText.L_DELETE_WORKLIST_ITEM);
			mi1.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					Worklist selected = m_WorklistTableView.getSelectionModel().getSelectedItem();
					// A local entry that carries a worklist entry is deleted on the server first.
					// If that returns false or throws, the row stays in the table. Rows without an
					// entry are only removed from the view.
					if (selected.m_WorklistEntry.getWorklistEntry() != null && selected.m_WorklistEntry.isLocal()) {
						try {
							boolean deleted = m_App.getDicomProxy().deleteWorklistEntry(selected.m_WorklistEntry.getWorklistEntry());
							if (deleted == false)
								return;
						}catch (Exception e) {
							return;
						}
					}
					m_WorklistTableView.getItems().remove(selected);
				}
			});
			worklistCM.getItems().add(mi1);
			m_WorklistTableView.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent t) {
					if (t.getButton() == MouseButton.SECONDARY) {
						Worklist selected = m_WorklistTableView.getSelectionModel().getSelectedItem();
						// The context menu, and with it the delete action, is offered only for
						// local entries.
						if (selected != null && selected.m_WorklistEntry.isLocal()) {
							worklistCM.show(m_WorklistTableView, t.getScreenX(), t.getScreenY());
						}
					}
				}
			});

			// defining the table columns
			TableColumn<Worklist, String> personIdCol = new TableColumn<Worklist, String>(ResourceLabels.L_PersonID);
			TableColumn<Worklist, String> lastNameCol = new TableColumn<Worklist, String>(ResourceLabels.L_LastName);
			TableColumn<Worklist, String> firstNameCol = new TableColumn<Worklist, String>(ResourceLabels.L_FirstName);
			TableColumn<Worklist, LocalDate> dobCol = new TableColumn<Worklist, LocalDate>(ResourceLabels.L_DateOfBirth);
			TableColumn<Worklist, Integer> ageCol = new TableColumn<Worklist, Integer>(ResResource.L_AGE);
			TableColumn<Worklist, String> genderCol = new TableColumn<Worklist, String>(ResourceLabels.L_Gender);
			TableColumn<Worklist, String> modalityCol = new TableColumn<Worklist, String>(RxText.L_MODALITY);
			TableColumn<Worklist, String> providerCol = new TableColumn<Worklist, String>(ResResource.L_PROVIDER);
			TableColumn<Worklist, String> descriptionCol = new TableColumn<Worklist, String>(RxText.L_DESCRIPTION);
			TableColumn<Worklist, String> aenumberCol = new TableColumn<Worklist, String>(RxText.L_ACCESSION_NUMBER);

			TableColumn<Worklist, String> localCol = new TableColumn<Worklist, String>(RxText.L_IS_LOCAL);

			m_WorklistTableView.getColumns().addAll(personIdCol, lastNameCol, firstNameCol, dobCol, ageCol, genderCol, modalityCol,
				providerCol, descriptionCol, aenumberCol, localCol);

			m_WorklistTableView.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
			m_WorklistTableView.setTableMenuButtonVisible(true);

			// The fractions add up to 1.0 (3 × 0.1 + 5 × 0.05 + 3 × 0.15). On a 1000 px table that
			// gives 100, 50 and 150 px columns. Under the unconstrained policy no other column
			// shrinks, so raising one fraction makes the table scroll sideways.
			lastNameCol.prefWidthProperty().bind(m_WorklistTableView.widthProperty().multiply(0.1));
			firstNameCol.prefWidthProperty().bind(m_WorklistTableView.widthProperty().multiply(0.1));
			personIdCol.prefWidthProperty().bind(m_WorklistTableView.widthProperty().multiply(0.1));
			ageCol.prefWidthProperty().bind(m_WorklistTableView.widthProperty().multiply(0.05));
			dobCol.prefWidthProperty().bind(m_WorklistTableView.widthProperty().multiply(0.05));
			genderCol.prefWidthProperty().bind(m_WorklistTableView.widthProperty().multiply(0.05));
			modalityCol.prefWidthProperty().bind(m_WorklistTableView.widthProperty().multiply(0.05));
			providerCol.prefWidthProperty().bind(m_WorklistTableView.widthProperty().multiply(0.15));
			descriptionCol.prefWidthProperty().bind(m_WorklistTableView.widthProperty().multiply(0.15));
			aenumberCol.prefWidthProperty().bind(m_WorklistTableView.widthProperty().multiply(0.15));
			localCol.prefWidthProperty().bind(m_WorklistTableView.widthProperty().multiply(0.05));

			// These names must match getters on Worklist, for example "FirstName" needs
			// getFirstName(). A mismatch leaves the column blank rather than throwing.
			firstNameCol.setCellValueFactory(new PropertyValueFactory<>("FirstName"));
			lastNameCol.setCellValueFactory(new PropertyValueFactory<>("LastName"));
			personIdCol.setCellValueFactory(new PropertyValueFactory<>("PersonId"));
			ageCol.setCellValueFactory(new PropertyValueFactory<>("Age"));
			dobCol.setCellValueFactory(new PropertyValueFactory<>("Dob"));
			genderCol.setCellValueFactory(new PropertyValueFactory<>("Gender"));
			modalityCol.setCellValueFactory(new PropertyValueFactory<>("Modality"));
			providerCol.setCellValueFactory(new PropertyValueFactory<>("Provider"));
			descriptionCol.setCellValueFactory(new PropertyValueFactory<>("Description"));
			aenumberCol.setCellValueFactory(new PropertyValueFactory<>("AENumber"));
			localCol.setCellValueFactory(new PropertyValueFactory<Worklist, String>("local"));

			FxTools.AbstractConvertCellFactory<Worklist, LocalDate> ld = new FxTools.AbstractConvertCellFactory<Worklist, LocalDate>() {

				@Override
				public String toString(LocalDate t) {
					// Dates are shown in the SHORT localized style, so the order and separators
					// follow the default locale.
					return t.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT));
				}
			};

			dobCol.setCellFactory(ld);

			VBox.setVgrow(m_WorklistTableView, Priority.ALWAYS);

			VBox wl = new VBox(28, columns, m_WorklistTableView);
			return wl;
		}


		/**
		 * Runs one worklist C-FIND built from the form values. Integer dates of 1000 or less count
		 * as not given, and empty or null text fields are passed through as they are.
		 */
		protected void onMakeWorklistQuery(String firstName, String lastName, String pid, int dob, String scheduled,
			String accession, String modality, int startDateFrom, int startDateTo, String callingAeTitle) {

			// Permission 150 is checked before anything else. Without it, no activity or log entry
			// is created.
			if (m_App.getPermissionService().checkPermission(150) == false) {
				Alert alert = new Alert(Alert.AlertType.ERROR, ResImg.M_NO_APPROVAL);
				alert.showAndWait();
				return;
			}

			DcmWorklistScu worklistScu = new DcmWorklistScu();
			IRomexisProxy proxy = null;
			IRomexisProxy loggingProxy = null;
			// Log messages go to the DICOM proxy when there is one, and otherwise to the imaging
			// proxy.
			if (m_App.getDicomProxy() != null)
				loggingProxy = m_App.getDicomProxy();
			else
				loggingProxy = m_App.getImagingProxy();

			// Without a configured worklist AE, nothing is sent. The problem is logged at level 4
			// and shown as an error dialog.
			if (m_CDicomAe == null) {
				RxDBLogWriter.writeLogMsg(loggingProxy, ResImg.MSG_WORKLIST_NOT_CONFIGURED, 4, null, null);
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(m_App.getMainFrame(),
					ResImg.MSG_WORKLIST_NOT_CONFIGURED, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE));
				return;
			}

			solmetra.typesg.Person person = new solmetra.typesg.Person();
			// use wildcards for the names unless both are empty
			if (firstName == null || firstName.length() != 0 || lastName == null || lastName.length() != 0) {
				// Both names are left unset only when both are non-null and empty. A null name
				// enters this block and becomes the wildcard "*", the same as an empty one does
				// when the other name has text.
				if (firstName != null && firstName.length() > 0)
					person.setFirstName(firstName);
				else
					person.setFirstName("*");

				if (lastName != null && lastName.length() > 0)
					person.setLastName(lastName);
				else
					person.setLastName("*");
			}

			// A value of 1000 or less, including 0 from an empty picker, leaves the birth date out
			// of the query.
			if (dob > 1000)
				person.setDateOfBirth(dob);

			// Global setting 52 decides which identifier receives the person ID: 0 for the
			// external ID, 1 for the other ID. Any other value drops the typed ID from the query.
			int pidUsage = RxSettings.getGN(52, 0);
			if (pid != null && pid.length() > 0) {
				if (pidUsage == 0) {
					person.setExternalID(pid);
				}else if (pidUsage == 1) {
					person.setOtherID(pid);
				}
			}

			CPatient cpatient = new CPatient(person, null);

			CWorklistEntry worklistEntry = new CWorklistEntry();
			worklistEntry.setCPatient(cpatient);
			worklistEntry.setScheduledStationAeTitle(scheduled);
			worklistEntry.setAccessionNumber(accession);

			if(modality!=null){
				worklistEntry.setModality((String) modality);
			}


			// Only the upper start date goes into the entry. The lower bound, startDateFrom, is
			// passed separately to the query call.
			if (startDateTo > 1000)
				worklistEntry.setStartDate(startDateTo);

			CDicomActivity activity = null;

			try {
				LinkedList<CWorklistEntry> worklist = null;
				IDicomResponseLogger logger = null;

				activity = DcmImage.createDicomActivity("C-FIND", callingAeTitle, m_CDicomAe, "127.0.0.1", 0,
					1, null, null, 1);
				// The activity is stored before the query is sent, so a failure in the query can
				// still be recorded against it.
				activity = DcmImage.insertDicomActivity(activity, loggingProxy);

				RxDBLogWriter.writeLogMsg(loggingProxy,
					"Sending worklist call (C-FIND) to " + m_CDicomAe.getAe().getAeTitle() + ".",
					2, activity, null);


				// The query runs through the DICOM proxy only when that proxy exists and AE
				// attribute 300 is positive. Otherwise this client sends the query itself, using
				// the calling AE title from the form.
				if (m_App.getDicomProxy() != null && m_CDicomAe != null && m_CDicomAe.getIntAttrib(300) > 0) {
					worklist = m_App.getDicomProxy().doWorklistQuery(m_CDicomAe, startDateFrom, worklistEntry, logger);
				}else if (m_CDicomAe != null) {
					worklist = worklistScu.makeWorklistQuery(m_CDicomAe, callingAeTitle, startDateFrom, worklistEntry);
				}

				// A null or empty result clears the table and shows an information dialog rather
				// than an error.
				if (worklist == null || worklist.isEmpty()) {
					SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(m_App.getMainFrame(),
						ResImg.MSG_WORKLIST_QUERY_NO_RESULTS, ResImg.ERR_WORKLIST_QUERY_NO_RESULTS,
						JOptionPane.INFORMATION_MESSAGE));
					m_WorklistTableView.setItems(null);
				}else{
					setWorklistEntries(worklist, false); // entries from the query are not local
				}

				// Success closes the activity with status 8. The catch block below uses 9. The
				// DICOM proxy is preferred and the imaging proxy is the fallback.
				if (activity != null) {
					proxy = null;
					if (m_App.getDicomProxy() != null)
						proxy = m_App.getDicomProxy();
					else if (m_App.getImagingProxy() != null)
						proxy = m_App.getImagingProxy();
					if (proxy != null)
						DcmImage.updateActivityFinished(8, activity, proxy);
				}
			}catch (Throwable e) {
				RxLogWriter.LOG.catching(e);
				if (activity != null) {
					proxy = null;
					if (m_App.getDicomProxy() != null)
						proxy = m_App.getDicomProxy();
					else if (m_App.getImagingProxy() != null)
						proxy = m_App.getImagingProxy();
					if (proxy != null) {

						RxDBLogWriter.writeLogMsg(proxy, ResResource.E_WORKLIST_QUERY + ": " + e.toString(),
							4, activity, null);

						DcmImage.updateActivityFinished(9, activity, proxy);
					}
				}
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(m_App.getMainFrame(), e.getMessage(), ResResource.E_WORKLIST_QUERY, JOptionPane.ERROR_MESSAGE));

			}
		}

	}
