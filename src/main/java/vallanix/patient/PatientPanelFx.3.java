package vallanix.patient;
import java.lang.reflect.InvocationTargetException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Hashtable;
import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Popup;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import belsatec.imodule.IPatientPanelFx;
import belsatec.imodule.IRxApplication;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.FxTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.UITools;
import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import cyrerex.FxProgressMonitor;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;
import ralradex.types.RxSettings;
import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;

/**
 * Patient list panel: a table of patients and a patient selection that runs off the UI threads,
 * calling the application on the Swing thread and touching the table and popup on the FX thread.
 */
public class PatientPanelFx implements IPatientPanelFx
{
	/**
	 * Mutable holder so the Swing lambda in selectPatient can report a cancel back to the worker
	 * thread; a plain local would have to be effectively final.
	 */
	private class BooleanWrapper
	{
		boolean value = false;
	}

	IRxApplication					m_App;
	ArrayList<CPatient>				m_PatientList;
	TableView<Person>				m_PatientTableView;
	VBox							module_content;
	
	Popup   preview_popup;
	
	/**
	 * Set while a selection is in progress; a second selectPatient call in that time is dropped,
	 * not queued.
	 */
	private volatile boolean 		m_PatientSelection = false;

	Hashtable<Integer, CDecodedImage> m_CDImages;
	
	ArrayList<CStudy>				cstudies = null;

	volatile boolean 				m_ImagesLoading = false;
	
	public static FxProgressMonitor	m_ProgressMonitor;
	
