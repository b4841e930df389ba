package vallanix.patient;
import java.util.ArrayList;
import java.util.Iterator;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.util.Duration;
import javax.swing.SwingUtilities;

import belsatec.imodule.IPatientPanelFx;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.RxCommandExecutor;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.FxTools;
import belsatec.tools.UsageTrackingTools;
import vallanix.res.ResResource;

import cyrerex.FxProgressMonitor;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import solmetra.iclient.IFiles;
import solmetra.types.CPatient;
import solmetra.types.CUser;

public class PatientPanelFx 
    implements
        IPatientPanelFx
{	
	Popup preview_popup;
	ProgressBar preview_progress;
	double thumb_progress = 0.0;
	TextField filterField;
	IRxApplication m_App;
	private CUser m_CUser;
	CloudManagementTabPanel m_CloudManagement;
	Popup m_AddPatientPopup;
	/**
	 * Volatile because these flags and the loader thread are read and written across the FX
	 * thread, the Swing thread and the loader.
	 */
	private volatile boolean m_PatientSelection = false;
	volatile boolean m_ImagesLoading = false;
	volatile Thread image_loader;
	public static FxProgressMonitor m_ProgressMonitor;
	private boolean m_cancelImageLoadingRequested = false;
	
	private void onPatientRowClicked(TableRow row, TableView patientTableView, MouseEvent me)
	{
		// A double click with the primary button opens the patient, while a single primary click
		// toggles the preview. Other buttons are ignored.
		if ( me.getClickCount() >= 2 && me.getButton() == MouseButton.PRIMARY )
		{
			// double click opens the patient
			if ( row.getItem() != null )
			{
				selectPatient(((Person) row.getItem()).m_CPatient, null, true, null);
			}
		}
		else if ( me.getClickCount() == 1 && me.getButton() == MouseButton.PRIMARY )
		{
			// single click toggles the image preview popup of the row's patient
			if ( m_PatientSelection )
			{
				RxLogWriter.LOG.debug("PatientPanelFx:createPatientTabel:image preview popup open mouse click, patient selection already ongoing, do nothing...");
				return;
			}
			if ( preview_popup != null && preview_popup.isShowing() )
			{
				// The popup records which row it belongs to. Clicking that same row again closes
				// it instead of rebuilding it.
				Person popped = (Person) preview_popup.getProperties().get("RxPerson");
				if ( popped != null && popped.equals(row.getItem()) )
				{
					RxLogWriter.LOG.debug("popup for this already shown");
					preview_popup.hide();
					return;
				}
			}
			Bounds local = row.getBoundsInLocal();
			Bounds bounds = row.localToScene(local);
			Point2D loca = row.localToScreen(local.getMinX(), local.getMinY());
			if ( preview_popup != null )
			{
				preview_popup.hide();
			}
			if ( row.getItem() == null )
			{
				return;
			}
			Label pre_label = new Label(((Person) row.getItem()).m_DisplayName + " - " + ResImg.L_PREVIEW);
			pre_label.setStyle("-fx-font-size: 20px; -fx-font-weight:bold; -fx-font-family:\"Roboto Medium\"; -fx-text-fill: dark-54;");
			Node[] closers = FxTools.createActionButton(ResResource.L_SELECT_PATIENT);
			UsageTrackingTools.register((Button) closers[1], "ResResource.L_SELECT_PATIENT");
			((Button) closers[1]).setOnAction(ae -> onPreviewSelectPatientClicked(row, ae));
			Label load_label = new Label(ResImg.L_IMPORT_LOADING_PREVIEW);
			load_label.setAlignment(Pos.CENTER);
			VBox images = new VBox(load_label);
			images.setStyle("-fx-background-color:transparent;");
			VBox.setVgrow(images, Priority.ALWAYS);
			((StackPane) closers[0]).setAlignment(Pos.BOTTOM_RIGHT);
			double pop_height = 644;
			double pop_width = 688;
			Button close = FxTools.createImageButton("i_image_close_primary.png", "i_image_close_selected.png");
			close.setOnAction(ae -> onPreviewCloseClicked(ae));
			pre_label.setAlignment(Pos.CENTER_LEFT);
			close.setAlignment(Pos.TOP_RIGHT);
			preview_progress = new ProgressBar();
			preview_progress.setProgress(0);
			preview_progress.setPadding(new Insets(12, 0, 0, 0));
			preview_progress.setMinWidth(300);
			thumb_progress = 0;
			HBox title = new HBox(0, pre_label, FxTools.addHSpring(), preview_progress, FxTools.addHSpring(), close);
			VBox content = new VBox(16, title, images, closers[0]);
			// popup grows from a quarter of its final size
			content.setPrefSize(pop_width / 4, pop_height / 4);
			preview_popup = new Popup();
			preview_popup.setX(bounds.getMinX() + bounds.getWidth() / 3 * 2);
			double ypos = bounds.getMinY() - 125;
			if ( ypos < 0 )
			{
				ypos = 0;
			}
			preview_popup.setY(ypos);
			preview_popup.setX(loca.getX() + bounds.getWidth() / 4 * 2);
			preview_popup.setY(loca.getY() - 125);
			// The popup starts a quarter size at an offset of 3/8 of the final size from its final
			// corner, so it seems to grow out of its own center. With 688 x 644 it starts 258 px
			// right and 241.5 px below the corner, at 172 x 161.
			double popupCenterXini = preview_popup.getX() + pop_width / 2 - pop_width / 8;
			double popupCenterYini = preview_popup.getY() + pop_height / 2 - pop_height / 8;
			double popupCenterX = preview_popup.getX();
			double popupCenterY = preview_popup.getY();
			preview_popup.getContent().add(content);
			content.setStyle("-fx-padding:24;-fx-background-color:white;-fx-background-radius:4;-fx-border-color:cta-blue;-fx-border-radius:4;-fx-effect: dropshadow(two-pass-box, rgba(57, 93, 157, 0.19), 21, 0.0, 7, 6);");
			preview_popup.show(patientTableView, loca.getX() + bounds.getWidth() / 4 * 2, loca.getY() - 125);
			preview_popup.getProperties().put("RxPerson", row.getItem());
			// Shown fully transparent and faded in by the timeline below, so the quarter-size
			// first frame is not visible.
			preview_popup.setOpacity(0);
			// Cleared before a new load starts so that progress from an earlier load is not shown
			// for this patient.
			m_ProgressMonitor = null;
			startImageLoading(images, ((Person) row.getItem()).m_CPatient);
			// A Popup's x and y cannot be bound or used as animation targets directly. These proxy
			// properties are animated instead, and their listeners copy each value into setX/setY.
			DoubleProperty hProperty = new SimpleDoubleProperty(popupCenterYini);
			hProperty.addListener((ob, n, n1) -> onPreviewYChanged(ob, n, n1));
			DoubleProperty wProperty = new SimpleDoubleProperty(popupCenterXini);
			wProperty.addListener((ob, n, n1) -> onPreviewXChanged(ob, n, n1));
			Timeline timeline = new Timeline();
			KeyFrame key = new KeyFrame(Duration.millis(100),
				new KeyValue(preview_popup.opacityProperty(), 1.0, Interpolator.EASE_BOTH),
				new KeyValue(hProperty, popupCenterY, Interpolator.EASE_BOTH),
				new KeyValue(wProperty, popupCenterX, Interpolator.EASE_BOTH),
				new KeyValue(content.prefHeightProperty(), pop_height, Interpolator.EASE_BOTH),
				new KeyValue(content.prefWidthProperty(), pop_width, Interpolator.EASE_BOTH)
			);
			timeline.getKeyFrames().add(key);
			timeline.setOnFinished(ae -> onPreviewAnimationFinished(ae));
			timeline.play();
		}
	}
	
	private void onPreviewAnimationFinished(ActionEvent ae)
	{
		// Deferred so that the scene has taken the final preferred size from the last key frame
		// before the window is fitted to it.
		Platform.runLater(() -> preview_popup.sizeToScene());
	}
	
	private void onPreviewXChanged(ObservableValue ob, Number n, Number n1)
	{
		preview_popup.setX(n1.doubleValue());
	}
	
	private void onPreviewYChanged(ObservableValue ob, Number n, Number n1)
	{
		preview_popup.setY(n1.doubleValue());
	}
	
	private void onPreviewCloseClicked(ActionEvent ae)
	{
		if ( preview_popup != null )
		{
			preview_popup.hide();
		}
		// While a patient selection is running, the loader is left alone and the loading flag is
		// kept, because the selection still depends on them.
		if ( m_PatientSelection )
		{
			return;
		}
		if ( image_loader != null && image_loader.isAlive() )
		{
			try
			{
				RxLogWriter.LOG.debug("PatientPanelFx:createPatientTable:preview close:stopping image loader thread...");
				// Cancellation is cooperative. The loader is expected to poll this flag, and the
				// thread is not interrupted.
				m_cancelImageLoadingRequested = true;
			}
			catch ( Throwable e ) {}
		}
		m_ImagesLoading = false;
	}
	
	private void onPreviewSelectPatientClicked(TableRow row, ActionEvent ae)
	{
		selectPatient(((Person) row.getItem()).m_CPatient, null, true, null);
	}
	
	private void onModelsCaptureClicked(TableRow row, String[] labels, ActionEvent e)
	{
		Label load_label = new Label(ResImg.L_IMPORT_LOADING_PREVIEW);
		VBox images = new VBox(load_label);
		startImageLoading(images, ((Person) row.getItem()).m_CPatient);
		selectPatient(((Person) row.getItem()).m_CPatient, null, false,
				() -> FilesPanelFx.modelsCapture(m_App, labels[3]));
	}
	
	private void onCadcamCaptureClicked(TableRow row, String[] labels, ActionEvent e)
	{
		Label load_label = new Label(ResImg.L_IMPORT_LOADING_PREVIEW);
		VBox images = new VBox(load_label);
		startImageLoading(images, ((Person) row.getItem()).m_CPatient);
		selectPatient(((Person) row.getItem()).m_CPatient, null, false,
				() -> FilesPanelFx.cadcamCapture(m_App, labels[3]));
	}
	
	private void onCommandButtonClicked(TableRow row, FilesPanelFx.ButtonIngredients bi, ActionEvent e)
	{
		Label load_label = new Label(ResImg.L_IMPORT_LOADING_PREVIEW);
		VBox images = new VBox(load_label);
		startImageLoading(images, ((Person) row.getItem()).m_CPatient);
		selectPatient(((Person) row.getItem()).m_CPatient, null, false,
				() -> RxCommandExecutor.execute(bi.getCommands()));
	}
	
	private void onTwoDeeCaptureClicked(TableRow row, String[] labels, ActionEvent e)
	{
		Label load_label = new Label(ResImg.L_IMPORT_LOADING_PREVIEW);
		VBox images = new VBox(load_label);
		startImageLoading(images, ((Person) row.getItem()).m_CPatient);
		selectPatient(((Person) row.getItem()).m_CPatient, null, false,
				() -> FilesPanelFx.twoDeeAction(m_App, labels[3], true));
	}
	
	private void onAssignPatientClicked(TableRow row, ActionEvent e)
	{
		if ( m_CUser != null && m_CUser.hasPermission(50) )
		{
			CPatient cpatient = ((Person) row.getItem()).m_CPatient;
			// The patient is read on the FX thread. The Swing dialog then runs on the Swing event
			// thread, like the other Swing calls here.
			SwingUtilities.invokeLater(() -> PatientSelectionPanel.onAssignPatient(m_App.getMainFrame(),
					m_App.getResourceProxy(), cpatient, m_App.getCurrentUser(), m_App.getUserList(true)));
			return;
		}
		Alert alert = new Alert(Alert.AlertType.ERROR, ResApp.MSG_CANT_PERFORM_ACTION_DUE_TO_GROUP_RESTRICTION);
		alert.showAndWait();
	}
	
	private void onOpenPatientClicked(TableRow row, ActionEvent e)
	{
		Label load_label = new Label(ResImg.L_IMPORT_LOADING_PREVIEW);
		VBox images = new VBox(load_label);
		startImageLoading(images, ((Person) row.getItem()).m_CPatient);
		selectPatient(((Person) row.getItem()).m_CPatient, null, true, null);
	}
	
	private void onInactivatePatientClicked(TableRow row, ActionEvent e)
	{
		if ( m_CUser != null && m_CUser.hasPermission(58) )
		{
			if ( preview_popup != null && preview_popup.isShowing() )
			{
				preview_popup.hide();
			}
			SwingUtilities.invokeLater(() -> {
				// The patient being inactivated is closed first when it is the open patient. The
				// check uses reference identity, not equals.
				if ( m_App.getCurrentPatient() != null
						&& m_App.getCurrentPatient() == ((Person) row.getItem()).m_CPatient )
				{
					m_App.closePatient();
				}
				PatientSelectionPanel.onInactivate(m_App, ((Person) row.getItem()).m_CPatient, false);
				// The list is reloaded after inactivation so the row reflects the new state.
				refreshPatientList();
			});
			return;
		}
		Alert alert = new Alert(Alert.AlertType.ERROR, ResApp.MSG_CANT_PERFORM_ACTION_DUE_TO_GROUP_RESTRICTION);
		alert.showAndWait();
	}
	
	private void onSearchIconAction(ActionEvent ae)
	{
		search(filterField.getText());
	}
	
	private void onSearchButtonAction(ActionEvent ae)
	{
		search(filterField.getText());
	}
	
	private void onSearchFieldAction(ActionEvent ae)
	{
		search(filterField.getText());
	}
	
	private void onRefreshAction(ActionEvent ae)
	{
		refreshPatientList();
	}
	
	private void onAddPatientClicked(VBox module_content, ActionEvent ae)
	{
		// Only one add-patient popup can be open. Clicking again while it shows does nothing, and
		// a hidden one is replaced by a new popup.
		if ( this.m_AddPatientPopup == null || this.m_AddPatientPopup.isShowing() == false )
		{
			this.m_AddPatientPopup = new Popup();
			this.m_AddPatientPopup.getContent().add( new PersonInfoFx(this.m_AddPatientPopup, this.m_App, null) );
			this.m_AddPatientPopup.setWidth(960);
			this.m_AddPatientPopup.setHeight(800);
			Bounds bounds = module_content.getBoundsInLocal();
			Bounds screenBounds = module_content.localToScreen(bounds);
			this.m_AddPatientPopup.show(module_content, screenBounds.getMinX() + 300, screenBounds.getMinY() + 100); 
			
		}
	}
	
	private void onClearImageSearch(TableView imagePatientTableView, ActionEvent ae)
	{
		// Loading an empty list clears the image search table.
		ArrayList<CPatient> persus = new ArrayList<CPatient>();
		setPatientTableData(imagePatientTableView, persus );
		
	}
	
	private void onImageSearchClicked(DatePicker fromd, DatePicker tod, ToggleGroup tg, TextField comments, TableView imagePatientTableView, ActionEvent ae)
	{
		if ( this.m_CUser != null && this.m_CUser.hasPermission(151) )
		{
			// The search panel is built and run on the Swing thread. Its results go back to the FX
			// thread for the table through Platform.runLater.
			SwingUtilities.invokeLater(() -> {
				IFiles fileService = (IFiles) m_App.getServiceProvider(IFiles.class);
				FindByImagePanel m_FindByImagePanel = new FindByImagePanel(m_App, m_App.getResourceProxy(), m_App.getImagingProxy(), fileService);
				m_FindByImagePanel.setUser(m_App.getCurrentUser());
				
				if(fromd.getValue() != null)
					m_FindByImagePanel.m_DateFromCombo.setDate(RxTimeTools.convertLocalDate(fromd.getValue()));
				if(tod.getValue() != null)
					m_FindByImagePanel.m_DateToCombo.setDate(RxTimeTools.convertLocalDate(tod.getValue()));
				
				RadioButton rb = (RadioButton) tg.getSelectedToggle();
				if(rb != null)
					m_FindByImagePanel.m_ImageType = (Integer) rb.getUserData();
				
				m_FindByImagePanel.m_CommentsField.setText(comments.getText());
				
				m_FindByImagePanel.onFindPatients();
				
				ArrayList<CPatient> persus = new ArrayList<CPatient>();
				ArrayList<Integer> dates = new ArrayList<Integer>();	
				
				// A null result list leaves the table empty rather than failing.
				if(m_FindByImagePanel.m_PatientList != null)
				{
					for(CPatient pat : m_FindByImagePanel.m_PatientList)
					{
						persus.add(pat);
						dates.add(pat.getAttribInt(200, 0));
						pat.setAccessReason(0);					
					}
				}
				
				Platform.runLater(() -> setPatientTableData(imagePatientTableView, persus ) );

				
			});
			
			
			
		}
		else
		{
			Alert alert = new Alert(Alert.AlertType.ERROR, ResApp.MSG_CANT_PERFORM_ACTION_DUE_TO_GROUP_RESTRICTION);
			alert.showAndWait();
		}
	}
	
	/**
	 * Lays out one maximized card on top and the others in a row of 64 px high slots along the
	 * bottom, animating each over 150 ms. Sizes that are zero, negative or 9999 and above are
	 * ignored, so the cards are not moved to a layout that is not yet real.
	 */
	private static void onCardLayoutChanged(Pane absolute, boolean labapp, ArrayList cards, ObservableValue observable, Number oldValue, Number newValue)
	{
		double w = absolute.getWidth();
		double h = absolute.getHeight();
		if ( w <= 0 || h <= 0 || w >= 9999 || h >= 9999 )
			return;
		double spring = 16;
		// maximized card fills the area above the row of minimized cards
		double[] activeCardPos = new double[] {
			0, 0, w, labapp ? h - 8 : h - 64 - spring - 8 
		};
		double[][] lowerpos = new double[cards.size() - 1][4];
		// Slot width splits the width among cards.size() - 1 slots with 16 px gaps between them.
		// For example, with w = 1000 and 3 cards there are 2 slots, wl = (1000 - 16) / 2 = 492,
		// and the slots start at x = 0 and x = 508.
		double wl = (w - (lowerpos.length - 1) * spring) / lowerpos.length;
		for ( int i = 0; i < lowerpos.length; i++ )
		{
			lowerpos[i][0] = i * (wl + spring);
			// The bottom row starts 72 px above the bottom edge: 64 px of card plus an 8 px
			// margin.
			lowerpos[i][1] = h - 64 - 8;
			lowerpos[i][2] = wl;
			lowerpos[i][3] = 64;
		}
		
		int lowerc = 0;
		for ( Iterator it = cards.iterator(); it.hasNext(); )
		{
			FxTools.ShadowCard card = (FxTools.ShadowCard) it.next();
			Boolean ois_maximized = (Boolean) card.m_Children[0].getProperties().get("Romexis.VBox.Maximized");
			if ( ois_maximized )
			{
				Timeline timeline = new Timeline();
				KeyFrame key = new KeyFrame(Duration.millis(150),
					new KeyValue(card.m_ShadowGroup.layoutXProperty(), activeCardPos[0], Interpolator.EASE_IN),
					new KeyValue(card.m_ShadowGroup.layoutYProperty(), activeCardPos[1], Interpolator.EASE_IN),
					new KeyValue(card.m_ShadowGroup.prefWidthProperty(), activeCardPos[2], Interpolator.EASE_IN),
					new KeyValue(card.m_ShadowGroup.prefHeightProperty(), activeCardPos[3], Interpolator.EASE_IN)
				);

				timeline.getKeyFrames().add(key);
				timeline.play();
			}
			else if ( lowerc < lowerpos.length )
			{
				Timeline timeline = new Timeline();
				KeyFrame key = new KeyFrame(Duration.millis(150),
					new KeyValue(card.m_ShadowGroup.layoutXProperty(), lowerpos[lowerc][0], Interpolator.EASE_IN),
					new KeyValue(card.m_ShadowGroup.layoutYProperty(), lowerpos[lowerc][1], Interpolator.EASE_IN),
					new KeyValue(card.m_ShadowGroup.prefWidthProperty(), lowerpos[lowerc][2], Interpolator.EASE_IN),
					new KeyValue(card.m_ShadowGroup.prefHeightProperty(), lowerpos[lowerc][3], Interpolator.EASE_IN)
				);

				timeline.getKeyFrames().add(key);
				timeline.play();
				
				lowerc++;
			}
		}
	}
	
	private void onReplyToCaseClicked(ActionEvent ae)
	{
		RxLogWriter.LOG.debug("replyToSelectedCase clicked");
		SwingUtilities.invokeLater(() -> {
			m_CloudManagement.replyToSelectedCase();
		});
	}     
	
	private static void onFilterTextChanged(FilteredList<Person> filteredData, ObservableValue observable, String oldValue, String newValue)
	{
		// match the filter text against first name, last name and person id
		filteredData.setPredicate(person -> {
			// A null or empty filter matches every row. Otherwise a row matches when the lowercase
			// text is a substring of the first name, the last name or the first element of the
			// person id.
			if ( newValue != null && !newValue.isEmpty() )
			{
				String lowerCaseFilter = newValue.toLowerCase();
				if ( person.m_CPatient.getFirstName().toLowerCase().contains(lowerCaseFilter) )
				{
					return true;
				}
				if ( person.m_CPatient.getLastName().toLowerCase().contains(lowerCaseFilter) )
				{
					return true;
				}
				if ( person.getPersonId()[0].toLowerCase().contains(lowerCaseFilter) )
				{
					return true;
				}
				return false;
			}
			return true;
		});
	}
	
	private class BooleanWrapper { boolean value = false; }
}
