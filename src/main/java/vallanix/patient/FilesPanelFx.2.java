package vallanix.patient;
import java.time.LocalDateTime;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingNode;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.CacheHint;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javax.swing.JPanel;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.FxTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.IIntraNavigatorListener;
import belsatec.ui.ToothRangePanel;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import ralradex.res.RxText;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;

import solmetra.iclient.IPatientModule;
import solmetra.types.CPatient;

/**
 * Patient overview panel: personal information and comments cards on the left, an image browser
 * with carousel, filters and table on the right, and a Swing toolbar above. It listens for tooth
 * range selection and image load events.
 */
public class FilesPanelFx implements IIntraNavigatorListener, IImageLoadListener {

	IRxApplication m_App;
	VBox m_PatientData;
	TreeTableView<IImage> table;
	TreeTableColumn<IImage, LocalDateTime> expDateCol;

	Label firstr;
	Label lastr;
	Label idr;
	Label dobr;
	Label genderr;
	Canvas image;
	TextArea comments;
	CheckBox freeAccess;
	Button edit;
	Button save;

	StackPane m_CarouselStackLayout;
	HBox m_CarouselStackHBox;

	ToggleButton toggle_2d;
	ToggleButton toggle_3d;
	ToggleButton toggle_cadcam;
	ToggleButton toggle_smiledesign;
	ToggleButton toggle_modelanalyser;
	ToggleButton toggle_attachments;

	ToggleButton tb_study;
	ToggleButton tb_pan;
	ToggleButton tb_cbct;
	ToggleButton tb_ceph;
	ToggleButton tb_photo;
	ToggleButton tb_intra;
	ToggleButton tb_volume;
	ToggleButton tb_surface;
	ToggleButton tb_proface;
	HBox filter_buttons_2;
	VBox date_filter_box;
	VBox filter_buttons;

	ToothRangePanel m_ToothRangePanel;

	ToggleButton date_filter;
	ToggleButton tooth_filter;

	SplitPane sp;

	ScrollPane scroll;

	ToggleButton sort_carousel;
	ToggleButton sort_category;
	ToggleButton sort_tiles;

	boolean smileEnabled;

	HBox module_content;

	SwingNode m_SwingNode;

	CPatient m_CPatient;