	TableView<Person> createPatientTable()
	{
		TableView<Person> patientTableView = new TableView<>();
		UsageTrackingTools.setOnlyIdForRobot(patientTableView, "patientTableView");
		patientTableView.setStyle(".table-row-cell { -fx-background-insets: 10;}");
		
		TableColumn<Person, ImageView> photoCol = new TableColumn<>(ResResource.L_PHOTO);
		UsageTrackingTools.setOnlyIdForRobot(photoCol, "ResResource.L_PHOTO");
		TableColumn firstNameCol = new TableColumn<>(ResourceLabels.L_FirstName);
		UsageTrackingTools.setOnlyIdForRobot(firstNameCol, "ResourceLabels.L_FirstName");
		TableColumn lastNameCol = new TableColumn<>(ResourceLabels.L_LastName);
		UsageTrackingTools.setOnlyIdForRobot(lastNameCol, "ResourceLabels.L_LastName");
		TableColumn<Person, String[]> personIdCol = new TableColumn<>(ResResource.L_PERSON_ID);
		UsageTrackingTools.setOnlyIdForRobot(personIdCol, "ResResource.L_PERSON_ID");
		TableColumn ageCol = new TableColumn<>(ResResource.L_AGE);
		UsageTrackingTools.setOnlyIdForRobot(ageCol, "ResResource.L_AGE");
		TableColumn genderCol = new TableColumn<>(ResourceLabels.L_Gender);
		UsageTrackingTools.setOnlyIdForRobot(genderCol, "ResourceLabels.L_Gender");
		TableColumn commentsCol = new TableColumn<>(ResResource.L_REG_COMMENTS);
		UsageTrackingTools.setOnlyIdForRobot(commentsCol, "ResResource.L_REG_COMMENTS");
		TableColumn m_PatientDateCol = new TableColumn<>(ResResource.L_DATE);
		UsageTrackingTools.setOnlyIdForRobot(m_PatientDateCol, "ResResource.L_DATE");
		
		photoCol.setSortable(false);
		
		// Read once when the table is built, so a changed setting applies only to a newly created
		// table.
		int pidSorting = RxSettings.getGN(55, 0);
		//0 compares the PIDs as integers
		//1 compares the shown ids lexically
		//2 compares the shown ids as integers
		//3 compares the shown ids with their prefix

		personIdCol.setComparator((sv1, sv2) -> 
		{
			// Any setting value other than 0 to 3 leaves every pair equal, keeping the current row
			// order.
			int result = 0;
			String v1 = sv1[0]; //shown id
			String v2 = sv2[0]; //shown id

			String p1 = sv1[1]; //PID
			String p2 = sv2[1]; //PID
		
			if (pidSorting == 0)
			{
				result = StrTools.safeCompareAsIntegers(p1, p2);
			}
			else if (pidSorting == 1)
			{
				result = StrTools.safeCompare(v1, v2);
			}
			else if (pidSorting == 2)
			{
				result = StrTools.safeCompareAsIntegers(v1, v2);
			}
			else if (pidSorting == 3)
			{
				result = TableModelPatient.comparePidWithPrefix(v1, v2);
			}
			
			return result;
		});
		
		//column header alignment and the like
		Label columnTitle = new Label(" ");
	    columnTitle.setPrefHeight(32.0d);
	    columnTitle.setWrapText(true);
	    columnTitle.setTextAlignment(TextAlignment.CENTER);
	    columnTitle.setAlignment(Pos.CENTER);
		photoCol.setGraphic(columnTitle);
	    photoCol.setStyle( "-fx-alignment: CENTER; -fx-border-width: 0 0 1 0;-fx-font-size: 10pt;");
	    firstNameCol.setStyle( "-fx-alignment: CENTER-LEFT; -fx-border-width: 0 0 1 0;-fx-font-size: 10pt;");
	    lastNameCol.setStyle( "-fx-alignment: CENTER-LEFT; -fx-border-width: 0 0 1 0;-fx-font-size: 10pt;");
	    personIdCol.setStyle( "-fx-alignment: CENTER-LEFT; -fx-border-width: 0 0 1 0;-fx-font-size: 10pt;");
	    ageCol.setStyle("-fx-alignment: CENTER-LEFT; -fx-border-width: 0 0 1 0;-fx-font-family: \"Roboto Regular\";-fx-font-size: 10pt;");
	    genderCol.setStyle("-fx-alignment: CENTER-LEFT; -fx-border-width: 0 0 1 0;-fx-font-family: \"Roboto Regular\";-fx-font-size: 10pt;");
	    commentsCol.setStyle("-fx-alignment: CENTER-LEFT; -fx-border-width: 0 0 1 0;-fx-font-family: \"Roboto Regular\";-fx-font-size: 10pt;");
	    m_PatientDateCol.setStyle("-fx-alignment: CENTER-LEFT; -fx-border-width: 0 0 1 0;-fx-font-family: \"Roboto Regular\";-fx-font-size: 10pt;");

		patientTableView.getColumns().addAll(
					new TableColumn[]
					{
						photoCol,
						lastNameCol,
						firstNameCol,
						personIdCol,
						ageCol,
						genderCol,
						commentsCol,
						m_PatientDateCol
					});
		
		patientTableView.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
		patientTableView.setTableMenuButtonVisible(true);
		
		// Fractions add up to 0.99 of the table width; at 1000 px the comments column gets 420 px
		// and the photo column 70 px.
		photoCol.prefWidthProperty().bind(patientTableView.widthProperty().multiply(0.07d));
		lastNameCol.prefWidthProperty().bind(patientTableView.widthProperty().multiply(0.1d));
		firstNameCol.prefWidthProperty().bind(patientTableView.widthProperty().multiply(0.1d));
		personIdCol.prefWidthProperty().bind(patientTableView.widthProperty().multiply(0.1d));
		ageCol.prefWidthProperty().bind(patientTableView.widthProperty().multiply(0.05d));
		genderCol.prefWidthProperty().bind(patientTableView.widthProperty().multiply(0.05d));
		commentsCol.prefWidthProperty().bind(patientTableView.widthProperty().multiply(0.42d));
		m_PatientDateCol.prefWidthProperty().bind(patientTableView.widthProperty().multiply(0.10d));

		photoCol.setCellValueFactory(new PropertyValueFactory<>("image"));
		firstNameCol.setCellValueFactory(new PropertyValueFactory<>("firstName"));
		lastNameCol.setCellValueFactory(new PropertyValueFactory<>("lastName"));
		// The personId value is a String[] of {shown id, PID}, which both the comparator and the
		// cell factory rely on.
		personIdCol.setCellValueFactory(new PropertyValueFactory<>("personId"));
		ageCol.setCellValueFactory(new PropertyValueFactory<>("age"));
		genderCol.setCellValueFactory(new PropertyValueFactory<>("gender"));
		commentsCol.setCellValueFactory(new PropertyValueFactory<>("comments"));
		m_PatientDateCol.setCellValueFactory(new PropertyValueFactory<>("date"));


		//only the shown id is displayed
		personIdCol.setCellFactory((FxTools.AbstractConvertCellFactory<Object, String[]>) value -> value[0]);

		//for the date column, always be in SHORT format
		m_PatientDateCol.setCellFactory((FxTools.AbstractConvertCellFactory<Object, LocalDateTime>) value -> value.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)));

		VBox.setVgrow(patientTableView, Priority.ALWAYS);

		new SimpleObjectProperty<Person>();
		
		patientTableView.setRowFactory(tableView -> _lambda$createPatientTable$46(patientTableView, tableView));
		
		return patientTableView;
	}

	@Override
	public boolean canClose() 
	{
		// Closing is refused while images are still loading.
		if (m_ImagesLoading)
		{
			return false;
		}
		else
		{
			if (preview_popup != null && preview_popup.isShowing())
			{
				// The popup belongs to the FX thread, so it is hidden there later instead of from
				// the caller's thread.
				Platform.runLater(() -> {
					preview_popup.getScene().setCursor(Cursor.DEFAULT);
					preview_popup.hide();
				});
			}
			
			return true;
		}
	}

	//selects the patient on a worker thread; if i != null the image is opened afterwards
	@Override
	public void selectPatient(final CPatient p, final ImageInfo i, final boolean changeModule, final Runnable andThen) 
	{
		if (m_PatientSelection)
		{
			RxLogWriter.LOG.debug("PatientPanelFx:selectPatient:patient selection already ongoing, do nothing...");
			return;
		}

		// Cleared on the cancel path and after the active patient is set on the Swing thread.
		m_PatientSelection = true;
		
		Scene scene = module_content.getScene();
		
		// With no scene yet the monitor has no owner window; zero delays make it appear at once
		// with a 0 to 100 range.
		m_ProgressMonitor = new FxProgressMonitor(scene == null ? null : scene.getWindow(), ResResource.L_SELECT_PATIENT, ResImg.L_LOADING_IMAGES+"...", 0, 1);
		m_ProgressMonitor.setMillisToDecideToPopup(0);
		m_ProgressMonitor.setMillisToPopup(0);
		m_ProgressMonitor.setProgress(0);
		m_ProgressMonitor.setMaximum(100);
		
		new Thread(new Runnable() 
		{
		    @Override
		    public void run() 
		    {
				if (preview_popup != null && preview_popup.isShowing())
				{
					Platform.runLater(() -> {
						preview_popup.getScene().setCursor(Cursor.WAIT);
						m_ProgressMonitor.setAlwaysOnTop(true);
					});
				}

				
			    BooleanWrapper userCancelled = new BooleanWrapper();
			    
				// An access reason is only chosen when the patient actually changes.
				if (m_App.getCurrentPatient() != p)
				{
					if (RxSettings.getGN(53, 0) == 1)
					{
						//a record updated on another day than today defaults to reason 5, otherwise to reason 1
						int initialAccessReason = p.getAccessReason() > 0 ? p.getAccessReason() :
							((p.getPerson().getUpdatedDate() == 0x00) || (p.getPerson().getUpdatedDate() == RxTimeTools.getRxDateTime().m_Date)) ? 
									1 : 5;

						try
						{
							// Blocks this worker until the modal dialog closes; a return value of
							// 0 means the reason was accepted. If the call throws, selection goes
							// on as if not cancelled.
							SwingUtilities.invokeAndWait(() -> 
							{
								AccessReasonDlg reasonDlg = new AccessReasonDlg(m_App.getMainFrame(), null, initialAccessReason);
								reasonDlg.setVisible(true);
								
								if (reasonDlg.getReturnValue() == 0)
								{
									p.setAccessReason(reasonDlg.getReason());
								}
								else //we canceled
								{
									userCancelled.value = true;
								}
							});
						}
						catch (InvocationTargetException | InterruptedException e)
						{
						}
						
					}
					else
					{
						// An existing positive reason is kept; otherwise an update date of 0 or
						// today gives reason 1 and any other date gives reason 5.
						if (p.getAccessReason() <= 0)
						{
							if ((p.getPerson().getUpdatedDate() == 0x00) || (p.getPerson().getUpdatedDate() == RxTimeTools.getRxDateTime().m_Date))
							{
								p.setAccessReason(1);
							}
							else
							{
								p.setAccessReason(5);
							}
						}
					}
				}
				
				
				if (userCancelled.value)
				{
					//we canceled
					Platform.runLater(() -> m_ProgressMonitor.close());
					
					if (preview_popup != null && preview_popup.isShowing())
					{
						Platform.runLater(() -> {
							preview_popup.getScene().setCursor(Cursor.DEFAULT);
							preview_popup.hide();
						});
					}
					
					m_PatientSelection = false;

					return;
				}

				//we want to wait loading of images before going further
				while (m_ImagesLoading)
				{
					try
					{
						Thread.sleep(50);
					}
					catch (Exception e)
					{
					}
				}
				
				Platform.runLater(() -> m_ProgressMonitor.close());

				if (preview_popup != null && preview_popup.isShowing())
				{
					Platform.runLater(() ->
					{
						preview_popup.getScene().setCursor(Cursor.DEFAULT);
						preview_popup.hide();
					});
				}

				SwingUtilities.invokeLater(() ->
				{
					m_App.setActivePatient(p);
					m_PatientSelection = false;

					//refresh the patient table
					p.setAccessDate(RxTimeTools.getDateInt());
					p.setAccessTime(RxTimeTools.getTimeInt());
					Platform.runLater(() -> setPatientTableData(m_PatientTableView, m_PatientList));
					
					if (i != null)
					{
						boolean result = false;
						// A negative image id stands for a study: id -12 looks up study 12. If no
						// study matches, openImage gets null.
						if (i.getImageID() < 0)
						{
							CStudy cstudy = null;
							for (CStudy st : cstudies)
							{
								if (st.getStudyID() == -i.getImageID())
								{
									cstudy = st;
									break;
								}
							}
							
							result = m_App.openImage(cstudy);
							UsageTrackingTools.imageOpened(14, "PatientPanel_ImagePreview");
						}
						else if (m_CDImages.get(i.getImageID()) == null)
						{
							result = m_App.openImage(i);
						}
						else
						{
							CDecodedImage cdi = m_CDImages.get(i.getImageID());
							
							final boolean smileEnabled = m_App.isFeatureLicensed(152) ||
									m_App.isFeatureLicensed(153);
							
							//smile design photos are opened in the SmileDesign module
							if (smileEnabled && (UITools.isSmileDesignStandalone() == false)  && cdi.getCImage().isSmileDesignSmilePhotoImage() ||
								cdi.getCImage().isSmileDesignIntraPhotoImage())
							{
								Object[] params = new Object[]{cdi, "SmileDesign"};
								
								result = m_App.openImage(params);
								UsageTrackingTools.imageOpened(cdi.getImageType(), "PatientPanel_ImagePreview");
							}
							else
							{
								result = m_App.openImage(cdi);
								UsageTrackingTools.imageOpened(cdi.getImageType(), "PatientPanel_ImagePreview");
							}
						}
						
						// With an image given, andThen runs only after a successful open; a
						// failure shows the error dialog instead.
						if (!result)
						{	
							 JOptionPane.showMessageDialog(m_App.getMainFrame(), ResApp.E_MSG_ERROR_OPENING_IMAGE, ResApp.T_MSG_ERROR_OPENING_IMAGE, JOptionPane.ERROR_MESSAGE); 
						}
						else if (andThen != null)
						{
							Platform.runLater(andThen);
						}
					}
					else if (changeModule && (andThen == null))
					{
						m_App.setSelectedModule("Files", true);
					}
					else if (andThen != null)
					{
						Platform.runLater(andThen);
					}
				});
		    } 
		}).start();

	}

}