	/**
	 * Builds the whole panel and registers it as an image load listener. It is meant to be called
	 * once per instance, since every call reassigns the fields.
	 */
	public Node createPanel(IRxApplication app) {
		m_App = app;

		// Smile design counts as enabled when either of two features is licensed.
		smileEnabled = m_App.isFeatureLicensed(152) || m_App.isFeatureLicensed(153);

		VBox module_content_m = new VBox(16);
		module_content = new HBox(16);

		//left top
		Label personalInfoLabel = new Label(ResResource.L_PERSONAL_INFORMATION);
		personalInfoLabel.setId("hero-label");
				
		
		Label firstn = new Label(ResourceLabels.L_FirstName);
		firstn.setTextFill(Color.web("rgba(16, 32, 39, 0.54)"));
		Label lastn = new Label(ResourceLabels.L_LastName);
		lastn.setTextFill(Color.web("rgba(16, 32, 39, 0.54)"));
		Label idn = new Label(ResResource.L_PERSON_ID);
		idn.setTextFill(Color.web("rgba(16, 32, 39, 0.54)"));
		Label dobn = new Label("Date of Birth");
		dobn.setTextFill(Color.web("rgba(16, 32, 39, 0.54)"));
		Label gendern = new Label(ResourceLabels.L_Gender);
		gendern.setTextFill(Color.web("rgba(16, 32, 39, 0.54)"));

		VBox infobox1 = new VBox(24, firstn, lastn, idn, dobn, gendern);
		infobox1.setAlignment(Pos.CENTER_RIGHT);

		firstr = new Label("-");
		firstr.setTextFill(Color.web("#0074e8"));
		lastr = new Label("-");
		lastr.setTextFill(Color.web("#0074e8"));
		idr = new Label("-");
		idr.setTextFill(Color.web("#0074e8"));
		dobr = new Label("-");
		dobr.setTextFill(Color.web("#0074e8"));
		genderr = new Label("-");
		genderr.setTextFill(Color.web("#0074e8"));

		VBox infobox2 = new VBox(24, firstr, lastr, idr, dobr, genderr);
		infobox2.setAlignment(Pos.CENTER_LEFT);

		image = new Canvas(100, 100);
		HBox imagebox = new HBox(image);
		imagebox.setAlignment(Pos.TOP_RIGHT);
		
		HBox infobox = new HBox(26, infobox1, infobox2, imagebox);
	
		// edit button
		edit = new Button(RxText.L_EDIT);
		UsageTrackingTools.register(edit, "RxText.L_EDIT", "_Personal_information_card");
		
		edit.setOnAction((ActionEvent ae) -> _lambda$createPanel$1(ae));
		edit.setDisable(true);

		VBox editbox = new VBox(edit);
		VBox.setVgrow(editbox, Priority.SOMETIMES);
		editbox.setAlignment(Pos.BOTTOM_LEFT);

		// The saved hiding setting decides whether both top-left cards start maximized (360 wide,
		// full content) or collapsed (80 wide, rotated header only).
		boolean max = (!getHidingSetting());

		
		Button maxPersonInfoButton = FxTools.createImageButton("i_maximize_primary.png", "i_maximize_selected.png");
		Group labelHolder = new Group(personalInfoLabel);
		 AnchorPane findby = new AnchorPane(labelHolder, maxPersonInfoButton);
		 AnchorPane.setLeftAnchor(labelHolder, 0.0);
		 AnchorPane.setRightAnchor(maxPersonInfoButton, 0.0);
		 
         // The offsets pull the button toward the card's top-right corner.
         maxPersonInfoButton.setTranslateX(16);
         maxPersonInfoButton.setTranslateY(-8);
         
         
      VBox nuff = null;
    	// Change listener to update layout Y based on width
      ChangeListener<Number> width_to_layout = new ChangeListener<Number>() {
          @Override
          public void changed(ObservableValue<? extends Number> obs, Number oldVal, Number newVal) {
              // Update layout Y to be half of the new width
              personalInfoLabel.setLayoutY(newVal.doubleValue() / 2.0);
              labelHolder.setTranslateX(-10);
          }
      };

     
      if (max) {
			 ImageView imageView = FxTools.createImageView("i_minimize_primary.png");
			 ImageView imageView_s = FxTools.createImageView("i_minimize_selected.png");
				maxPersonInfoButton.setGraphic(imageView);
				maxPersonInfoButton.getProperties().put("Romexis.Button.Normal", imageView);
				maxPersonInfoButton.getProperties().put("Romexis.Button.Selected", imageView_s);
				 nuff = new VBox(16, findby, infobox, editbox);
				// The handler below reads this flag to decide which way to toggle, so every state
				// change must update it.
				nuff.getProperties().put("Romexis.VBox.Maximized", true);		     
      } else {
			      nuff = new VBox(16,findby);
			      personalInfoLabel.widthProperty().addListener(width_to_layout);
			      personalInfoLabel.setRotate(-90);
			      nuff.getProperties().put("Romexis.VBox.Maximized", false);
		}
           
              // These final copies let the anonymous handler and lambdas reach the boxes built in
              // either branch.
              final VBox fnuff = nuff;
				VBox.setVgrow(nuff, Priority.ALWAYS);		
        FxTools.ShadowCard card = FxTools.createShadowCard(16, fnuff);
				VBox.setVgrow(card.m_ShadowGroup, Priority.ALWAYS);

		//right top
		Label personCommentsLabel = new Label(ResResource.L_REG_COMMENTS);
		personCommentsLabel.setId("hero-label");

		freeAccess = new CheckBox(ResResource.L_FREE_ACCESS);
		UsageTrackingTools.register(freeAccess, "ResResource.L_FREE_ACCESS", "_Comments_card");

		comments = new TextArea();
		UsageTrackingTools.setOnlyIdForRobot(comments, "ResResource.L_REG_COMMENTS");
		VBox.setVgrow(comments, Priority.ALWAYS);

		comments.setPrefWidth(312);

		// save button
		save = new Button(RxText.L_SAVE);
		UsageTrackingTools.register(save, "RxText.L_SAVE", "_Comments_card");

		EventHandler<ActionEvent> eh = new EventHandler<ActionEvent>() {
	    

			@Override
			public void handle(ActionEvent e) {

				// Nothing is saved until a patient has been set.
				if (m_CPatient != null) {
					// The edited comment and free-access flag are copied into a registration card
					// panel built only to run its save path.
					RegistrationCardPanel rcp = new RegistrationCardPanel(m_App, m_App.getResourceProxy(),
							m_App.getImagingProxy(), false, null);

					rcp.setPatient(m_CPatient);
					rcp.setUser(m_App.getCurrentUser(), null);
					String com = comments.getText();
					rcp.m_CommentsField.setText(com);

					rcp.m_FreeAccessCheckBox.setSelected(freeAccess.isSelected());

					boolean res = rcp.onSavePatient(true);
					if (res) {
						// The saved patient is kept so that the next save starts from the updated
						// record.
						m_CPatient = rcp.getPatient();
						// The patient module refresh is queued on the FX thread after the save
						// returns.
						Platform.runLater(() ->{
							IPatientModule pats = m_App.getServiceProvider(IPatientModule.class);
							pats.updatePatient(m_App.getCurrentPatient());
						});
					}
				}
			}
		};
		save.setOnAction(eh);
		save.setDisable(true);
		Button cancel = new Button(RxText.L_CANCEL);
		UsageTrackingTools.register(cancel, "RxText.L_CANCEL", "_FilesPanelFX");

		cancel.setOnAction((ActionEvent ae) -> _lambda$createPanel$2(ae));
     
		Group labelHolder2 = new Group(personCommentsLabel);
		Button max_findby2 = FxTools.createImageButton("i_maximize_primary.png", "i_maximize_selected.png");
       AnchorPane findby2 = new AnchorPane(labelHolder2,max_findby2);
       AnchorPane.setLeftAnchor(labelHolder2, 0.0);
		 AnchorPane.setRightAnchor(max_findby2, 0.0);
		  max_findby2.setTranslateX(16);
		    max_findby2.setTranslateY(-8);
		    // Change listener to update layout Y based on width
		      ChangeListener<Number> width_to_layout2 = new ChangeListener<Number>() {
		          @Override
		          public void changed(ObservableValue<? extends Number> obs, Number oldVal, Number newVal) {
		              // Update layout Y to be half of the new width
		        	  personCommentsLabel.setLayoutY(newVal.doubleValue() / 2.0);
		              labelHolder2.setTranslateX(-10);
		          }
		      };
	
     VBox nuff2 = null;
	  if (max) {
			 nuff2 = new VBox(16, findby2, freeAccess, comments,  save, cancel);  
	  }else {
		  nuff2 = new VBox(16,findby2);
			  personCommentsLabel.widthProperty().addListener(width_to_layout2);			
			      personCommentsLabel.setRotate(-90);
		}
		  
          final VBox fnuff2 = nuff2; 
          VBox.setVgrow(nuff2, Priority.ALWAYS);		
          FxTools.ShadowCard card2 = FxTools.createShadowCard(16, nuff2);
				VBox.setVgrow(card2.m_ShadowGroup, Priority.ALWAYS);

		
		// The personal-information card keeps a fixed height of 400 whatever the state; only the
		// width changes.
		card.m_ShadowGroup.setMinHeight(400);
		card.m_ShadowGroup.setMaxHeight(400.0);
		card.m_ShadowGroup.setPrefHeight(400.0);

        if (max) {
        	card.m_ShadowGroup.setMinWidth(360.0);
        	card.m_ShadowGroup.setMaxWidth(360.0);
        	card.m_ShadowGroup.setPrefWidth(360.0);
        	card2.m_ShadowGroup.setMinWidth(360.0);
        	card2.m_ShadowGroup.setMaxWidth(360.0);
        	card2.m_ShadowGroup.setPrefWidth(360.0);
        }else {
        	card.m_ShadowGroup.setMinWidth(80.0);
        	card.m_ShadowGroup.setMaxWidth(80.0);
        	card.m_ShadowGroup.setPrefWidth(80.0);
        	card2.m_ShadowGroup.setMinWidth(80.0);
        	card2.m_ShadowGroup.setMaxWidth(80.0);
        	card2.m_ShadowGroup.setPrefWidth(80.0);
        }
        EventHandler<MouseEvent> handler = new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// This property on the first card is the only toggle state for both cards. Both
				// creation branches set it, so unboxing here never sees null.
				Boolean maxed = (Boolean) fnuff.getProperties().get("Romexis.VBox.Maximized");
				if (maxed) {
					UsageTrackingTools.register("Personal information card minimizing");
				}
				else {
					UsageTrackingTools.register("Personal information card maximizing");
				}
				int newsize = 0;
				if (!maxed) {
					newsize = 360;
		            // Maximize panel
		            fnuff.getChildren().clear();
		            fnuff.getChildren().addAll(findby, infobox, editbox);
		        	fnuff2.getChildren().clear();
		        	fnuff2.getChildren().addAll(findby2, freeAccess, comments,  save, cancel);
		        	labelHolder.setTranslateX(0.0d);
		        	personalInfoLabel.setLayoutY(0d);
		        	personalInfoLabel.setRotate(0);
		        	// Rotation and offsets are reset and the listener is removed before
		        	// maximizing, so later width changes no longer push the upright label down.
		        	personalInfoLabel.widthProperty().removeListener(width_to_layout);
		        	labelHolder2.setTranslateX(0.0d);
		        	personCommentsLabel.setLayoutY(0d);
		        	personCommentsLabel.setRotate(0);
		        	personCommentsLabel.widthProperty().removeListener(width_to_layout2);
		            fnuff.getProperties().put("Romexis.VBox.Maximized", true);
						 ImageView imageView = FxTools.createImageView("i_minimize_primary.png");
						 ImageView imageView_s = FxTools.createImageView("i_minimize_selected.png");
						maxPersonInfoButton.setGraphic(imageView);
						maxPersonInfoButton.getProperties().put("Romexis.Button.Normal", imageView);
						maxPersonInfoButton.getProperties().put("Romexis.Button.Selected", imageView_s);
						// The stored hiding setting is the inverse of the maximized state,
						// matching how max is read from it at startup.
						updateHidingSetting(false);
		        } else {
		        	newsize = 80;
		            // Minimize panel
		            fnuff.getChildren().clear();
		            fnuff.getChildren().addAll(findby);
		        	fnuff2.getChildren().clear();
		        	fnuff2.getChildren().addAll(findby2);
        			labelHolder.setTranslateX(-10);
        			// The labels were laid out while maximized, so their widths are known and the
        			// half-width offset is applied once here instead of through a listener.
        			personalInfoLabel.setLayoutY(personalInfoLabel.getWidth() / 2);
			  		personalInfoLabel.setRotate(-90);
			  		labelHolder2.setTranslateX(-10);
        			personCommentsLabel.setLayoutY(personCommentsLabel.getWidth() / 2);
			  		personCommentsLabel.setRotate(-90);
		            fnuff.getProperties().put("Romexis.VBox.Maximized", false);
		 			 ImageView imageView = FxTools.createImageView("i_maximize_primary.png");
					 ImageView imageView_s = FxTools.createImageView("i_maximize_selected.png");
					maxPersonInfoButton.setGraphic(imageView);
					maxPersonInfoButton.getProperties().put("Romexis.Button.Normal", imageView);
					maxPersonInfoButton.getProperties().put("Romexis.Button.Selected", imageView_s);
					updateHidingSetting(true);
				}
	          // The same width goes to both cards, and 360 and 80 must match the sizes set when
	          // the panel is built.
	          card.m_ShadowGroup.setMinWidth(newsize);
	        	card.m_ShadowGroup.setMaxWidth(newsize);
	        	card.m_ShadowGroup.setPrefWidth(newsize);
				card2.m_ShadowGroup.setMinWidth(newsize);
				card2.m_ShadowGroup.setMaxWidth(newsize);
				card2.m_ShadowGroup.setPrefWidth(newsize);
			}
        };
 
        card.m_ShadowGroup.setOnMouseClicked((MouseEvent event) -> _lambda$createPanel$3(fnuff, handler, event));
        card2.m_ShadowGroup.setOnMouseClicked((MouseEvent event) -> _lambda$createPanel$4(fnuff, handler, event));
        maxPersonInfoButton.setOnMouseClicked(handler);
		
		VBox module_content_v = new VBox(16, card.m_ShadowGroup, card2.m_ShadowGroup); // personalinfo, comments
		// Only the first card's button is shown; the handler switches both cards together, so a
		// second button is not needed.
		max_findby2.setVisible(false);
		
        Label temp_label3 = new Label(ResResource.L_PATIENT_DATA);
        temp_label3.setId("hero-label");
        sort_carousel = FxTools.createImageRadioButton("i_sort_carousel_primary.png", "i_sort_carousel_selected.png");
        sort_category = FxTools.createImageRadioButton("i_sort_category_primary.png", "i_sort_category_selected.png");
        sort_tiles = FxTools.createImageRadioButton("i_sort_tiles_primary.png", "i_sort_tiles_selected.png");
        
        UsageTrackingTools.register(sort_carousel, "sort_carousel");
        UsageTrackingTools.register(sort_category, "sort_category");
        UsageTrackingTools.register(sort_tiles, "sort_tiles");
        
        // The toggle group keeps only one sort mode selected at a time; carousel is the starting
        // mode.
        ToggleGroup g1 = new ToggleGroup();
        sort_tiles.setToggleGroup(g1);
        sort_category.setToggleGroup(g1);
        sort_carousel.setToggleGroup(g1);
        // Default style classes are cleared so only the pill classes shape the three joined sort
        // buttons.
        sort_carousel.getStyleClass().clear();
        sort_category.getStyleClass().clear();
        sort_tiles.getStyleClass().clear();
        sort_carousel.getStyleClass().add("toggle-button-left-pill");
        sort_category.getStyleClass().add("toggle-button-center-pill");
        sort_tiles.getStyleClass().add("toggle-button-right-pill");
        sort_carousel.setSelected(true);
        HBox sort_buttons = new HBox(0, sort_carousel, sort_category, sort_tiles);
        ToggleButton settings = FxTools.createImageToggleButton("i_browser_settings_primary.png", "i_browser_settings_selected.png");
        UsageTrackingTools.register(settings, "settings");
        settings.setOnAction((ActionEvent e) -> _lambda$createPanel$11(settings, e));

        toggle_2d = new ToggleButton("2D");
        toggle_3d = new ToggleButton("3D");
        toggle_cadcam = new ToggleButton("CAD/CAM");
        toggle_smiledesign = new ToggleButton("SmileDesign");
        toggle_modelanalyser = new ToggleButton("Model Analyser");
        toggle_attachments = new ToggleButton(ResBase.L_ATTACHMENTS);
        
        UsageTrackingTools.register(toggle_2d, "2D");
        UsageTrackingTools.register(toggle_3d, "3D");
        UsageTrackingTools.register(toggle_cadcam, "CAD/CAM");
        UsageTrackingTools.register(toggle_smiledesign, "SmileDesign");
        UsageTrackingTools.register(toggle_modelanalyser, "Model Analyser");
        UsageTrackingTools.register(toggle_attachments, "Attachments");
        
        toggle_2d.setMinWidth(48);
        toggle_3d.setMinWidth(48);
     
                
        Button reset_filters =  FxTools.createImageButton("i_trim_reset.png", "i_trim_reset_s.png");
        reset_filters.setOnAction((ActionEvent ae) -> _lambda$createPanel$12(ae));
        
        UsageTrackingTools.register(reset_filters, "reset_filters");
        
		HBox cat_buttons = new HBox(8, toggle_2d, toggle_3d, toggle_cadcam, toggle_smiledesign, toggle_modelanalyser, toggle_attachments, reset_filters);
		// In smile design standalone mode the category row is left empty and only the date filter
		// is offered. The toggles still exist and keep their handlers.
		if (UITools.isSmileDesignStandalone()) {
			cat_buttons = new HBox(8);
		}
        date_filter = FxTools.createImageToggleButton("i_calendar_primary.png", "i_calendar_selected.png");
        tooth_filter = FxTools.createImageToggleButton("i_teeth_chart_primary.png", "i_teeth_chart_selected.png");
        tooth_filter.setMaxHeight(date_filter.getPrefHeight());
        UsageTrackingTools.register(date_filter, "ResImg.L_FILTER_BY_DATE");
        UsageTrackingTools.register(tooth_filter, "ResImg.L_FILTER_BY_TOOTH_NUMBER");
        
        
		HBox sel_buttons = new HBox(8, tooth_filter, date_filter);
		if (UITools.isSmileDesignStandalone()) {
			sel_buttons = new HBox(8, date_filter);
		}

        HBox empty1 = new HBox(); //center filters
        HBox empty2 = new HBox();
        HBox.setHgrow(empty1, Priority.ALWAYS);
        HBox.setHgrow(empty2, Priority.ALWAYS);
        
		HBox filter_buttons_1 = new HBox(16, sort_buttons, settings, empty1, cat_buttons, empty2, sel_buttons );
		filter_buttons_2 = new HBox(16);
		filter_buttons_2.setStyle("-fx-border-color:#eceff1;-fx-border-radius:4;");
		filter_buttons_2.setPrefHeight(32);
		// The second filter row starts fully transparent.
		filter_buttons_2.setOpacity(0.0);
        tb_study = new ToggleButton(ResImg.L_STUDIES);
        tb_pan = new ToggleButton(RxText.L_PANO);
        tb_cbct = new ToggleButton(RxText.L_CBCT + " 2D");
        tb_ceph = new ToggleButton(RxText.L_CEPH);
        tb_photo = new ToggleButton(RxText.L_PHOTO);
        tb_intra = new ToggleButton(RxText.L_INTRA);
        tb_volume = new ToggleButton(RxText.L_VOLUMES);
        tb_surface = new ToggleButton(RxText.L_SURF);
        tb_proface = new ToggleButton("ProFace");
        tb_study.getStyleClass().add("filter-toggle");
        tb_pan.getStyleClass().add("filter-toggle");
        tb_cbct.getStyleClass().add("filter-toggle");
        tb_ceph.getStyleClass().add("filter-toggle");
        tb_photo.getStyleClass().add("filter-toggle");
        tb_intra.getStyleClass().add("filter-toggle");
        tb_volume.getStyleClass().add("filter-toggle");
        tb_surface.getStyleClass().add("filter-toggle");
        tb_proface.getStyleClass().add("filter-toggle");
        
        UsageTrackingTools.register(tb_study, "ResImg.L_STUDIES");
        UsageTrackingTools.register(tb_pan, "RxText.L_PANO");
        UsageTrackingTools.register(tb_cbct, "CBCT 2D");
        UsageTrackingTools.register(tb_ceph, "RxText.L_CEPH");
        UsageTrackingTools.register(tb_photo, "RxText.L_PHOTO");
        UsageTrackingTools.register(tb_intra, "RxText.L_INTRA");
        UsageTrackingTools.register(tb_volume, "Volumes");
        UsageTrackingTools.register(tb_surface, "RxText.L_SURFACE");
        UsageTrackingTools.register(tb_proface, "ProFace");
        
        
        // One shared handler reruns filterImageList on every category or type toggle change.
        EventHandler<ActionEvent> filtering = new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				filterImageList();
			}			
		};
				
        toggle_2d.setOnAction(filtering);
        toggle_3d.setOnAction(filtering);
        toggle_cadcam .setOnAction(filtering);
        toggle_smiledesign.setOnAction(filtering);
        toggle_modelanalyser.setOnAction(filtering);
        toggle_attachments.setOnAction(filtering);

        tb_study.setOnAction(filtering);
        tb_pan.setOnAction(filtering);
        tb_cbct.setOnAction(filtering);
        tb_ceph.setOnAction(filtering);
        tb_photo.setOnAction(filtering);
        tb_intra.setOnAction(filtering);
        tb_volume.setOnAction(filtering);
        tb_surface.setOnAction(filtering);
        tb_proface.setOnAction(filtering);

        // The image type toggles are shown only outside smile design standalone mode.
        if (!UITools.isSmileDesignStandalone()) {
            filter_buttons_2.getChildren().addAll(tb_study, tb_pan, tb_cbct, tb_ceph, tb_photo, tb_intra, tb_volume, tb_surface, tb_proface);
		}
		 filter_buttons = new VBox(8, filter_buttons_1);
		 
		 table = new TreeTableView();
		 table.setShowRoot(false);
	        TreeTableColumn<IImage, String> imageCol = new TreeTableColumn<>(ResBase.L_IMAGE);
	        expDateCol = new TreeTableColumn<>(ResImg.L_BROWSER_COL_EXPOSURE_DATE);
	        TreeTableColumn<IImage, LocalDateTime> updDateCol = new TreeTableColumn<>(ResImg.L_BROWSER_COL_UPDATED_DATE);
	        TreeTableColumn<IImage, String> commentCol = new TreeTableColumn<>(ResImg.L_BROWSER_COL_COMMENT);
	        TreeTableColumn<IImage, String> toothSitesCol = new TreeTableColumn<>(ResImg.L_BROWSER_COL_TOOTH_SITES);
	        TreeTableColumn<IImage, String> evalCol = new TreeTableColumn<>(ResImg.L_BROWSER_COL_EVALUATION);
	        TreeTableColumn<IImage, String> diagCol = new TreeTableColumn<>(ResImg.L_BROWSER_COL_DIAGNOSIS);
	        TreeTableColumn<IImage, String> infoCol = new TreeTableColumn<>(ResImg.L_IMPORT_IMAGE_INFORMATION);

	        table.getColumns()
	            .addAll(imageCol, expDateCol, updDateCol, infoCol, commentCol, toothSitesCol,  evalCol, diagCol);
	        table.setColumnResizePolicy(TreeTableView.CONSTRAINED_RESIZE_POLICY);
	        table.setTableMenuButtonVisible(true);
	        // The evaluation column starts hidden; the table menu button lets the user show it.
	        evalCol.setVisible(false);

	        // The default sort is newest exposure first.
	        expDateCol.setSortType(TreeTableColumn.SortType.DESCENDING);
	        table.getSortOrder().add(expDateCol);

	       
	        // Column max widths act as relative weights under the constrained resize policy: 10
	        // against 20 gives the comment, diagnosis and info columns twice the share of the
	        // others. The leading 1f makes the product float math, since Integer.MAX_VALUE times
	        // 10 would overflow int.
	        imageCol.setMaxWidth(1f * Integer.MAX_VALUE * 10);
	        expDateCol.setMaxWidth(1f * Integer.MAX_VALUE * 10);
	        updDateCol.setMaxWidth(1f * Integer.MAX_VALUE * 10);
	        commentCol.setMaxWidth(1f * Integer.MAX_VALUE * 20);
	        toothSitesCol.setMaxWidth(1f * Integer.MAX_VALUE * 10);
	        diagCol.setMaxWidth(1f * Integer.MAX_VALUE * 20);
	        infoCol.setMaxWidth(1f * Integer.MAX_VALUE * 20);

	        table.setRowFactory(treeTableView -> _lambda$createPanel$14(treeTableView));
	        
	        imageCol.setCellValueFactory(param -> _lambda$createPanel$15(param));


	        expDateCol.setCellValueFactory(param -> _lambda$createPanel$16(param));

	        expDateCol.setCellFactory(new FxTools.AbstractConvertTCellFactory<IImage, LocalDateTime>() {

	            @Override
	            protected String convert(LocalDateTime value) {
	                // LocalDateTime.toString gives the ISO form, so the T separator is replaced
	                // with a space for display: yyyy-MM-ddTHH:mm becomes yyyy-MM-dd HH:mm.
	                return value.toString().replace('T', ' ');
	            }
	        });

	        updDateCol.setCellValueFactory(param -> _lambda$createPanel$18(param));

	        updDateCol.setCellFactory(new FxTools.AbstractConvertTCellFactory<IImage, LocalDateTime>() {

	            @Override
	            protected String convert(LocalDateTime value) {
	                return value.toString().replace('T', ' ');
	            }
	        });

	        commentCol.setCellValueFactory(param -> _lambda$createPanel$20(param));

	        toothSitesCol.setCellValueFactory(param -> _lambda$createPanel$21(param));
	        evalCol.setCellValueFactory(param -> _lambda$createPanel$22(param));

	        diagCol.setCellValueFactory(param -> _lambda$createPanel$23(param));
	        infoCol.setCellValueFactory(param -> _lambda$createPanel$24(param));
	        VBox.setVgrow(table, Priority.ALWAYS);
		
		m_CarouselStackLayout = new StackPane();
		m_CarouselStackHBox= new HBox(m_CarouselStackLayout);
		m_CarouselStackHBox.setPrefHeight(200);
		// A zero minimum height lets the split pane shrink the carousel area below its 200
		// preferred height.
		m_CarouselStackHBox.setMinHeight(0);
		HBox.setHgrow(m_CarouselStackLayout, Priority.ALWAYS);
		HBox.setHgrow(m_CarouselStackHBox, Priority.ALWAYS);
		
		  VBox padding_box = new VBox(table);
	        padding_box.setPadding(new Insets(24, 0, 0, 0));

		// create date_filter_box
        date_filter_box = new VBox(6);
        date_filter_box.setStyle("-fx-background-color:grey1;-fx-background-radius:2;-fx-padding:16 16 16 16;");
        ScrollPane scrollPaneDateFilter = new ScrollPane(date_filter_box);
        scrollPaneDateFilter.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPaneDateFilter.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPaneDateFilter.setFitToWidth(true);
        scrollPaneDateFilter.setStyle("-fx-background-color: transparent;-fx-control-inner-background: transparent;");
        scrollPaneDateFilter.setPrefWidth(104);
        scrollPaneDateFilter.setMinWidth(104);

		 // create carousel tooth filter
        SwingNode tooth_range = new SwingNode();
        m_ToothRangePanel = new ToothRangePanel(0, 0, false, false, true);
        // This panel receives tooth range selection changes through IIntraNavigatorListener.
        m_ToothRangePanel.addSelectionListener(this);
        tooth_range.setContent(m_ToothRangePanel);
        HBox tooth_filter_hbox = new HBox(0.0, FxTools.addHSpring(), tooth_range, FxTools.addHSpring());
		
        scroll = new ScrollPane(m_CarouselStackHBox);
		scroll.setFitToWidth(true);
		scroll.setFitToHeight(true);
		scroll.setStyle(" -fx-background-color: transparent;");
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        HBox.setHgrow(scroll, Priority.ALWAYS);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        
        VBox tooth_filter_carousel_vbox = new VBox(0, scroll);
        HBox.setHgrow(tooth_filter_carousel_vbox, Priority.ALWAYS);
        
        
        
        // create right hbox - tooth filter, carousel, date filter
        HBox.setHgrow(m_CarouselStackHBox, Priority.ALWAYS);
        VBox.setVgrow(m_CarouselStackHBox, Priority.ALWAYS);
        HBox carousel_date_hbox = new HBox(0, tooth_filter_carousel_vbox);
        
        carousel_date_hbox.widthProperty()
        .addListener((InvalidationListener)(e)->{
	        // Deferred to the next pulse so the heights read here come from the finished layout.
	        // Carousel mode keeps a fixed 200 height; other modes fill the box, minus the tooth
	        // strip when it is shown. For example, a 600 box with an 80 strip leaves 520.
	        Platform.runLater(()->{	
	        	if (sort_carousel.isSelected()) {
	        		m_CarouselStackHBox.setPrefHeight(200);
	        	}
	        	else {
	        	m_CarouselStackHBox.setPrefHeight(carousel_date_hbox.getHeight() - (tooth_filter.isSelected()?tooth_filter_hbox.getHeight():0));
	        	}
	        });
               });
        carousel_date_hbox.heightProperty()
        .addListener((InvalidationListener)(e)-> Platform.runLater(()-> setCarouselPositions(true)));
        // The date filter handler gets the box and the date scroll pane so it can add or remove
        // the date column.
        date_filter.setOnAction((ActionEvent e) -> _lambda$createPanel$30(carousel_date_hbox, scrollPaneDateFilter, e));
        sp = new SplitPane(carousel_date_hbox, padding_box);
        sp.setOrientation(Orientation.VERTICAL);
        sp.setStyle("-fx-box-border:transparent;");
        // hide divider
        for (Node node : sp.lookupAll(".split-pane-divider")) {
            node.setVisible(false);
        }
        // The carousel area starts with the top quarter of the split pane.
        sp.setDividerPosition(0, 0.25);
        
        VBox.setVgrow(sp, Priority.ALWAYS);
        
        
        // The tooth filter handler gets the tooth strip and the carousel column it is shown above.
        tooth_filter.setOnAction((ActionEvent e) -> _lambda$createPanel$32(tooth_filter_hbox, tooth_filter_carousel_vbox, e));
        FxTools.ShadowCard card3 = FxTools.createShadowCard(16, temp_label3, filter_buttons, sp);
        GridPane pane = new GridPane();
        pane.setHgap(4);
        pane.setVgap(2);
		// carousel mode shows the carousel above the table in a split pane, other modes show only the carousel area
		EventHandler<ActionEvent> mode = new EventHandler<ActionEvent>() {

		@Override
		public void handle(ActionEvent e) {
		if (sort_carousel.isSelected()) {
			card3.m_Card.getChildren().remove(carousel_date_hbox);
			
			scroll.setFitToHeight(true);
	        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
	        // The sp field is replaced so the other branch removes the pane that is actually in
	        // the card. Adding carousel_date_hbox to the new pane takes it from its previous
	        // parent.
	        sp = new SplitPane(carousel_date_hbox, padding_box);
	       
	        sp.setOrientation(Orientation.VERTICAL);
	        sp.setStyle("-fx-box-border:transparent;");
	        // hide divider
	        for (Node node : sp.lookupAll(".split-pane-divider")) {
	            node.setVisible(false);
	        }
	        sp.setDividerPosition(0, 0.25);

	        VBox.setVgrow(sp, Priority.ALWAYS);

			 card3.m_Card.getChildren().add(sp);
		
			m_CarouselStackHBox.setPrefHeight(200);
			m_CarouselStackHBox.setMinSize(0, 0);
			// Positions are computed after the new split pane has been laid out.
			Platform.runLater(()-> setCarouselPositions(true));
			 
		}
		else {

			
			// Switching between category and tiles keeps the current layout and only re-positions
			// the carousel.
			if (card3.m_Card.getChildren().contains(carousel_date_hbox)) {
				setCarouselPositions(false);
				return;
			}
			card3.m_Card.getChildren().remove(sp);
			card3.m_Card.getChildren().add(carousel_date_hbox);
			VBox.setVgrow(carousel_date_hbox, Priority.ALWAYS);
			HBox.setHgrow(carousel_date_hbox, Priority.ALWAYS);
			// Outside carousel mode the content may grow taller than the view, so fit-to-height is
			// off and a vertical scroll bar appears when needed.
			scroll.setFitToHeight(false);
	        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
			Platform.runLater(()-> setCarouselPositions(false));
		}
		}
	};
        
        
        
	 	sort_carousel.setOnAction(mode);
	 	sort_category.setOnAction(mode);
        sort_tiles.setOnAction(mode);
        
       // m_PatientData is the inner card body that holds the header, filters and split pane.
       m_PatientData = card3.m_Card;
        VBox.setVgrow(card3.m_ShadowGroup, Priority.ALWAYS);
        HBox.setHgrow(card3.m_ShadowGroup, Priority.ALWAYS);
        VBox.setVgrow(module_content_v, Priority.ALWAYS);
        module_content.getChildren().add(module_content_v);
        module_content.getChildren().add(card3.m_ShadowGroup);
        VBox.setVgrow(module_content, Priority.ALWAYS);
        HBox.setHgrow(module_content, Priority.ALWAYS);
		 
		 m_SwingNode = new SwingNode();

	     m_SwingNode.setCache(true);
	     // The Swing toolbar is cached as a bitmap and favours speed when redrawn.
	     m_SwingNode.setCacheHint(CacheHint.SPEED);
	     
	     JPanel tools = createToolBar();
	     m_SwingNode.setContent(tools);
	     
	   FxTools.ShadowCard card4 = FxTools.createShadowCard(0,m_SwingNode);
	     card4.m_Card.setStyle("-fx-padding:4 16 2 16;");
	     HBox.setHgrow(card4.m_ShadowGroup, Priority.ALWAYS);
	     module_content_m.getChildren().add(card4.m_ShadowGroup);
	     module_content_m.getChildren().add(module_content);
        // Registration is the last step, so a load callback that arrives at once finds every field
        // already built.
        IImagingServices imgService = app.getServiceProvider(IImagingServices.class);
        imgService.registerImageLoadListener(this);

        return module_content_m;
	}
}
