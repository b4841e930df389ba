/*
 * Builds and drives a JavaFX view of one patient's files: a personal-information card, a comments
 * card, a Swing capture toolbar hosted in a SwingNode, and a patient-data card that shows a
 * thumbnail carousel or tile grid above a tree table of the patient's images. createPanel must run
 * first, because every other method works on the controls it creates. setPatient and setUser then
 * fill the cards, and updateImageList rebuilds the tree on the FX thread from the patient's
 * decoded images, applying the category, sub-type, date and tooth filters. setCarouselImages makes
 * one thumbnail box per visible tree row, and setCarouselPositions animates those boxes into
 * carousel or tile positions; carousel_pos is the shared row index that ties the thumbnails to the
 * table selection. Menus and toolbar buttons pass work to other modules through the application's
 * service providers and the command executor.
 */
package vallanix.patient;
import java.time.LocalDateTime;
import java.util.Hashtable;
import java.util.LinkedList;
import javafx.embed.swing.SwingNode;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javax.swing.AbstractButton;

import belsatec.imodule.IRxApplication;
import belsatec.ui.IIntraNavigatorListener;
import belsatec.ui.ToothRangePanel;
import sellemex.iclient.IImageLoadListener;
import sellemex.types.CDecodedImage;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.CacheHint;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javax.swing.JPanel;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.FxTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.UITools;
import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import ralradex.res.RxText;
import sellemex.iclient.IImagingServices;
import solmetra.iclient.IPatientModule;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.stage.WindowEvent;
import javafx.util.Duration;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;
import sellemex.tools.ImageTypeUtil;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CSurfaceOverlay;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.Study;
import java.util.HashSet;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import belsatec.imodule.IRxCommandKey;
import belsatec.imodule.IRxModule;
import belsatec.imodule.RxCommandExecutor;
import belsatec.imodule.RxCommandKey;
import belsatec.res.app.ResApp;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.PanelFactory;
import vallanix.tools.ServerSettingConstants;
import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import sellemex.iclient.ISmileDesignServices;
import pelvanex.TwainSource;
import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Locale;
import javafx.geometry.Side;
import javafx.scene.canvas.GraphicsContext;
import javafx.stage.FileChooser;
import javax.swing.JOptionPane;
import belsatec.tools.DbTools;
import belsatec.tools.ExportTools;
import belsatec.ui.TableModelImages;
import ralradex.tools.FileTools;
import ralradex.tools.RxTimeTools;
import ralradex.typesg.LocalSetting;
import valroro.service.DcmImage;
import sellemex.tools.ExportCase;
import sellemex.types.CTemplateImage;
import sellemex.types.ToothMask;
import solmetra.typesg.Device;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.control.SortEvent;
import javafx.scene.input.ScrollEvent;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.ICadCamServices;
import sellemex.types.CImageGroup;
import sellemex.types.CStudyImage;
import java.util.Arrays;
import java.util.Comparator;
import javafx.scene.control.ContentDisplay;
import java.util.Optional;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.event.Event;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.MouseButton;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.ImgContext;
import java.util.function.Predicate;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Slider;
import javafx.scene.control.TreeTableRow;

@SuppressWarnings("all")
public class FilesPanelFx implements IIntraNavigatorListener, IImageLoadListener {

	/**
	 * Application handle set by createPanel; every service, proxy, user, license and module lookup
	 * in this class goes through it, so no other method can run before createPanel.
	 */
	IRxApplication m_App;
	/**
	 * Set at the end of createPanel to the inner box of the patient-data card, which holds the
	 * title, the filter rows and either the split pane or the bare carousel area.
	 */
	VBox m_PatientData;
	/**
	 * Tree table of image rows. Its visible rows, in display order, define the carousel order:
	 * setCarouselImages and setCarouselPositions fetch items by row index through getTreeItem.
	 */
	TreeTableView<FilesPanelFx.IImage> table;

	/**
	 * Hidden placeholder root holding an empty IImage. updateImageList replaces it with a fresh
	 * root on every rebuild and installs it on the table, which never shows it because showRoot is
	 * false.
	 */
	TreeItem<FilesPanelFx.IImage> root = new TreeItem<FilesPanelFx.IImage>(new FilesPanelFx.IImage());

	/**
	 * Kept as a field so that updateImageList and the settings popup can reset the table's sort
	 * column and direction after the tree is rebuilt or the sort option changes.
	 */
	TreeTableColumn<FilesPanelFx.IImage, LocalDateTime> expDateCol;

	/**
	 * Value labels of the personal-information card; they start as "-", setPatient fills them from
	 * the patient, and a null patient blanks them.
	 */
	Label firstr;
	Label lastr;
	Label idr;
	Label dobr;
	Label genderr;
	/**
	 * 100 by 100 canvas for the patient photo; updatePatientImage scales the photo so that its
	 * longer side fits these 100 pixels.
	 */
	Canvas image;
	TextArea comments;
	CheckBox freeAccess;
	Button edit;
	Button save;
	/**
	 * StackPane holding every thumbnail box plus the category labels, separators and date labels.
	 * The StackPane centres each child, so the layout code places nodes only through translate and
	 * scale values measured from that centre.
	 */
	StackPane m_CarouselStackLayout;

	/**
	 * Wrapper around the stack inside the scroll pane. Tile modes set its min, pref and max height
	 * to the computed grid height so the scroll pane can scroll; carousel mode resets them to -1,
	 * the computed size.
	 */
	HBox m_CarouselStackHBox;
	/**
	 * Top-level category toggles. When any of them is selected, filterImageList shows the second
	 * filter row, and isImageFiltered keeps only images that match a selected category;
	 * updateImageList appends image counts to their texts.
	 */
	ToggleButton toggle_2d;
	ToggleButton toggle_3d;
	ToggleButton toggle_cadcam;
	ToggleButton toggle_smiledesign;
	ToggleButton toggle_modelanalyser;
	ToggleButton toggle_attachments;

	/**
	 * Sub-type toggles inside filter_buttons_2. The first six appear only while toggle_2d is
	 * selected and the last three only while toggle_3d is selected; each one narrows its category
	 * in isImageFiltered.
	 */
	ToggleButton tb_study;
	ToggleButton tb_pan;
	ToggleButton tb_cbct;
	ToggleButton tb_ceph;
	ToggleButton tb_photo;
	ToggleButton tb_intra;
	ToggleButton tb_volume;
	ToggleButton tb_surface;
	ToggleButton tb_proface;

	/**
	 * Second filter row. It starts fully transparent and outside filter_buttons; filterImageList
	 * adds it and fades it in, and removes it again once a fade-out to opacity 0 has finished.
	 */
	HBox filter_buttons_2;
	/**
	 * Popup that hosts PersonInfoFx; showPersonInfo keeps it in this field so that a second click
	 * while it is showing does not open another one.
	 */
	Popup m_PersonInfoPopup;
	/**
	 * Box of year and day check boxes that updateImageList clears and rebuilds on every pass; it
	 * is in the layout only while date_filter is selected.
	 */
	VBox date_filter_box;
	VBox filter_buttons;
	/**
	 * Swing tooth chart for the tooth filter. This object is registered as its selection listener,
	 * so a selection arrives in navigatorSelectionChanged and becomes m_tooth_range_images.
	 */
	ToothRangePanel m_ToothRangePanel;
	ToggleButton date_filter;
	ToggleButton tooth_filter;

	/**
	 * Vertical split pane with the carousel on top and the table below. The sort-mode handler
	 * builds a new one each time carousel mode is chosen, so code that needs the current pane must
	 * read this field at call time.
	 */
	SplitPane sp;
	ScrollPane scroll;
	/**
	 * Three view modes in one toggle group: carousel (the default), grouping by category, and
	 * tiles grouped by date. Both non-carousel modes use the tile layout branch of
	 * setCarouselPositions.
	 */
	ToggleButton sort_carousel;
	ToggleButton sort_category;
	ToggleButton sort_tiles;

	Popup settings_popup;
	/**
	 * Sort direction for the tile layout comparator and for the exposure-date column; the settings
	 * popup sets it, and false means newest first.
	 */
	boolean sort_ascending = false;
	/**
	 * While true, the tile layout with date grouping starts a new row for each new date; while
	 * false, dates follow each other on the same row and only get a label.
	 */
	boolean sort_unjustified = true;

	/**
	 * Dimensions of the thumbnails
	 */
	public static int m_ThumbnailSizeMin = 100;
	/**
	 * Static, so one value is shared by every instance. The settings slider writes it within the
	 * min and max above, and the tile layout reads it as the cell width and height in pixels.
	 */
	public static int m_ThumbnailSize = 150;
	public static int m_ThumbnailSizeMax = 300;

	public static final double thumb_width = 140.0;
	public static final double thumb_height = 140.0;

	/**
	 * Set in createPanel from two feature licences; it controls whether photo rows offer the extra
	 * open item and how a double-click opens smile photos.
	 */
	boolean smileEnabled;

	HBox module_content;
	SwingNode m_SwingNode;

	/**
	 * Swing buttons of the capture toolbar, filled by createToolBar per group; setPatient enables
	 * or disables all of them on the Swing thread according to whether a patient is set.
	 */
	LinkedList<AbstractButton> m_ImportButtons = new LinkedList<AbstractButton>();;
	LinkedList<AbstractButton> m_2DButtons = new LinkedList<AbstractButton>();;
	LinkedList<AbstractButton> m_3DButtons = new LinkedList<AbstractButton>();;
	LinkedList<AbstractButton> m_CADCAMButtons = new LinkedList<AbstractButton>();;
	LinkedList<AbstractButton> m_ModelsButtons = new LinkedList<AbstractButton>();;
	LinkedList<AbstractButton> m_ExportButtons = new LinkedList<AbstractButton>();;

	/**
	 * Import menu kept between calls so that onImport can hide it when the import button is
	 * pressed again while the menu is showing.
	 */
	ContextMenu importMenu;

	/**
	 * Last user passed to setUser; setPatient passes it back to setUser so that edit rights are
	 * checked again against the new patient.
	 */
	private CUser m_CUser;
	/**
	 * Current patient, or null when no patient is loaded; a null value makes updateImageList show
	 * an empty tree and reset the category toggle texts.
	 */
	CPatient m_CPatient;

	/**
	 * Image dates, in the integer form stored on the images, that the date filter hides. Day and
	 * year check boxes add and remove entries, and resetFilters clears the list.
	 */
	LinkedList<Integer> denied_dates = new LinkedList<Integer>();

	/**
	 * When not null, only images contained in this list, compared by object identity, are shown;
	 * null means the tooth filter is off. navigatorSelectionChanged sets it and resetFilters
	 * clears it.
	 */
	LinkedList<CDecodedImage> m_tooth_range_images;

	/**
	 * Per-category counters shown on the category toggles. updateImageList resets them before its
	 * pass and isImageFiltered increments them, so they count images hidden by category filters
	 * too, but never images of sub-type 140.
	 */
	private int m_2DImageCount;
	private int m_3DImageCount;
	private int m_CADCAMImageCount;
	private int m_SmileDesignImageCount;
	private int m_ModelAnalyserImageCount;
	private int m_AttachmentsImageCount;

	/**
	 * Row index of the centred carousel item; -1 means not yet chosen, so setCarouselImages
	 * centres on the middle row. carousel_pos_max holds the number of visible rows and is an
	 * exclusive bound.
	 */
	int carousel_pos = -1;
	int carousel_pos_max = -1;

	/**
	 * Volatile because the waiter thread started by onCarouselScroll polls it while the FX thread
	 * sets it at the start of an animation and clears it when the animation's finish handler runs.
	 */
	volatile boolean animation_running = false;

	/**
	 * All image boxes
	 */
	volatile Hashtable<TreeItem<IImage>, VBox> m_ImageBoxes;
	/**
	 * Thumbnail views and date labels per tree item, rebuilt together with m_ImageBoxes by
	 * setCarouselImages; setSizeAndAnimationKeys skips an item that is missing from the box or
	 * view table.
	 */
	@SuppressWarnings("unused")
	volatile Hashtable<TreeItem<IImage>, ImageView> m_ImageViews;
	@SuppressWarnings("unused")
	volatile Hashtable<TreeItem<IImage>, Label> m_ImageLabels;

	/**
	 * setCarouselPositions indexes this array by an image's sort type, so the label order has to
	 * match the sort type values; the separators array runs in step with it.
	 */
	@SuppressWarnings("unused")
	volatile Label[] sort_type_labels;
	@SuppressWarnings("unused")
	volatile Separator[] sort_type_separators;
	/**
	 * Date labels keyed by the integer image date, created hidden by setCarouselImages and shown
	 * and placed only when the tile layout groups by date.
	 */
	@SuppressWarnings("unused")
	volatile Hashtable<Integer, Label> m_DateLabels;
	/**
	 * Builds the whole view and returns its outer box. It must run before setPatient, setUser or
	 * updateImageList, which use the controls it creates, and it registers this object with the
	 * imaging service so that imagesLoaded can trigger rebuilds.
	 */
	public Node createPanel(IRxApplication app) {
		m_App = app;

		// Either of the two licences is enough; the same test is repeated in onImport, where a
		// local variable of the same name shadows this field.
		smileEnabled = m_App.isFeatureLicensed(152) || m_App.isFeatureLicensed(153);

		VBox module_content_m = new VBox(16);
		module_content = new HBox(16);

		//left top
		Label personalInfoLabel = new Label(ResResource.L_PERSONAL_INFORMATION);
		// The "hero-label" style id is the shared title style; the comments and patient-data
		// titles use it as well.
		personalInfoLabel.setId("hero-label");
				
		
		Label firstn = new Label(ResourceLabels.L_FirstName);
		// Caption labels use a translucent grey so that the values, in blue, stand out next to
		// them.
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

		// Fixed 100 by 100 canvas; updatePatientImage scales to this size, so changing it here
		// also requires changing the scale factor there.
		image = new Canvas(100, 100);
		HBox imagebox = new HBox(image);
		imagebox.setAlignment(Pos.TOP_RIGHT);
		
		HBox infobox = new HBox(26, infobox1, infobox2, imagebox);
	
		// edit button
		edit = new Button(RxText.L_EDIT);
		// Registers the button under a resource key and a card suffix with the usage tracker; the
		// other registrations in this method follow the same pattern.
		UsageTrackingTools.register(edit, "RxText.L_EDIT", "_Personal_information_card");
		
		// Opens the person-information popup. The button starts disabled and only setUser enables
		// it, depending on the user's permissions and the patient assignment.
		edit.setOnAction((ActionEvent ae) -> _lambda$createPanel$1(ae));
		edit.setDisable(true);

		VBox editbox = new VBox(edit);
		VBox.setVgrow(editbox, Priority.SOMETIMES);
		editbox.setAlignment(Pos.BOTTOM_LEFT);

		// getHidingSetting returns true when the cards were last minimized, and also when no user
		// is logged in yet, so in that case the cards start minimized.
		boolean max = (!getHidingSetting());

		
		Button maxPersonInfoButton = FxTools.createImageButton("i_maximize_primary.png", "i_maximize_selected.png");
		Group labelHolder = new Group(personalInfoLabel);
		 AnchorPane findby = new AnchorPane(labelHolder, maxPersonInfoButton);
		 AnchorPane.setLeftAnchor(labelHolder, 0.0);
		 AnchorPane.setRightAnchor(maxPersonInfoButton, 0.0);
		 
         // Shifts the maximize button 16 pixels right and 8 up so that it sits in the card's
         // top-right padding corner instead of inside the content.
         maxPersonInfoButton.setTranslateX(16);
         maxPersonInfoButton.setTranslateY(-8);
         
         
      // The box content depends on the stored state. The listener below keeps a title rotated by
      // -90 degrees centred in the narrow minimized card by setting its layoutY to half its width,
      // for example 60 for a title 120 pixels wide.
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

     
      // Maximized start: the button shows the minimize icons, and the box holds the header, the
      // info rows and the edit button.
      if (max) {
			 ImageView imageView = FxTools.createImageView("i_minimize_primary.png");
			 ImageView imageView_s = FxTools.createImageView("i_minimize_selected.png");
				maxPersonInfoButton.setGraphic(imageView);
				// The normal and selected graphics are stored in the button's properties under
				// fixed keys; the toggle handler replaces them under the same keys whenever the
				// state flips.
				maxPersonInfoButton.getProperties().put("Romexis.Button.Normal", imageView);
				maxPersonInfoButton.getProperties().put("Romexis.Button.Selected", imageView_s);
				 nuff = new VBox(16, findby, infobox, editbox);
				// The maximized flag lives in the box's properties; the toggle handler and both
				// click forwarders read it back to decide the direction, so it must be set on
				// every branch.
				nuff.getProperties().put("Romexis.VBox.Maximized", true);		     
      } else {
			      // Minimized start: only the header remains, and the rotated title is kept
			      // centred by the width listener, which the maximize branch of the handler
			      // removes again.
			      nuff = new VBox(16,findby);
			      personalInfoLabel.widthProperty().addListener(width_to_layout);
			      personalInfoLabel.setRotate(-90);
			      nuff.getProperties().put("Romexis.VBox.Maximized", false);
		}
           
              final VBox fnuff = nuff;
				VBox.setVgrow(nuff, Priority.ALWAYS);		
        // Wraps the box in a card with 16 pixels of padding; the card's shadow group is the node
        // that gets sized and placed in the layout.
        FxTools.ShadowCard card = FxTools.createShadowCard(16, fnuff);
				VBox.setVgrow(card.m_ShadowGroup, Priority.ALWAYS);

		//right top
		Label personCommentsLabel = new Label(ResResource.L_REG_COMMENTS);
		// Same title style as the personal-information card.
		personCommentsLabel.setId("hero-label");

		freeAccess = new CheckBox(ResResource.L_FREE_ACCESS);
		UsageTrackingTools.register(freeAccess, "ResResource.L_FREE_ACCESS", "_Comments_card");

		comments = new TextArea();
		UsageTrackingTools.setOnlyIdForRobot(comments, "ResResource.L_REG_COMMENTS");
		VBox.setVgrow(comments, Priority.ALWAYS);

		comments.setPrefWidth(312);

		// save button
		save = new Button(RxText.L_SAVE);
		// Save starts disabled; setUser enables it together with edit when the user may change
		// this patient.
		UsageTrackingTools.register(save, "RxText.L_SAVE", "_Comments_card");

		// Saves through a RegistrationCardPanel: loads the current patient and user into it,
		// copies the comment text and the free-access state onto its fields, and calls
		// onSavePatient(true). Only on success does it take the returned patient and ask the
		// patient module, later on the FX thread, to update the application's current patient.
		EventHandler<ActionEvent> eh = new EventHandler<ActionEvent>() {
	    

			@Override
			public void handle(ActionEvent e) {

				// With no patient loaded a click does nothing.
				if (m_CPatient != null) {
					RegistrationCardPanel rcp = new RegistrationCardPanel(m_App, m_App.getResourceProxy(),
							m_App.getImagingProxy(), false, null);

					rcp.setPatient(m_CPatient);
					rcp.setUser(m_App.getCurrentUser(), null);
					String com = comments.getText();
					rcp.m_CommentsField.setText(com);

					rcp.m_FreeAccessCheckBox.setSelected(freeAccess.isSelected());

					boolean res = rcp.onSavePatient(true);
					if (res) {
						m_CPatient = rcp.getPatient();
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

		// Cancel reloads the comment text and free-access state from the stored patient,
		// discarding edits that were not saved.
		cancel.setOnAction((ActionEvent ae) -> _lambda$createPanel$2(ae));
     
		// The comments card repeats the header pattern of the first card, but its own maximize
		// button is hidden below, so only the first card's button toggles both.
		Group labelHolder2 = new Group(personCommentsLabel);
		Button max_findby2 = FxTools.createImageButton("i_maximize_primary.png", "i_maximize_selected.png");
       AnchorPane findby2 = new AnchorPane(labelHolder2,max_findby2);
       AnchorPane.setLeftAnchor(labelHolder2, 0.0);
		 AnchorPane.setRightAnchor(max_findby2, 0.0);
		  max_findby2.setTranslateX(16);
		    max_findby2.setTranslateY(-8);
		    // Change listener to update layout Y based on width
		      ChangeListener<Number> width_to_layout2 = new ChangeListener<Number>() {
		          // Same centring rule as width_to_layout, applied to the comments title.
		          @Override
		          public void changed(ObservableValue<? extends Number> obs, Number oldVal, Number newVal) {
		              // Update layout Y to be half of the new width
		        	  personCommentsLabel.setLayoutY(newVal.doubleValue() / 2.0);
		              labelHolder2.setTranslateX(-10);
		          }
		      };
	
     VBox nuff2 = null;
	  // Uses the same stored state as the first card, so both cards always start in the same mode.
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

		
		// Height is fixed at 400 for the first card; equal min, pref and max widths of 360 when
		// maximized or 80 when minimized stop the layout from stretching either card.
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
        // One handler toggles both cards: the flag on the first box decides the direction, both
        // boxes are refilled, the titles are turned upright or rotated, the icons are swapped, and
        // the new state is saved per user through updateHidingSetting.
        EventHandler<MouseEvent> handler = new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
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
		        	// Once the title is upright the width listener has to go, otherwise later
		        	// width changes would move it down again; the minimize branch does not add it
		        	// back and instead sets layoutY once.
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
						// Saves "not hiding", so the next panel built for this user starts
						// maximized.
						updateHidingSetting(false);
		        } else {
		        	newsize = 80;
		            // Minimize panel
		            fnuff.getChildren().clear();
		            fnuff.getChildren().addAll(findby);
		        	fnuff2.getChildren().clear();
		        	fnuff2.getChildren().addAll(findby2);
        			labelHolder.setTranslateX(-10);
        			// Half the current width, as the listener would compute it; for example a
        			// title 120 pixels wide gets layoutY 60 after the -90 degree turn.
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
	          // Both cards get the same width: 360 when maximized, 80 when minimized.
	          card.m_ShadowGroup.setMinWidth(newsize);
	        	card.m_ShadowGroup.setMaxWidth(newsize);
	        	card.m_ShadowGroup.setPrefWidth(newsize);
				card2.m_ShadowGroup.setMinWidth(newsize);
				card2.m_ShadowGroup.setMaxWidth(newsize);
				card2.m_ShadowGroup.setPrefWidth(newsize);
			}
        };
 
        // A click anywhere on either card only toggles while minimized, because the forwarders
        // check the flag first; clicking a maximized card therefore never collapses it, while the
        // button toggles in both directions.
        card.m_ShadowGroup.setOnMouseClicked((MouseEvent event) -> _lambda$createPanel$3(fnuff, handler, event));
        card2.m_ShadowGroup.setOnMouseClicked((MouseEvent event) -> _lambda$createPanel$4(fnuff, handler, event));
        maxPersonInfoButton.setOnMouseClicked(handler);
		
		VBox module_content_v = new VBox(16, card.m_ShadowGroup, card2.m_ShadowGroup); // personalinfo, comments
		// The comments card's button stays hidden, so the two cards cannot be toggled separately.
		max_findby2.setVisible(false);
		
        Label temp_label3 = new Label(ResResource.L_PATIENT_DATA);
        temp_label3.setId("hero-label");
        // The three view-mode buttons share a toggle group, and their default style classes are
        // replaced by pill classes so they render as one joined control.
        sort_carousel = FxTools.createImageRadioButton("i_sort_carousel_primary.png", "i_sort_carousel_selected.png");
        sort_category = FxTools.createImageRadioButton("i_sort_category_primary.png", "i_sort_category_selected.png");
        sort_tiles = FxTools.createImageRadioButton("i_sort_tiles_primary.png", "i_sort_tiles_selected.png");
        
        UsageTrackingTools.register(sort_carousel, "sort_carousel");
        UsageTrackingTools.register(sort_category, "sort_category");
        UsageTrackingTools.register(sort_tiles, "sort_tiles");
        
        ToggleGroup g1 = new ToggleGroup();
        sort_tiles.setToggleGroup(g1);
        sort_category.setToggleGroup(g1);
        sort_carousel.setToggleGroup(g1);
        sort_carousel.getStyleClass().clear();
        sort_category.getStyleClass().clear();
        sort_tiles.getStyleClass().clear();
        sort_carousel.getStyleClass().add("toggle-button-left-pill");
        sort_category.getStyleClass().add("toggle-button-center-pill");
        sort_tiles.getStyleClass().add("toggle-button-right-pill");
        // Carousel mode is the starting mode, which matches the split-pane layout built further
        // down.
        sort_carousel.setSelected(true);
        HBox sort_buttons = new HBox(0, sort_carousel, sort_category, sort_tiles);
        ToggleButton settings = FxTools.createImageToggleButton("i_browser_settings_primary.png", "i_browser_settings_selected.png");
        UsageTrackingTools.register(settings, "settings");
        // Opens the settings popup with the sort direction, thumbnail size and date-grouping
        // options.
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
        
        // Only the short 2D and 3D labels get a minimum width, so they keep a usable size even
        // when their count suffix is absent.
        toggle_2d.setMinWidth(48);
        toggle_3d.setMinWidth(48);
     
                
        Button reset_filters =  FxTools.createImageButton("i_trim_reset.png", "i_trim_reset_s.png");
        // Clears every filter and then runs filterImageList so the sub-type row and the image list
        // follow.
        reset_filters.setOnAction((ActionEvent ae) -> _lambda$createPanel$12(ae));
        
        UsageTrackingTools.register(reset_filters, "reset_filters");
        
		HBox cat_buttons = new HBox(8, toggle_2d, toggle_3d, toggle_cadcam, toggle_smiledesign, toggle_modelanalyser, toggle_attachments, reset_filters);
		// In standalone mode the category buttons are replaced by an empty row, so no category
		// filtering is offered.
		if (UITools.isSmileDesignStandalone()) {
			cat_buttons = new HBox(8);
		}
        date_filter = FxTools.createImageToggleButton("i_calendar_primary.png", "i_calendar_selected.png");
        tooth_filter = FxTools.createImageToggleButton("i_teeth_chart_primary.png", "i_teeth_chart_selected.png");
        // Caps the tooth button at the calendar button's preferred height so the two line up.
        tooth_filter.setMaxHeight(date_filter.getPrefHeight());
        UsageTrackingTools.register(date_filter, "ResImg.L_FILTER_BY_DATE");
        UsageTrackingTools.register(tooth_filter, "ResImg.L_FILTER_BY_TOOTH_NUMBER");
        
        
		HBox sel_buttons = new HBox(8, tooth_filter, date_filter);
		// Standalone mode keeps only the date filter.
		if (UITools.isSmileDesignStandalone()) {
			sel_buttons = new HBox(8, date_filter);
		}

        // Two growing spacers centre the category buttons between the sort controls and the
        // selection filters.
        HBox empty1 = new HBox(); //center filters
        HBox empty2 = new HBox();
        HBox.setHgrow(empty1, Priority.ALWAYS);
        HBox.setHgrow(empty2, Priority.ALWAYS);
        
		HBox filter_buttons_1 = new HBox(16, sort_buttons, settings, empty1, cat_buttons, empty2, sel_buttons );
		filter_buttons_2 = new HBox(16);
		filter_buttons_2.setStyle("-fx-border-color:#eceff1;-fx-border-radius:4;");
		filter_buttons_2.setPrefHeight(32);
		// The second filter row starts transparent and outside the layout; filterImageList adds it
		// and fades it in on demand.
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
        
        
        // Every category and sub-type toggle runs the same handler: filterImageList shows or hides
        // the sub-type buttons and rebuilds the image list.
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

        if (!UITools.isSmileDesignStandalone()) {
            // In standalone mode the sub-type row stays empty even when it is shown.
            filter_buttons_2.getChildren().addAll(tb_study, tb_pan, tb_cbct, tb_ceph, tb_photo, tb_intra, tb_volume, tb_surface, tb_proface);
		}
		 filter_buttons = new VBox(8, filter_buttons_1);
		 
		 table = new TreeTableView();
		 // The root only holds the top-level rows and is never displayed.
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
	        // Constrained resizing spreads the table width over the columns; the table menu button
	        // lets users show hidden columns such as evaluation.
	        table.setColumnResizePolicy(TreeTableView.CONSTRAINED_RESIZE_POLICY);
	        table.setTableMenuButtonVisible(true);
	        // The evaluation column starts hidden and can be turned on from the table menu.
	        evalCol.setVisible(false);

	        // Initial sort is newest exposure first; updateImageList applies the same order again
	        // after each rebuild.
	        expDateCol.setSortType(TreeTableColumn.SortType.DESCENDING);
	        table.getSortOrder().add(expDateCol);

	       
	        // The maximum widths are far above any real width, so they never cap a column;
	        // comment, diagnosis and info get twice the value of the other columns.
	        imageCol.setMaxWidth(1f * Integer.MAX_VALUE * 10);
	        expDateCol.setMaxWidth(1f * Integer.MAX_VALUE * 10);
	        updDateCol.setMaxWidth(1f * Integer.MAX_VALUE * 10);
	        commentCol.setMaxWidth(1f * Integer.MAX_VALUE * 20);
	        toothSitesCol.setMaxWidth(1f * Integer.MAX_VALUE * 10);
	        diagCol.setMaxWidth(1f * Integer.MAX_VALUE * 20);
	        infoCol.setMaxWidth(1f * Integer.MAX_VALUE * 20);

	        // Each row gets its own context menu and an event filter that swallows even-count
	        // primary clicks; see rowFactory.
	        table.setRowFactory(treeTableView -> _lambda$createPanel$14(treeTableView));
	        
	        // Cell values are read from the row's IImage by the static column helpers further
	        // down.
	        imageCol.setCellValueFactory(param -> _lambda$createPanel$15(param));


	        expDateCol.setCellValueFactory(param -> _lambda$createPanel$16(param));

	        // Shows the LocalDateTime in its ISO text with the 'T' between date and time replaced
	        // by a space; the column still sorts on the LocalDateTime value itself.
	        expDateCol.setCellFactory(new FxTools.AbstractConvertTCellFactory<IImage, LocalDateTime>() {

	            @Override
	            public String convert(LocalDateTime value) {
	                return value.toString().replace('T', ' ');
	            }
	        });

	        updDateCol.setCellValueFactory(param -> _lambda$createPanel$18(param));

	        updDateCol.setCellFactory(new FxTools.AbstractConvertTCellFactory<IImage, LocalDateTime>() {

	            @Override
	            public String convert(LocalDateTime value) {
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
		// 200 pixels is the carousel strip height; a minimum of 0 lets the split pane shrink the
		// strip below that.
		m_CarouselStackHBox.setPrefHeight(200);
		m_CarouselStackHBox.setMinHeight(0);
		HBox.setHgrow(m_CarouselStackLayout, Priority.ALWAYS);
		HBox.setHgrow(m_CarouselStackHBox, Priority.ALWAYS);
		
		  VBox padding_box = new VBox(table);
	        // 24 pixels of top padding separate the table from the carousel strip above it.
	        padding_box.setPadding(new Insets(24, 0, 0, 0));

		// create date_filter_box
        date_filter_box = new VBox(6);
        // The date filter sits in a 104-pixel wide scroll pane without scroll bars;
        // onDateFilterToggled adds it to the carousel row and removes it again.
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
        // The tooth chart reports selections to navigatorSelectionChanged; updateImageList feeds
        // it the full, unfiltered image list.
        m_ToothRangePanel = new ToothRangePanel(0, 0, false, false, true);
        m_ToothRangePanel.addSelectionListener(this);
        tooth_range.setContent(m_ToothRangePanel);
        // Springs on both sides centre the Swing tooth chart horizontally.
        HBox tooth_filter_hbox = new HBox(0.0, FxTools.addHSpring(), tooth_range, FxTools.addHSpring());
		
        // Scroll pane around the carousel. Both bars are off in carousel mode; the mode handler
        // turns the vertical bar on as needed and stops height fitting for the tile modes.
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
        
        // On width changes, deferred to a later pulse: carousel mode keeps the 200-pixel strip,
        // while tile modes take the full row height minus the tooth chart's height when the tooth
        // filter is shown.
        carousel_date_hbox.widthProperty()
        .addListener((InvalidationListener)(e)->{
	        Platform.runLater(()->{	
	        	if (sort_carousel.isSelected()) {
	        		m_CarouselStackHBox.setPrefHeight(200);
	        	}
	        	else {
	        	m_CarouselStackHBox.setPrefHeight(carousel_date_hbox.getHeight() - (tooth_filter.isSelected()?tooth_filter_hbox.getHeight():0));
	        	}
	        });
               });
        // A height change re-lays the thumbnails and passes true, so the table selection is moved
        // to the centred item as well.
        carousel_date_hbox.heightProperty()
        .addListener((InvalidationListener)(e)-> Platform.runLater(()-> setCarouselPositions(true)));
        date_filter.setOnAction((ActionEvent e) -> _lambda$createPanel$30(carousel_date_hbox, scrollPaneDateFilter, e));
        // The carousel row goes on top and the padded table below; the divider is made invisible
        // and placed at 25 percent of the height.
        sp = new SplitPane(carousel_date_hbox, padding_box);
        sp.setOrientation(Orientation.VERTICAL);
        sp.setStyle("-fx-box-border:transparent;");
        // hide divider
        for (Node node : sp.lookupAll(".split-pane-divider")) {
            node.setVisible(false);
        }
        sp.setDividerPosition(0, 0.25);
        
        VBox.setVgrow(sp, Priority.ALWAYS);
        
        
        // Shows or hides the tooth chart above the carousel and moves the split divider by the
        // chart's height; see onToothFilterToggled.
        tooth_filter.setOnAction((ActionEvent e) -> _lambda$createPanel$32(tooth_filter_hbox, tooth_filter_carousel_vbox, e));
        FxTools.ShadowCard card3 = FxTools.createShadowCard(16, temp_label3, filter_buttons, sp);
        GridPane pane = new GridPane();
        pane.setHgap(4);
        pane.setVgap(2);
		// carousel mode shows the carousel above the table in a split pane, other modes show only the carousel area
		EventHandler<ActionEvent> mode = new EventHandler<ActionEvent>() {

		// Carousel mode takes the carousel row out of the card when it sits there directly, builds
		// a new split pane around it and the table, and restores the fixed 200-pixel strip.
		// Category and tile modes move the bare carousel row into the card in place of the split
		// pane and turn on vertical scrolling.
		@Override
		public void handle(ActionEvent e) {
		if (sort_carousel.isSelected()) {
			card3.m_Card.getChildren().remove(carousel_date_hbox);
			
			scroll.setFitToHeight(true);
	        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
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
			Platform.runLater(()-> setCarouselPositions(true));
			 
		}
		else {

			
			// Switching between category and tile mode leaves the node tree as it is and only
			// re-lays the thumbnails.
			if (card3.m_Card.getChildren().contains(carousel_date_hbox)) {
				setCarouselPositions(false);
				return;
			}
			card3.m_Card.getChildren().remove(sp);
			card3.m_Card.getChildren().add(carousel_date_hbox);
			VBox.setVgrow(carousel_date_hbox, Priority.ALWAYS);
			HBox.setHgrow(carousel_date_hbox, Priority.ALWAYS);
			scroll.setFitToHeight(false);
	        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
			Platform.runLater(()-> setCarouselPositions(false));
		}
		}
	};
        
        
        
	 	sort_carousel.setOnAction(mode);
	 	sort_category.setOnAction(mode);
        sort_tiles.setOnAction(mode);
        
       // Stored for later access to the patient-data card's content box.
       m_PatientData = card3.m_Card;
        VBox.setVgrow(card3.m_ShadowGroup, Priority.ALWAYS);
        HBox.setHgrow(card3.m_ShadowGroup, Priority.ALWAYS);
        VBox.setVgrow(module_content_v, Priority.ALWAYS);
        module_content.getChildren().add(module_content_v);
        module_content.getChildren().add(card3.m_ShadowGroup);
        VBox.setVgrow(module_content, Priority.ALWAYS);
        HBox.setHgrow(module_content, Priority.ALWAYS);
		 
		 // Hosts the Swing capture toolbar; caching with the SPEED hint lets the node be drawn
		 // from a cached bitmap.
		 m_SwingNode = new SwingNode();

	     m_SwingNode.setCache(true);
	     m_SwingNode.setCacheHint(CacheHint.SPEED);
	     
	     // createToolBar also fills the button lists that setPatient enables and disables.
	     JPanel tools = createToolBar();
	     m_SwingNode.setContent(tools);
	     
	   FxTools.ShadowCard card4 = FxTools.createShadowCard(0,m_SwingNode);
	     card4.m_Card.setStyle("-fx-padding:4 16 2 16;");
	     HBox.setHgrow(card4.m_ShadowGroup, Priority.ALWAYS);
	     module_content_m.getChildren().add(card4.m_ShadowGroup);
	     module_content_m.getChildren().add(module_content);
        // After this registration the imaging service calls imagesLoaded, which rebuilds the list
        // with updateImageList.
        IImagingServices imgService = app.getServiceProvider(IImagingServices.class);
        imgService.registerImageLoadListener(this);

        return module_content_m;
	}
    /**
     * One menu serves a row or a clicked thumbnail. Its onShowing handler rearranges the items for
     * the selected image before each show: photos (type 4) get the set-as-photo item and, when
     * licensed, an extra open item; other images lose them. The base order is open, edit comment,
     * set as photo, move, separator, inactivate.
     */
    private ContextMenu createContextMenu() {
        ContextMenu rowMenu = new ContextMenu();
        final MenuItem openItem = new MenuItem(RxText.L_OPEN);
        UsageTrackingTools.register(openItem, "RxText.L_OPEN");
        openItem.setOnAction((ActionEvent event) -> {
            _lambda$createContextMenu$34(event);
        });
        final MenuItem removeItem = new MenuItem(RxText.L_INACTIVATE);
        UsageTrackingTools.register(removeItem, "RxText.L_INACTIVATE");
        removeItem.setOnAction((ActionEvent event) -> {
            _lambda$createContextMenu$35(event);
        });
        final MenuItem openItemSmileDesign = new MenuItem(ResResource.L_OPENIN_SMILEDESIGN);
        UsageTrackingTools.register(openItemSmileDesign, "ResResource.L_OPENIN_SMILEDESIGN");
        openItemSmileDesign.setOnAction((ActionEvent event) -> {
            _lambda$createContextMenu$37(event);
        });
        final MenuItem editCommentItem = new MenuItem(ResImg.L_SET_COMMENT);
        UsageTrackingTools.register(editCommentItem, "ResImg.L_SET_COMMENT");
        editCommentItem.setOnAction((ActionEvent event) -> {
            _lambda$createContextMenu$39(event);
        }); 
        final MenuItem setAsPhotoItem = new MenuItem(ResImg.L_ASSIGN_PHOTO);
        UsageTrackingTools.register(setAsPhotoItem, "ResImg.L_ASSIGN_PHOTO");
        setAsPhotoItem.setOnAction((ActionEvent event) -> {
            _lambda$createContextMenu$40(event);
        }); 
        SeparatorMenuItem separator = new SeparatorMenuItem();
        rowMenu.setOnShowing(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
            	// With no selection the items stay as they were arranged last time.
            	if( table.getSelectionModel().getSelectedIndex() < 0 )
            	{
            		return;
            	}
            	IImage iimage = table.getSelectionModel().getSelectedItem().getValue();
                CDecodedImage cdi = iimage.m_CDImage;
            	
                
            	if(smileEnabled && !UITools.isSmileDesignStandalone() )
            	{
	            	if( cdi!=null && cdi.getImageType() == 4 ) // photo
	            	{
	            		// The menu object is reused across shows, so the contains check stops the
	            		// item from being inserted a second time.
	            		if( !rowMenu.getItems().contains(openItemSmileDesign))
	            		{
	            			rowMenu.getItems().add(1,openItemSmileDesign);
	            		}
	            	}
	            	else
	            	{
	            		rowMenu.getItems().remove(openItemSmileDesign);
	            	}
	                // For photos the open item's text changes to the 2D-module label, because the
	                // inserted item below it opens the photo in the other module.
	                if( smileEnabled && !UITools.isSmileDesignStandalone() && cdi!=null && cdi.getImageType() == 4 )
	                {
	                	openItem.setText(ResResource.L_OPENIN_2DMODULE);
	                }
	                else
	                {
	                	openItem.setText(RxText.L_OPEN);
	                }
            	}
                
            	if(cdi!=null && cdi.getImageType() == 4)
            	{
            		// Set-as-photo goes just above the separator. For example with open, the
            		// inserted item, edit comment, move and separator, indexOf returns 4 and the
            		// item lands between move and separator.
            		int idx = rowMenu.getItems().indexOf(separator); 
            		if(!rowMenu.getItems().contains(setAsPhotoItem))
            		{
            			rowMenu.getItems().add(idx,setAsPhotoItem);
            		}
            	}
            	else
            	{
            		rowMenu.getItems().remove(setAsPhotoItem);
            	}
            }
        });
        MenuItem moveItem = new MenuItem(ResImg.L_MOVE_IMAGE);
        moveItem.setOnAction((ActionEvent event) -> {
            _lambda$createContextMenu$42(event);
        });
        
        
        rowMenu.getItems().addAll(openItem, editCommentItem,setAsPhotoItem, moveItem, separator,removeItem);
        return rowMenu;
    }

    /**
     * Reads per-user global setting 1002: a stored "1" means the cards were minimized. A missing
     * setting gives false, a missing user gives true, and a non-numeric stored value makes
     * parseInt throw NumberFormatException.
     */
    private boolean getHidingSetting() {
    	CUser cuser = m_App.getCurrentUser();
    	if( cuser == null ) {
    		RxLogWriter.LOG.debug("FilesPanelFx:getHidingSetting: no user set yet!");
    		return true;
    	}
    	GlobalSetting gs = RxSettings.getGlobalSetting(1002, cuser.getPersonID());
    	if( gs== null || gs.getStringValue()==null ) return false;
    	else {
    		int val = Integer.parseInt(gs.getStringValue());
    		if( val == 1 ) return true;
    		else return false;
    	}
    }

    /**
     * Stores "1" for minimized or "0" for maximized under setting 1002 for the current user;
     * without a user nothing is stored.
     */
    private void updateHidingSetting(boolean hiding) {
    	CUser cuser = m_App.getCurrentUser();
    	if( cuser == null ) return;
    	RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(1002,hiding?"1":"0",cuser.getPersonID(),m_App.getBaseProxy());
    }

    /**
     * Saves a comment and returns the text that was stored, or null when nothing was stored. Study
     * thumbnails (type 9999) put the comment on the linked study and show it after the template
     * description; other images update or insert the comment image attribute through the imaging
     * proxy.
     */
    private String updateImageComment(CDecodedImage cdi, String comment) {
    	CImage cimage = cdi.getCImage();
    	
    	if(cimage.getImageType() == 9999) {
    		// study thumbnail: the comment goes to the linked study
            CStudy cstudy = cdi.getThumbnailLinkedStudy();
            // Works on a copy of the study with the new comment, zeroed update date and time, and
            // the current user as updater. If the proxy call throws, the error is logged and the
            // local copy still replaces the study object.
            if( cstudy!=null) {
            	Study newStudy = new Study(cstudy.getStudy());
                newStudy.setStudyComment(comment);
                newStudy.setUpdatedDate(0);
                newStudy.setUpdatedTime(0);
                newStudy.setUpdatedBy(m_App.getCurrentUser().getPersonID());
                try {
                    // refresh/update study
                	newStudy = m_App.getImagingProxy().updateStudy(cstudy.getStudy(), newStudy);                	
                }
                catch(Exception ex) { RxLogWriter.LOG.error(ex); }
                cstudy.setStudy(newStudy);
            }
            
            String scom = null;
            // With no linked study there is no template, so the stored text is just the comment;
            // both null leave scom null.
            String tem = cstudy!=null ? cstudy.getCTemplate().getTemplate().getDescription() : null;
            if(tem!=null)scom = tem;
            if(comment!=null) {
            	if(scom!=null) {
            		// The template prefix is cut by its length plus one separator character, only
            		// when the comment starts with it. For example, with template "Ceph", the
            		// comment "Ceph lateral" becomes "lateral" and the stored text becomes "Ceph
            		// lateral" again.
            		if(comment.startsWith(tem+" "))
            			comment = comment.substring(tem.length()+1);
            		else if(comment.equals(tem))
            			comment = "";
            		scom=scom+" "+comment;
            	}else scom = comment;
            }
            
            // scom is null only when there is neither a template description nor a comment;
            // nothing is replaced then, and the method returns null.
            if(scom!=null)cimage.replaceAttribute(CImage.AT_IMAGE_COMMENTS,scom);
            return scom;
    	}
    	
    	String t = comment;
        // Blank or whitespace-only input becomes null. No new attribute is inserted for it, while
        // an existing attribute is updated to a null value.
        if( t.trim().length()< 1 ) t = null;
        ImageAttrib olda = cimage.getAttrib(CImage.AT_IMAGE_COMMENTS);
        // Keeps a separate copy of the old text so that the duplicate check below compares against
        // the value as it was before the attribute object was copied.
        String oldsval = olda!=null && olda.getStringValue()!=null ?  new String(olda.getStringValue()) : null;
        if( olda!=null) {
        	olda = new ImageAttrib(olda);
        	if( olda.getStringValue()!=null)
        		olda.setStringValue(new String(olda.getStringValue()));
        }
        ImageAttrib ia = null;
        // An attribute id of 1 or more means the comment already exists, so it is updated; an
        // unchanged text returns null so that the caller leaves the row as it is.
        if(olda!=null&& olda.getAttribID()>=1) {
        	RxLogWriter.LOG.debug("FilesPanelFx:updateImageComment:update comment attrib:"+t);
            ia = new ImageAttrib(olda);
            if( oldsval!=null && oldsval.equals(t) ) {
            	RxLogWriter.LOG.debug("FilesPanelFx:updateImageComment:no need to update duplicate attrib:"+t);
            	return null;
            }
        }else{
        	RxLogWriter.LOG.debug("FilesPanelFx:updateImageComment:insert new comment attrib:"+t);
            olda = null;
        	// Insert path: a new attribute of type 2 for this image. A null text has nothing to
        	// insert and returns null.
        	ia = new ImageAttrib();
        	ia.setAttribType(2);
            ia.setImageID(cimage.getImageID());
            if( t == null ) {
            	RxLogWriter.LOG.debug("FilesPanelFx:updateImageComment:no need to insert new null attrib:"+t);
            	return null;
            }
        }
        ia.setStringValue(t);
        ia.setUpdatedBy(m_App.getCurrentUser().getPersonID());
        try {
            // The old attribute goes in as well, null on the insert path; the attribute the proxy
            // returns replaces the image's local copy, and any exception is logged and ends in
            // null.
            ImageAttrib inserted = m_App.getImagingProxy().updateImageAttrib(olda,ia);
            cimage.replaceAttribute(inserted);
            return t;
        }
        catch(Exception ex) {
        	RxLogWriter.LOG.debug("FilesPanelFx:updateImageComment:error updating comment attrib");
            RxLogWriter.LOG.error(ex);
        }
        return null;
    }

    /**
     * Clears all category and sub-type toggles, the denied dates, the tooth selection and both
     * filter panels; it does not rebuild the list itself. setSelected fires no action event, so
     * the date and tooth handlers are called directly to take their panels out of the layout.
     */
    private void resetFilters(){
    	// runs on the FX thread, directly or deferred
    	Runnable reset = () -> {
			// The body always runs on the FX thread: at once when called there, otherwise queued
			// with runLater.
			toggle_2d.setSelected(false);
			toggle_3d.setSelected(false);
			toggle_cadcam.setSelected(false);
			toggle_smiledesign.setSelected(false);
			toggle_modelanalyser.setSelected(false);
			toggle_attachments.setSelected(false);
			tb_study.setSelected(false);
			tb_pan.setSelected(false);
			tb_cbct.setSelected(false);
			tb_ceph.setSelected(false);
			tb_photo.setSelected(false);
			tb_intra.setSelected(false);
			tb_volume.setSelected(false);
			tb_surface.setSelected(false);
			tb_proface.setSelected(false);
			denied_dates.clear();
			m_tooth_range_images = null;
			m_ToothRangePanel.clearSelection();
			if( date_filter.isSelected() ) {
				date_filter.setSelected(false);
				date_filter.onActionProperty().getValue().handle(new ActionEvent());
			}
			if( tooth_filter.isSelected() ) {
				tooth_filter.setSelected(false);
				tooth_filter.onActionProperty().getValue().handle(new ActionEvent());
			}
		};
		if(Platform.isFxApplicationThread()){
			reset.run();
		}else{
			Platform.runLater(reset); 
		}
    }

    /**
     * Shows the sub-type buttons of the selected 2D and 3D categories, fades the second filter row
     * to opacity 1 when any category is selected or to 0 when none is, and then rebuilds the list.
     * For example, selecting 2D from a clean state adds the row, fades it from 0 to 1 over 150 ms
     * and shows the six 2D buttons.
     */
    private void filterImageList(){
		double cur_opa = filter_buttons_2.getOpacity();
		double target_opa = 0.0;
		if( toggle_2d.isSelected() ) enable2DFilters();
		else disable2DFilters();
		if( toggle_3d.isSelected() ) enable3DFilters();
		else disable3DFilters();
		if( !toggle_2d.isSelected() &&
				!toggle_3d.isSelected() &&
				!toggle_cadcam.isSelected() &&
				!toggle_smiledesign.isSelected() &&
				!toggle_modelanalyser.isSelected() &&
				!toggle_attachments.isSelected()
				){
			target_opa = 0.0;
		}else{
			target_opa = 1.0;
			// The row has to be in the layout before it can fade in; onFilterAnimationFinished
			// takes it out after a fade to 0.
			if( !filter_buttons.getChildren().contains(filter_buttons_2) ) filter_buttons.getChildren().add(filter_buttons_2);
		}
		final double ftarget_opa = target_opa;
		if( cur_opa!=target_opa)
		{
			// fade the sub filter row in or out
			Timeline timeline = new Timeline();
			// No animation runs when the row already has the target opacity, for example when a
			// second category is selected while one already is.
			KeyFrame key = new KeyFrame(Duration.millis(150),
					new KeyValue(filter_buttons_2.opacityProperty(),target_opa, Interpolator.EASE_IN));
			timeline.getKeyFrames().add(key);   
			timeline.play();
			timeline.setOnFinished(event -> _lambda$filterImageList$44(ftarget_opa, event));
		}
		// The list is rebuilt at once and does not wait for the fade.
		updateImageList();
    }

    /**
     * Hides all sub-type buttons; setPatient calls this without clearing the toggles' selected
     * states.
     */
    private void disableFilters() {
    	disable2DFilters();
    	disable3DFilters();
    }

	/**
	 * Visibility and managed state change together, so hidden buttons also give up their space in
	 * the row.
	 */
	private void enable2DFilters() {
		tb_study.setVisible(true);
		tb_pan.setVisible(true);
		tb_cbct.setVisible(true);
		tb_ceph.setVisible(true);
		tb_photo.setVisible(true);
		tb_intra.setVisible(true);
		tb_study.setManaged(true);
		tb_pan.setManaged(true);
		tb_cbct.setManaged(true);
		tb_ceph.setManaged(true);
		tb_photo.setManaged(true);
		tb_intra.setManaged(true);
	}

	private void disable2DFilters() {
		tb_study.setVisible(false);
		tb_pan.setVisible(false);
		tb_cbct.setVisible(false);
		tb_ceph.setVisible(false);
		tb_photo.setVisible(false);
		tb_intra.setVisible(false);
		tb_study.setManaged(false);
		tb_pan.setManaged(false);
		tb_cbct.setManaged(false);
		tb_ceph.setManaged(false);
		tb_photo.setManaged(false);
		tb_intra.setManaged(false);
	}

	private void enable3DFilters() {
		tb_volume.setVisible(true);
		tb_surface.setVisible(true);
		tb_proface.setVisible(true);
		tb_volume.setManaged(true);
		tb_surface.setManaged(true);
		tb_proface.setManaged(true);
	}

	private void disable3DFilters() {
		tb_volume.setVisible(false);
		tb_surface.setVisible(false);
		tb_proface.setVisible(false);
		tb_volume.setManaged(false);
		tb_surface.setManaged(false);
		tb_proface.setManaged(false);
	}

    /**
     * Returns true to hide the image. Sub-type 140 is always hidden and never counted; every other
     * image is counted per category first. With no category selected nothing is hidden. Otherwise
     * the result starts as hidden and a matching selected category clears it.
     */
    private boolean isImageFiltered(CDecodedImage cdi) {
		// Category tests: volume is type 5 sub-type 1 and surface is type 8, CAD/CAM is type 9
		// sub-type 130, model analyser is type 12, attachments are type 9 with any other sub-type;
		// 2D follows ImageTypeUtil.
		boolean is2d = ImageTypeUtil.is2DImage(cdi.getCImage());
		boolean is3d = (cdi.getImageType() == 5 && 
		                   cdi.getImageInfo().getImageSubType() == 1) ||   // Volume
		            		   cdi.getImageType() == 8;
        boolean isCADCAM = cdi.getImageType() == 9 &&
                    cdi.getImageInfo().getImageSubType() == 130;
		boolean isSmileDesign = cdi.getCImage().isSmileDesignIntraPhotoImage() || cdi.getCImage().isSmileDesignSmilePhotoImage();
		boolean isModelAnalyser = cdi.getImageType() == 12;
		boolean isAttachments = cdi.getImageType() == 9 &&
                		cdi.getImageInfo().getImageSubType() != 130;;			
		if(cdi.getImageInfo().getImageSubType()==140) {
			return true;
		}
		// Counting happens before the filter checks, so the numbers on the toggles still show
		// images that the current filter hides.
		if( is2d) m_2DImageCount++;
		if( is3d) m_3DImageCount++;
		if( isCADCAM) m_CADCAMImageCount++;
		if( isSmileDesign) m_SmileDesignImageCount++;
		if( isModelAnalyser) m_ModelAnalyserImageCount++;
		if( isAttachments) m_AttachmentsImageCount++;							
                    
		if( !toggle_2d.isSelected() &&
			!toggle_3d.isSelected() &&
			!toggle_cadcam.isSelected() &&
			!toggle_smiledesign.isSelected() &&
			!toggle_modelanalyser.isSelected() &&
			!toggle_attachments.isSelected()
			) return false; // no filtering
		else {
			boolean result = true;
			// if 2D is selected, check the selected 2D filter
			if( toggle_2d.isSelected() ) {
				// With 2D selected but no sub-type chosen, every 2D image is kept. Once sub-types
				// are chosen, a 2D image is kept only if one of them matches; for example with
				// only Pano selected, type 1 is kept and a type 2 ceph stays hidden.
				if( is2d ) {
					if( !tb_study.isSelected() &&
						!tb_pan.isSelected()   &&
						!tb_cbct.isSelected()  &&
						!tb_ceph.isSelected()  &&
						!tb_intra.isSelected() &&
						!tb_photo.isSelected()) {
						result = false;	// nothing was selected so filter out by default
					}
                    else {
                         boolean result2 = true; // default leave in
                         // The sub-type matches run against the raw type codes: 9999 study, 1
                         // pano, type 5 sub-type 2 CBCT slice, 2 ceph, 3 intra, 4 photo.
                         if( tb_study.isSelected() && cdi.getImageType() ==  9999 )          result2 = false;
						 if( tb_pan.isSelected()   && cdi.getImageType() ==  1 ) result2 = false;
                         if( tb_cbct.isSelected()  && cdi.getImageType() ==  5 && 
                    	                cdi.getImageInfo().getImageSubType() ==  2 )                                             result2 = false; // cbct slice
						 if( tb_ceph.isSelected()  && cdi.getImageType() ==  2 )          result2 = false;
						 if( tb_intra.isSelected() && cdi.getImageType() ==  3) result2 = false;
						 if( tb_photo.isSelected() && cdi.getImageType() ==  4 )          result2 = false;
						 result = result2;
                    }
				}
			}
			// if 3D is selected, check the selected 3D filter
			if( toggle_3d.isSelected() ) {
				// Same rule for 3D: no sub-type chosen keeps every 3D image, while chosen
				// sub-types keep only matching images.
				if( is3d ) {
					if( !tb_volume.isSelected() &&
							!tb_surface.isSelected() &&
							!tb_proface.isSelected()
								){
						result = false; // nothing was selected so filter out
					}
					else {
						boolean result2 = true; // default leave in
						// A surface counts as the ProFace kind when its first surface overlay has
						// type 8; a surface without overlays is never that kind.
						boolean isproface = false;
						if( !cdi.getCImage().getCSurfaceOverlays().isEmpty() ) {
							if( cdi.getCImage().getCSurfaceOverlays().getFirst().getType() == 8) isproface = true;
						}
						if( tb_volume.isSelected() && cdi.getImageType() == 5 && 
								cdi.getImageInfo().getImageSubType() == 1   ) result2 = false;
						if( tb_surface.isSelected() && cdi.getImageType()  == 8 && !isproface) result2 = false;   // regular, non-proface surface
						if( tb_proface.isSelected() && isproface ) result2 = false; // proface surface 
						result = result2;
					}
				}  
			} 
			// The other categories have no sub-types, so a match simply keeps the image.
			if( toggle_cadcam.isSelected() ) {
				if( isCADCAM ) {
					result = false; 
				}
				
			}
			if( toggle_smiledesign.isSelected() ) {
				if( isSmileDesign) {
					result = false; 
				}			
			}
			if( toggle_modelanalyser.isSelected() ) {
				if( isModelAnalyser) {
					result = false; 
				}	
			}
			if( toggle_attachments.isSelected() ) {
				if( isAttachments) {
					result = false; 
				}	
			}
			return result;
		}
    }
    /**
     * Data for one 3D toolbar button: icon names, tooltip, title, usage-tracking text and the
     * command keys that the button runs in order through executeRxCommands.
     */
    public static class ButtonIngredients {
        private String iconStr;
        private String selectedIconStr;
        private String toolTip;
        private String textTitle;
        private String textForTracking;
        private IRxCommandKey[] commands;

        public ButtonIngredients(String iconStr, String selectedIconStr, String toolTip, String textTitle, String textForTrackign, IRxCommandKey ... commands) {
            this.iconStr = iconStr;
            this.selectedIconStr = selectedIconStr;
            this.toolTip = toolTip;
            this.textTitle = textTitle;
            this.textForTracking = textForTrackign;
            this.commands = commands;
        }

        public String getIconStr() {
            return this.iconStr;
        }

        public String getSelectedIconStr() {
            return this.selectedIconStr;
        }

        public String getToolTip() {
            return this.toolTip;
        }

        public String getTextTitle() {
            return this.textTitle;
        }

        public String getTextForTracking() {
            return this.textForTracking;
        }

        public IRxCommandKey[] getCommands() {
            return this.commands;
        }
    }

    /**
     * Each entry is {icon, selected icon, tooltip, title, tracking id}. The list stays empty when
     * licence 50 or 153 is active or the permission check on 164 returns true; otherwise it lists,
     * in order, the capture buttons that are enabled, then the camera, scanner and TWAIN entries,
     * and last one entry per TWAIN source switched on in the database.
     */
    public static LinkedList<String[]> getTwoDeeCaptureButtons(IRxApplication app) {
        LinkedList<String[]> buttons = new LinkedList<String[]>();
        if (app.isFeatureLicensed(50)) {
            return buttons;
        }
        if (app.getCurrentUser().hasPermission(164, true)) {
            return buttons;
        }
        if (app.isFeatureLicensed(153)) {
            return buttons;
        }
        IBaseProxy baseProxy = app.getBaseProxy();
        // Capture needs local setting 34 equal to 1 and a true isDidapiAvailable from the imaging
        // service.
        boolean captureEnabled = CLocalSettings.getIntVal(34) == 1;
        IImagingServices twodee = app.getServiceProvider(IImagingServices.class);
        captureEnabled = captureEnabled && twodee.isDidapiAvailable();
        // The pano button is also added when capture is off but the boolean capture property is
        // set.
        if (captureEnabled || RxProperties.getBoolProperty(RxProperties.KEY_B_VISO_CAPTURE)) {
            buttons.add(new String[]{"icon_xpan.png", "icon_xpan_s.png", ResImg.L_PANORAMIC_EXP, ResImg.L_TB_H_PAN_EXP, "ResImg.L_TB_H_PAN_EXP"});
        }
        if (captureEnabled) {
            buttons.add(new String[]{"icon_xceph.png", "icon_xceph_s.png", ResImg.L_CEPHALOMETRIC_EXP, ResImg.L_TB_H_CEPH_EXP, "ResImg.L_TB_H_CEPH_EXP"});
            buttons.add(new String[]{"icon_xintra_study.png", "icon_xintra_study_s.png", ResImg.L_INTRA_STUDY_EXP, ResImg.L_TB_H_INTRA_STUDY, "ResImg.L_TB_H_INTRA_STUDY"});
            buttons.add(new String[]{"icon_xintra.png", "icon_xintra_s.png", ResImg.L_INTRA_EXP, ResImg.L_TB_H_INTRA_EXP, "ResImg.L_TB_H_INTRA_EXP"});
        }
        // The camera entry is always present once the early returns are passed.
        buttons.add(new String[]{"icon_cam.png", "icon_cam_s.png", ResImg.L_CAPTURE_CAM, ResImg.L_TB_H_INTRA_CAM, "ResImg.L_TB_H_INTRA_CAM"});
        if (ServerSettingConstants.isServerSettingEnabled(baseProxy, "SOLANNA_CONTROLSERVER_ENABLED")) {
            buttons.add(new String[]{"i_solanna.png", "i_solanna_s.png", ResImg.L_CAPTURE_SOLANNA, ResImg.L_TB_H_SOLANNA_VISION, "ResImg.L_TB_H_SOLANNA_VISION"});
        }
        if (CLocalSettings.getIntVal(308) == 1) {
            buttons.add(new String[]{"icon_twain_psp_scanner_study.png", "icon_twain_psp_scanner_study_s.png", ResImg.L_INTRA_PSP_EXP_STUDY, ResImg.L_TB_H_PROSCANNER_STUDY, "ResImg.L_TB_H_PROSCANNER_STUDY"});
            buttons.add(new String[]{"icon_twain_psp_scanner.png", "icon_twain_psp_scanner_s.png", ResImg.L_INTRA_PSP_EXP, ResImg.L_TB_H_PROSCANNER, "ResImg.L_TB_H_PROSCANNER"});
        }
        if (CLocalSettings.getIntVal(3108) == 1) {
            // Setting 3115 adds the study variant before the single-image entry, and only while
            // setting 3108 is on.
            if (CLocalSettings.getIntVal(3115) == 1) {
                buttons.add(new String[]{"icon_proscanner_2_study.png", "icon_proscanner_2_s.png", ResImg.L_INTRA_PSP_EXP_STUDY, ResImg.L_TB_H_PROSCANNER_2_STUDY, "ResImg.L_TB_H_PROSCANNER_2_STUDY"});
            }
            buttons.add(new String[]{"icon_proscanner_2.png", "icon_proscanner_2_s.png", ResImg.L_INTRA_PSP_EXP, ResImg.L_TB_H_PROSCANNER_2, "ResImg.L_TB_H_PROSCANNER_2"});
        }
        buttons.add(new String[]{"icon_twain.png", "icon_twain_s.png", ResImg.TIP_TWAIN, ResImg.L_TB_H_TWAIN_CAPTURE, "ResImg.L_TB_H_TWAIN_CAPTURE"});
        HashSet<TwainSource> sources = TwainSource.getTwainSourcesFromDb();
        for (TwainSource ts : sources) {
            String lt;
            String tt;
            String selectedIcon;
            String toolbarIcon;
            // Per-source settings: 13 switches the source on, 16 and 17 give the icons (with TWAIN
            // defaults), 15 the tooltip and 14 the title; these entries have an empty tracking id.
            if (ts.getIntSetting(13, 0) == 0) continue;
            toolbarIcon = ts.getStringSetting(16, "icon_twain.png");
            selectedIcon = ts.getStringSetting(17, "icon_twain_s.png");
            tt = ts.getStringSetting(15, "");
            lt = ts.getStringSetting(14, "");
            buttons.add(new String[]{toolbarIcon, selectedIcon, tt, lt, ""});
        }
        return buttons;
    }

    /**
     * 3D buttons need local setting 12 equal to 1, licence 101, and a false result from the
     * permission check on 165. When any of these fails the list is empty; otherwise it holds four
     * buttons, and the stitching icon depends on the medical property.
     */
    public static LinkedList<ButtonIngredients> getThreeDeeCaptureButtons(IRxApplication app) {
        boolean m_3DModuleEnabled = CLocalSettings.getIntVal(12) == 1;
        if (app.getCurrentUser().hasPermission(165, true)) {
            m_3DModuleEnabled = false;
        }
        if (!app.isFeatureLicensed(101)) {
            m_3DModuleEnabled = false;
        }
        LinkedList<ButtonIngredients> buttons = new LinkedList<ButtonIngredients>();
        if (!m_3DModuleEnabled) {
            return buttons;
        }
        buttons.add(new ButtonIngredients("i_xpan.png", "i_xpan_s.png", ResImg.TIP_CAPTURE, ResImg.L_TB_3DH_CAPTURE, "ResImg.L_TB_3DH_CAPTURE", RxCommandKey.OPEN_3D_MODULE, RxCommandKey.Module3D.CAPTURE_3D));
        buttons.add(new ButtonIngredients("i_ximpression.png", "i_ximpression_s.png", ResImg.TIP_IMPRESSION_CAPTURE, ResImg.L_IMPRESSION_CAPTURE, "ResImg.L_IMPRESSION_CAPTURE", RxCommandKey.OPEN_3D_MODULE, RxCommandKey.Module3D.CAPTURE_IMPRESSION));
        buttons.add(new ButtonIngredients("icon_xartefact.png", "icon_xartefact_s.png", ResImg.TIP_ARTEFACT_REMOVAL, ResImg.L_TB_3DH_ARTEFACT_REMOVAL, "ResImg.L_TB_3DH_ARTEFACT_REMOVAL", RxCommandKey.Module3D.OPEN_EXPLORER_MODULE, RxCommandKey.Module3D.ARTEFACT_REMOVAL));
        if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)) {
            buttons.add(new ButtonIngredients("i_stitch2.png", "i_stitch2_s.png", ResImg.TIP_STITCHING, ResImg.L_TB_3DH_STITCHING, "ResImg.L_TB_3DH_STITCHING", RxCommandKey.Module3D.OPEN_EXPLORER_MODULE, RxCommandKey.Module3D.STICH_3D));
        } else {
            buttons.add(new ButtonIngredients("i_stitch.png", "i_stitch_s.png", ResImg.TIP_STITCHING, ResImg.L_TB_3DH_STITCHING, "ResImg.L_TB_3DH_STITCHING", RxCommandKey.Module3D.OPEN_EXPLORER_MODULE, RxCommandKey.Module3D.STICH_3D));
        }
        return buttons;
    }

    /**
     * No CAD/CAM buttons on macOS, when the permission check on 169 returns true, or without
     * licence 31; licence 32 adds scan-and-design after scan-only.
     */
    public static LinkedList<String[]> getCadCamCaptureButtons(IRxApplication app) {
        LinkedList<String[]> buttons = new LinkedList<String[]>();
        if (UITools.isMac()) {
            return buttons;
        }
        if (app.getCurrentUser().hasPermission(169, true)) {
            return buttons;
        }
        if (!app.isFeatureLicensed(31)) {
            return buttons;
        }
        buttons.add(new String[]{"i_plancad_newscan_only.png", "i_plancad_newscan_only_s.png", ResImg.TIP_SCAN_ONLY, ResImg.L_SCAN_ONLY, "ResImg.L_SCAN_ONLY"});
        if (app.isFeatureLicensed(32)) {
            buttons.add(new String[]{"i_plancad_newscan.png", "i_plancad_newscan_s.png", ResImg.TIP_SCAN_AND_DESIGN, ResImg.L_SCAN_AND_DESIGN, "ResImg.L_SCAN_AND_DESIGN"});
        }
        return buttons;
    }

    /**
     * The models module needs a platform other than macOS, licence 195, and a false result from
     * the permission check on 181; onImport uses the same test for its models item.
     */
    private static boolean modelsModuleLicensedAndAllowed(IRxApplication app) {
        if (UITools.isMac()) {
            return false;
        }
        if (!app.isFeatureLicensed(195)) {
            return false;
        }
        if (app.getCurrentUser().hasPermission(181, true)) {
            return false;
        }
        return true;
    }

    public static LinkedList<String[]> getModelsCaptureButtons(IRxApplication app) {
        LinkedList<String[]> buttons = new LinkedList<String[]>();
        if (!FilesPanelFx.modelsModuleLicensedAndAllowed(app)) {
            return buttons;
        }
        buttons.add(new String[]{"i_plancad_newscan_models.png", "i_plancad_newscan_models_s.png", ResImg.TIP_START_MODEL_ANALYSER_SCAN, ResImg.L_SCAN_ONLY, "ResImg.L_SCAN_ONLY"});
        return buttons;
    }

    /**
     * Builds the Swing toolbar: import and export are always present, and the 2D, 3D, CAD/CAM and
     * models groups only when their lists are not empty, with horizontal glue between groups. The
     * buttons are also put into the lists that setPatient enables and disables.
     */
    private JPanel createToolBar() {
        Action action = null;
        AbstractButton button = null;
        action = new AbstractAction(){

            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                FilesPanelFx.this.onImport();
            }
        };
        button = UITools.createButton(action, ResImg.loadIcon("icon_import.png", false), ResImg.loadIcon("icon_import_s.png", false), ResImg.TIP_IMPORT, false, ResImg.L_IMPORT, "ResImg.TIP_IMPORT");
        button.putClientProperty("Romexis.cornerMenu", Boolean.TRUE);
        this.m_ImportButtons.add(button);
        action = new AbstractAction(){
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                FilesPanelFx.this.onExport();
            }
        };
        button = UITools.createButton(action, ResImg.loadIcon("i_export_32.png", false), ResImg.loadIcon("i_export_32_s.png", false), ResImg.TIP_EXPORT, false, ResImg.L_EXPORT, "ResImg.TIP_EXPORT");
        this.m_ExportButtons.add(button);
        action = new AbstractAction(){

            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // All 2D buttons share one action; twoDeeAction reads the pressed component's name
                // to decide which button to press in the 2D module.
                FilesPanelFx.twoDeeAction(FilesPanelFx.this.m_App, e.getSource(), true);
            }
        };
        LinkedList<String[]> twodeebuttons = FilesPanelFx.getTwoDeeCaptureButtons(this.m_App);
        for (String[] labels : twodeebuttons) {
            button = UITools.createButton(action, ResImg.loadIcon(labels[0], false), ResImg.loadIcon(labels[1], false), labels[2], false, labels[3], labels[4]);
            this.m_2DButtons.add(button);
        }
        for (ButtonIngredients bi : FilesPanelFx.getThreeDeeCaptureButtons(this.m_App)) {
            // Each 3D button gets its own action that captures its command keys.
            action = new AbstractAction(){
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    FilesPanelFx.this.executeRxCommands(bi.getCommands());
                }
            };
            button = UITools.createButton(action, ResImg.loadIcon(bi.getIconStr(), false), ResImg.loadIcon(bi.getSelectedIconStr(), false), bi.getToolTip(), false, bi.getTextTitle(), bi.textForTracking);
            this.m_3DButtons.add(button);
        }
        action = new AbstractAction(){

            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // The source is cast to JLabel, and cadcamCapture compares its name with the
                // scan-only and scan-and-design labels, so the button names must equal those texts
                // for anything to start.
                FilesPanelFx.cadcamCapture(FilesPanelFx.this.m_App, ((JLabel)e.getSource()).getName());
            }
        };
        for (String[] labels : FilesPanelFx.getCadCamCaptureButtons(this.m_App)) {
            button = UITools.createButton(action, ResImg.loadIcon(labels[0], false), ResImg.loadIcon(labels[1], false), labels[2], false, labels[3], labels[4]);
            this.m_CADCAMButtons.add(button);
        }
        action = new AbstractAction(){

            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                FilesPanelFx.modelsCapture(FilesPanelFx.this.m_App, e.getSource());
            }
        };
        for (String[] labels : FilesPanelFx.getModelsCaptureButtons(this.m_App)) {
            button = UITools.createButton(action, ResImg.loadIcon(labels[0], false), ResImg.loadIcon(labels[1], false), labels[2], false, labels[3], labels[4]);
            this.m_ModelsButtons.add(button);
        }
        // The panel is registered as the main files toolbar before its group panels are added.
        JPanel buttons = PanelFactory.createEmptyPanel(0);
        buttons.setBackground(java.awt.Color.WHITE);
        RomexisToolBar.registerMainToolBar(buttons, RomexisToolBar.TOOLBAR_MAIN_FILES_HORIZONTAL, ResApp.T_FILES);
        buttons.add(RomexisToolBar.createToolBarPanel(ResImg.L_IMPORT, this.m_ImportButtons, 0, RomexisToolBar.TOOLBAR_MAIN_FILES_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_FILES_HORIZONTAL_S1, false, true));
        buttons.add(Box.createHorizontalGlue());
        if (!this.m_2DButtons.isEmpty()) {
            buttons.add(RomexisToolBar.createToolBarPanel("2D", this.m_2DButtons, 0, RomexisToolBar.TOOLBAR_MAIN_FILES_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_FILES_HORIZONTAL_S2, false, true));
            buttons.add(Box.createHorizontalGlue());
        }
        if (!this.m_3DButtons.isEmpty()) {
            buttons.add(RomexisToolBar.createToolBarPanel("3D", this.m_3DButtons, 0, RomexisToolBar.TOOLBAR_MAIN_FILES_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_FILES_HORIZONTAL_S3, false, true));
            buttons.add(Box.createHorizontalGlue());
        }
        if (!this.m_CADCAMButtons.isEmpty()) {
            buttons.add(RomexisToolBar.createToolBarPanel(ResApp.T_CADCAM, this.m_CADCAMButtons, 0, RomexisToolBar.TOOLBAR_MAIN_FILES_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_FILES_HORIZONTAL_S4, false, true));
            buttons.add(Box.createHorizontalGlue());
        }
        if (!this.m_ModelsButtons.isEmpty()) {
            buttons.add(RomexisToolBar.createToolBarPanel(ResApp.T_ORTHO_SHORT, this.m_ModelsButtons, 0, RomexisToolBar.TOOLBAR_MAIN_FILES_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_FILES_HORIZONTAL_S5, false, true));
            buttons.add(Box.createHorizontalGlue());
        }
        buttons.add(RomexisToolBar.createToolBarPanel(ResImg.L_EXPORT, this.m_ExportButtons, 0, RomexisToolBar.TOOLBAR_MAIN_FILES_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_FILES_HORIZONTAL_S6, false, true));
        return buttons;
    }

    /**
     * Optionally switches to the 2D module on the Swing thread, then presses the named button
     * there after one second. The name comes from a JLabel source or a plain String; anything else
     * is logged. Without the imaging service nothing happens.
     */
    public static void twoDeeAction(IRxApplication app, final Object source, final boolean gototwoodee) {
        final IImagingServices twodee = app.getServiceProvider(IImagingServices.class);
        if (twodee != null) {
            if (gototwoodee) {
                SwingUtilities.invokeLater(() -> app.selectModule((IRxModule)twodee, true));
            }
            if (source instanceof JLabel) {
                JLabel sb = (JLabel)source;
                if (sb.getName() != null) {
                    // Both the 2D module switch and the delayed button press go through the Swing
                    // event queue, so the press is queued after the module switch.
                    FilesPanelFx.runModuleButtonPressDelayed((IRxModule)twodee, sb.getName(), 1000);
                } else {
                    RxLogWriter.LOG.debug("FilesPanelFx:twoDeeCapture:no name:" + source.getClass().getName());
                }
            } else if (source instanceof String) {
                FilesPanelFx.runModuleButtonPressDelayed((IRxModule)twodee, (String)source, 1000);
            } else {
                RxLogWriter.LOG.debug("FilesPanelFx:twoDeeCapture:unknown:" + source.getClass().getName());
            }
        }
    }

    /**
     * Sleeps on a new thread and then queues the button press on the Swing thread; an interrupt
     * ends the sleep early and the press still happens.
     */
    private static void runModuleButtonPressDelayed(final IRxModule module, final String buttonName, final int delayInMillis) {
        new Thread(() -> {
            try {
                Thread.sleep(delayInMillis);
            } catch (InterruptedException e1) {
            }
            SwingUtilities.invokeLater(() -> module.pressButton(buttonName));
        }).start();
    }

    /**
     * Selects the smile-design module, then after one second on a new thread calls importCaseFile
     * on the Swing thread; the delayInMillis variable does not change the 1000 ms sleep.
     */
    public static void smileDesignImport(IRxApplication app) {
        app.setSelectedModule("SmileDesign", true);
        final int delayInMillis = 1000;
        new Thread(() -> {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e1) {
            }
            SwingUtilities.invokeLater(() -> {
                ISmileDesignServices modsmile = app.getServiceProvider(ISmileDesignServices.class);
                modsmile.importCaseFile();
            });
        }).start();
    }

    /**
     * Runs the command keys in the given order, for example opening a module and then starting an
     * action in it.
     */
    public void executeRxCommands(IRxCommandKey ... actions) {
        RxCommandExecutor.execute(actions);
    }

    /**
     * A null source or a name that matches neither label does nothing.
     */
    public static void cadcamCapture(IRxApplication app, String source) {
        if (source != null) {
            if (source.equals(ResImg.L_SCAN_ONLY)) {
                RxCommandExecutor.execute(RxCommandKey.OPEN_CADCAM_MODULE, RxCommandKey.CadCamUI.START_SCAN_ONLY);
            } else if (source.equals(ResImg.L_SCAN_AND_DESIGN)) {
                RxCommandExecutor.execute(RxCommandKey.OPEN_CADCAM_MODULE, RxCommandKey.CadCamUI.START_SCAN_AND_DESIGN);
            }
        }
    }

    /**
     * Both arguments are ignored; the command pair always opens the model analyser and starts
     * scanning.
     */
    public static void modelsCapture(IRxApplication app, Object source) {
        RxCommandExecutor.execute(RxCommandKey.OPEN_MODEL_ANALYSER_MODULE, RxCommandKey.ModelAnalyserUI.START_SCANNING);
    }

    public static void modelsImport() {
        RxCommandExecutor.execute(RxCommandKey.OPEN_MODEL_ANALYSER_MODULE, RxCommandKey.ModelAnalyserUI.IMPORT);
    }
    /**
     * Runs on the FX thread. With licence 153 it goes straight to the smile-design import;
     * otherwise a second press hides a showing menu, and a new menu is built each time. For
     * example, with smile licensed but no CAD/CAM or models licences the items are 2D, 3D,
     * separator, smile import, separator, DICOMDIR, separator, attachments.
     */
    private void onImport() {
        Platform.runLater(()->{
            // Smile Design
            if(m_App.isFeatureLicensed(153)){
                smileDesignImport(m_App);
                return ;
            }
            // importMenu still points to the last menu, so a second press while it is showing
            // closes it instead of opening another.
            if( importMenu != null && importMenu.isShowing() ) {
                importMenu.hide();
                return ;
            }

            importMenu = new javafx.scene.control.ContextMenu();
            //Menus erzeugen
            MenuItem import2DItem = new MenuItem(ResBase.L_2D_IMPORT);
            UsageTrackingTools.register(import2DItem,"2D Import");
            import2DItem.setOnAction((ActionEvent event)->{
                _lambda$null$50(event);
            });

            MenuItem importSDItem = new MenuItem(ResBase.L_SMILE_DESIGN_IMPORT);
            UsageTrackingTools.register(importSDItem,"Smile Design Import");
            importSDItem.setOnAction((ActionEvent event)->{
                _lambda$null$51(event);
            });

            MenuItem import3DItem = new MenuItem(ResBase.L_3D_IMPORT);
            UsageTrackingTools.register(import3DItem, "3D Import");
            import3DItem.setOnAction((ActionEvent event)->{
                _lambda$null$52(event);
            });

            javafx.scene.control.MenuItem importModelsItem = null;
            {
                // The models item exists only when modelsModuleLicensedAndAllowed passes;
                // otherwise it stays null and is skipped below.
                boolean LICENSE_MODELS_active = modelsModuleLicensedAndAllowed(m_App);

                if(LICENSE_MODELS_active){
                    importModelsItem = new MenuItem(ResBase.L_MODEL_ANALYSER_IMPORT);
                    UsageTrackingTools.register(importModelsItem, "Models Import");
                    importModelsItem.setOnAction((ActionEvent event)->{
                        _lambda$null$53(event);
                    });
                }
            }

            MenuItem importDICOMDIRItem = new MenuItem("DICOMDIR");
            UsageTrackingTools.register(importDICOMDIRItem, "DICOMDIR");
            importDICOMDIRItem.setOnAction((ActionEvent event)->{
                _lambda$null$54(event);
            });

            //Liste der MenuItems
            ArrayList<MenuItem> menuItems = new ArrayList<>();
            // Base order before the licence-dependent items; the smile items are inserted into
            // this list at positions 2 and 3 afterwards.
            java.util.Collections.addAll(menuItems, new MenuItem[]{
                import2DItem, import3DItem,new SeparatorMenuItem(), importDICOMDIRItem , new SeparatorMenuItem()
            } );

            boolean designLicensed = m_App.isFeatureLicensed(32);
            boolean scanLicensed = m_App.isFeatureLicensed(31);
            boolean millingLicensed = m_App.isFeatureLicensed(58);
            boolean anyCadCamLicenseActive = designLicensed || scanLicensed || millingLicensed;

            // CAD/CAM Cases - only if design or scan license is active
            if(designLicensed || scanLicensed ){
                MenuItem importCADCAMItem = new MenuItem(ResBase.L_CADCAM_CASES);
                UsageTrackingTools.register(importCADCAMItem, "CAD/CAM Cases");
                importCADCAMItem.setOnAction((ActionEvent event)->{
                    _lambda$null$56(event);
                });
                menuItems.add( importCADCAMItem );
            }

            // Import STL - only if design license is active
            if(designLicensed){
                MenuItem importCADModelItem = new MenuItem(ResBase.L_STLS_FOR_CADCAM);
                UsageTrackingTools.register(importCADModelItem, "CAD/CAM STL for Design");
                importCADModelItem.setOnAction((ActionEvent event) -> {
                    _lambda$null$58(event);
                });
                menuItems.add( importCADModelItem );
            }

            // Import STL for Milling - only if design or milling license is active
            if(designLicensed || millingLicensed ){
                MenuItem importMillingItem = new MenuItem(ResBase.L_STL_FOR_CADCAM_MILL);
                UsageTrackingTools.register(importMillingItem, "CAD/CAM STL for Milling");
                importMillingItem.setOnAction((ActionEvent event) ->{
                    _lambda$null$60(event);
                });
                menuItems.add( importMillingItem);
            }

            // The separator after the CAD/CAM block is added only when at least one of its three
            // licences is active.
            if(anyCadCamLicenseActive){
                menuItems.add(new SeparatorMenuItem());
            }

            if(importModelsItem != null){
                menuItems.add(importModelsItem);
                menuItems.add(new SeparatorMenuItem());
            }

            MenuItem importAttachment = new MenuItem(ResBase.L_ATTACHMENTS);
            UsageTrackingTools.register(importAttachment, "ResBase.L_ATTACHMENTS");
            importAttachment.setOnAction((ActionEvent event)->{
                _lambda$null$61(event);
            } );
            menuItems.add(importAttachment);


            boolean smileEnabled = m_App.isFeatureLicensed(152) || m_App.isFeatureLicensed(153);
            if(smileEnabled) {
                // Inserting at 2 and 3 puts a separator and the smile import between the 3D item
                // and the separator that precedes DICOMDIR.
                menuItems.add(2, new SeparatorMenuItem());
                menuItems.add(3, importSDItem);
            }


            //Liste der MenuItems dem ContextMenu zuweisen
            importMenu.getItems().addAll(menuItems);

            // Shown to the left of the toolbar's SwingNode, shifted 180 pixels across and 80 down.
            importMenu.show(m_SwingNode, Side.LEFT, 180, 80);
          });
    }

    /**
     * Exports the selected row as one file. The export permission is checked first; then the image
     * type picks the export kind, the user picks a target file, the folder is stored per
     * workstation, a patient-name subfolder is added when configured, and the file suffix comes
     * from the image format.
     */
    private void onExport() {
        if(!m_App.getPermissionService().authorizedForExport()){
            RxLogWriter.LOG.info("User has no permission to export images, aborting generic export...");
            return;
        }

        Platform.runLater(()->{
        final int EXPORT_2D = 1;
        final int EXPORT_3D = 2;
        final int EXPORT_3D_MODEL = 3;
        final int EXPORT_CADCAM = 4;
        final int EXPORT_ORTHO = 5;
        
        int exportType = -1;

        // see which node in the table is selected
        TreeItem<IImage> item = table.getSelectionModel().getSelectedItem();
        // Export needs a selected row; with none it only logs.
        if(item == null){
            RxLogWriter.LOG.debug("Nothing selected to export...");
            return;
        }

        // get image associated
        CDecodedImage cdiSelected = item.getValue().getCDImage();
        // 2D covers attachments (type 9 except sub-type 130), ceph, intra, pano, photo and CBCT
        // slices; volumes, surfaces and type 9 sub-type 130 have their own kinds; type 12 and
        // everything else show a not-supported message and stop.
        CImage cimageSelected = cdiSelected.getCImage();

        if((cimageSelected.getImageType() == 9 && cimageSelected.getImageSubType() != 130)
                || cimageSelected.getImageType() == 2 || cimageSelected.getImageType() == 3
                || cimageSelected.getImageType() == 1 || cimageSelected.getImageType() == 4
                || (cimageSelected.getImageType() == 5 && cimageSelected.getImageSubType() == 2)){
            exportType = EXPORT_2D;

        } else if(cimageSelected.getImageType() == 5 && cimageSelected.getImageSubType() == 1){
            exportType = EXPORT_3D;

        } else if(cimageSelected.getImageType() == 8){
            exportType = EXPORT_3D_MODEL;

        } else if (cimageSelected.getImageType() == 9 && cimageSelected.getImageSubType() == 130) {
            exportType = EXPORT_CADCAM;

        } else if( cimageSelected.getImageType() == 12) {
            exportType = EXPORT_ORTHO;
            RxLogWriter.LOG.info("Quick export not implemented for image type: " + cimageSelected.getImageType() + "  : " + cimageSelected.getImageSubType());
            SwingUtilities.invokeLater(()->{
                JOptionPane.showMessageDialog(m_App.getMainFrame(), ResBase.MSG_MA_QUICK_EXPORT_NOT_SUPPORTED,
                        ResBase.L_EXPORT, JOptionPane.INFORMATION_MESSAGE);
            });
            return;
            
        } else { 
            RxLogWriter.LOG.info("Quick export not implemented for image type: " + cimageSelected.getImageType() + "  : " + cimageSelected.getImageSubType());
            SwingUtilities.invokeLater(()->{
                JOptionPane.showMessageDialog(m_App.getMainFrame(), ResBase.MSG_QUICK_EXPORT_NOT_SUPPORTED,
                        ResBase.L_EXPORT, JOptionPane.INFORMATION_MESSAGE);
            });
            return;
        }

        //Einstellungen
        String oldFolder = CLocalSettings.getStringVal(1410);
        
        // create file chooser
        FileChooser fileChooser = new FileChooser();

        // check for old folder
        if (oldFolder != null) {
            // The last export folder, local setting 1410, is used as the start directory only if
            // it still exists as a directory.
            File oldDir = new File(oldFolder);
            if (oldDir.isDirectory()) {
                fileChooser.setInitialDirectory(oldDir);
            }
        }

        fileChooser.setTitle(ResBase.MSG_CHOOSE_TARGET_FOLDER_AND_FILE);
        // A null file means the user cancelled, and nothing is written.
        File file = fileChooser.showSaveDialog(null);

        if (file == null) {
            RxLogWriter.LOG.debug("File Export: no target file selected");
            return ;
        }

        //Folder
        String exportFolder = file.getParent();

        // save the new folder if necessary
        if (!exportFolder.equals(oldFolder)) {
            // A null old folder never equals the new one, so the first export always stores the
            // folder, provided the client workstation is known; failures are logged and the export
            // goes on.
            LocalSetting localSetting = new LocalSetting();
            localSetting.setStringValue(exportFolder);
            try {
                if (m_App.getClientWorkstation() != null) {
                    int deviceId = m_App.getClientWorkstation().getDeviceID();
                    DbTools.updateSetting(m_App.getBaseProxy(), 1410, deviceId, localSetting);
                }
            } catch (Exception e) {
                RxLogWriter.LOG.catching(e);
            }
        }

        boolean usePatientName = RxSettings.getGN(RxSettings.KEY_GN_PATIENT_EXPORT_USING_NAME, 0) == 1;
        // This branch reads m_CPatient and needs a patient loaded. Names are upper-cased, trimmed
        // and joined as LAST_FIRST; for example "Alpha " and "Beta" give the subfolder ALPHA_BETA.
        if (usePatientName) {
            String patientName = "";

            if (m_CPatient.getLastName() != null) {
                patientName += m_CPatient.getLastName().toUpperCase().trim();
            }

            if (m_CPatient.getFirstName() != null) {
                patientName += "_" + m_CPatient.getFirstName().toUpperCase().trim();
            }

            // An empty name (both parts null) leaves the folder unchanged; a missing subfolder is
            // created.
            if (patientName != null && patientName.length() > 0) {
                exportFolder += (FileTools.getFileSeparator() + patientName);

                File exportDir = new File(exportFolder);
                if (!exportDir.exists() || !exportDir.isDirectory()) {
                    exportDir.mkdirs();
                }
            }
        }        

        // build the name of the file
        String fileName = file.getName();

        // the format for the suffix
        String suff = "dcm";
        // The suffix is the image format in lower case, or "dcm" when the format is empty or null.
        if(cdiSelected.getImageInfo().getImageFormat() != null
                && !cdiSelected.getImageInfo().getImageFormat().isEmpty()) {
            suff = cdiSelected.getImageInfo().getImageFormat().toLowerCase(Locale.ROOT);
        }

        // build full path for the file to write
        String fileNameWithoutSuffix = fileName;

        // all uppercase VS all lowercase
        if (fileName.toLowerCase(Locale.ROOT).endsWith("." + suff)) {
            // A file name that already ends in the suffix, in any letter case, keeps it, and the
            // base name loses it: "Scan.JPG" gives base "Scan". Otherwise it is appended: "scan"
            // becomes "scan.jpg".
            fileNameWithoutSuffix = fileName.substring(0, fileName.lastIndexOf("."));
        } else {
            fileNameWithoutSuffix = fileName;
            fileName += ("." + suff);
        }

        String imagePath = exportFolder + FileTools.getFileSeparator() + fileName;
        File imageFile = new File(imagePath);
        // Makes sure the target folder exists, including the patient subfolder.
        imageFile.getParentFile().mkdirs();

        // CAD/CAM cases go through the same generic 2D export; the type-12 kind returned earlier
        // and never reaches this switch.
        switch(exportType){
            case EXPORT_2D: ExportTools.export2DViaGenericExport(m_App, m_CPatient, cdiSelected,exportFolder,fileName,fileNameWithoutSuffix, imagePath, suff, imageFile); break;
            case EXPORT_3D: ExportTools.export3DViaGenericExport(m_App, m_CPatient, cdiSelected,exportFolder,fileName,fileNameWithoutSuffix, imagePath); break;
            case EXPORT_3D_MODEL:ExportTools.export3DModel(m_App, m_CPatient, cdiSelected, exportFolder, fileNameWithoutSuffix);break;
            case EXPORT_CADCAM:ExportTools.export2DViaGenericExport(m_App, m_CPatient, cdiSelected,exportFolder,fileName,fileNameWithoutSuffix, imagePath, suff, imageFile);break;
        }

        });
    }

    /**
     * Stores the user, then enables edit and save for permission 55, or for permission 53 when the
     * loaded patient is assigned to this user; everything else disables them. Before createPanel
     * the user is only stored.
     */
    public void setUser(CUser user) {
        m_CUser = user;

        if( edit == null ){
            RxLogWriter.LOG.debug("FilesPanelFx:setUser:Fx GUI not yet initialized");
            return ;
        }

        boolean disable;
        if( m_CUser == null )
            disable = true;
        else if( m_CUser.hasPermission(55) )
            disable = false;
        else if( m_CUser.hasPermission(53) ) {
            if( m_CPatient == null )
                disable = true;
            else
                disable = ! m_CPatient.isAssignedTo(m_CUser.getPersonID());
        } else {
            disable = true;
        }

        Platform.runLater(()->{
            edit.setDisable(disable);
            save.setDisable(disable);
        });
    }

    /**
     * Writes a volume image as DICOM through DcmImage.saveImage with fixed options: the processed
     * image, no VOI LUT, no forced SOP classes or modalities. The client AE title comes from the
     * workstation's device id, so a client workstation must be set. Returns the names that
     * saveImage reports.
     */
    public LinkedList<String> exportDcmImageToFile(boolean anonymize,
                                                   boolean anonymizeNameOnly,
                                                   ExportCase exportCase,
                                                   int nCompressMode,
                                                   boolean enhancedCT,
                                                   CStudy cstudy,
                                                   String pathName,
                                                   CDecodedImage volumeImage
                                                  ) throws Exception {

        boolean useProcessedImage = true;
        boolean sendVOI_LUT = false;
        String[] forcedSOPClasses = null;
        String[] forcedModalities = null;

        Device m_ClientWorkstation = m_App.getClientWorkstation();
        String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());

        LinkedList<String> exportedNames = DcmImage.saveImage(clientAeTitle, exportCase.getCpatient(),
                volumeImage,
                useProcessedImage,
                enhancedCT,
                cstudy,
                pathName,
                null,
                false,
                false,
                anonymize,
                1,
                anonymizeNameOnly,
                sendVOI_LUT,
                forcedSOPClasses,
                forcedModalities,
                null,
                nCompressMode, null);
        return exportedNames;
    }

    /**
     * A null patient clears the filters first. Button states are set on the Swing thread; labels,
     * comments, free access and photo are set on the FX thread, followed by hiding the sub-type
     * buttons, re-checking edit rights and rebuilding the list.
     */
    public void setPatient(CPatient cpatient) {
        if( cpatient == null ){
            resetFilters();
        }
        m_CPatient = cpatient;
        SwingUtilities.invokeLater( ()->{
            boolean enabled = cpatient != null;
            for( AbstractButton b : m_ImportButtons )
                b.setEnabled(enabled);
            for( AbstractButton b : m_2DButtons )
                b.setEnabled(enabled);
            for( AbstractButton b : m_3DButtons )
                b.setEnabled(enabled);
            for( AbstractButton b : m_CADCAMButtons )
                b.setEnabled(enabled);
            for( AbstractButton b : m_ModelsButtons )
                b.setEnabled(enabled);
            for( AbstractButton b : m_ExportButtons )
                b.setEnabled(enabled);
        } );

        Platform.runLater(()->{
        if( cpatient == null ){
            firstr.setText("");
            lastr.setText("");
            idr.setText("");
            dobr.setText("");
            genderr.setText("");
            comments.setText("");
            freeAccess.setSelected(false);
            GraphicsContext gc = image.getGraphicsContext2D();
            gc.setFill(Color.WHITE);
            gc.fillRect(0,0,image.getWidth(),image.getHeight());
        } else {
            firstr.setText( cpatient.getFirstName() );
            lastr.setText( cpatient.getLastName() );
            idr.setText( cpatient.getDispID(0) );
            dobr.setText( cpatient.getBirthDate() );
            genderr.setText( cpatient.getGender() );
            String com;
            if( (com = cpatient.getAttribString(CPerson.AT_PATIENT_COMMENTS)) != null )
                comments.setText(com);
            else
                comments.setText("");
            Integer fa = cpatient.getAttribInteger(CPerson.AT_PATIENT_FREE_ACCESS);
            // Free access is on for any stored value other than 0; a missing attribute counts as
            // off.
            freeAccess.setSelected( fa != null && fa != 0 );
            updatePatientImage(cpatient);
        }

        disableFilters();
        // Edit rights can depend on the patient's assignment, so they are checked again for each
        // new patient.
        setUser(m_CUser);
        updateImageList();
      });
    }

    /**
     * Builds one table row from a decoded image: exposure and update timestamps, comment, tooth
     * sites, evaluation, diagnosis, a type label and an info text, optionally prefixed with
     * addInfo.
     */
    private FilterableTreeItem<FilesPanelFx.IImage> treeItemFromImage( final CDecodedImage cdi, String addInfo ) {
        int[] dates = RxTimeTools.dateArrFromInt(cdi.getImageInfo().getImageDate());//Datum
        LocalDate date;
        try{
            // The month element is treated as zero-based and gets 1 added; a date that LocalDate
            // rejects falls back to today.
            date = LocalDate.of(dates[0],dates[1]+1,dates[2]);
        }catch( Exception e ){
            date = LocalDate.now();
        }
        int[] times = RxTimeTools.timeArrFromInt(cdi.getImageInfo().getImageTime());//Zeit
        // An out-of-range exposure time makes atTime throw DateTimeException here, while the
        // update time below falls back to midnight instead.
        LocalDateTime dt1 = date.atTime(times[0], times[1], times[2]);

        dates = RxTimeTools.dateArrFromInt(cdi.getCImage().getUpdatedDate());//Datum
        try{
            date = LocalDate.of(dates[0],dates[1]+1,dates[2]);
        }catch( Exception e ){
            date = LocalDate.now();
        }
        times = RxTimeTools.timeArrFromInt(cdi.getCImage().getUpdatedTime());//Zeit
        LocalDateTime dt2;
        try{
            dt2 = date.atTime(times[0], times[1], times[2]);
        }catch( Exception e ){
            dt2 = date.atStartOfDay();
        }

        String comments = cdi.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS);

        ToothMask tm = new ToothMask(cdi.getCImage().getImageInfo().getToothMask()); 
        // Tooth sites are written in the numbering system chosen in global settings, with 0 as the
        // default.
        String toothSites = tm.makeQuadString(RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM,0));

        String eval = cdi.getEvaluationText();

        String diag = cdi.getCImage().getDiagnose();
        String info = "";

        // Labels indexed by image type and covering types 0 through 12; study thumbnails (9999)
        // take another path.
        String[] types = new String[]{ " ", RxText.L_PANORAMIC, RxText.L_CEPHALOMETRIC, RxText.L_INTRAORAL, RxText.L_PHOTO, RxText.L_CBCT, "CR", "OTHER", RxText.L_SURFACE, RxText.L_ATTACHMENT, RxText.L_CALIBRATION, RxText.L_TISSUE_SEGMENT, RxText.L_MODEL_CASE };

        String imageRefText;
        // study thumbnail page
        if( cdi.getImageType() == 9999 ){
            imageRefText = ResImg.L_STUDY;
            // Study info reads images over template slots, counting every study image but only
            // slots that are not void; for example 3 images in a template with 5 real slots give
            // "3/5 " followed by the images label.
            int template_slots = 0, images_in_study = 0;
            for( CTemplateImage cti : cdi.getThumbnailLinkedStudy().getCTemplateImages() ){
                if( cti.getCStudyImages() != null ){
                    images_in_study += cti.getCStudyImages().size();
                }
                if( !cti.isVoid() ){
                    template_slots++;
                }
            }
            info = images_in_study + "/" + template_slots + " " + ResBase.L_IMAGES;
        } else {
            info = TableModelImages.getImageInfoText(cdi);
            imageRefText = types[cdi.getImageType()];
        }
        // Type 9 sub-type 130 replaces the attachment label with the CAD/CAM case label.
        if( cdi.getImageType() == 9){
            if( cdi.getImageInfo().getImageSubType() == 130 )
                imageRefText = RxText.L_CADCAM_CASE;
        }

        boolean subTypeCephTracing = cdi.getImageInfo().getImageSubType() == 120;

        // Sub-type 120 appends the ceph-tracing label to whatever type label is set.
        imageRefText = subTypeCephTracing ? imageRefText +" " + RxText.L_CEPH_TRACING: imageRefText;
        // Type 5 is split by sub-type: 1 appends " 3D", anything else " 2D".
        if( cdi.getImageType() == 5){
            if( cdi.getImageInfo().getImageSubType() == 1 )
                imageRefText += " 3D";
            else
                imageRefText += " 2D";
        }

        // addInfo goes in front of the info text, for example a stack position "2/3 " in front of
        // the usual info.
        IImage image = new IImage( imageRefText, dt1, dt2, comments, toothSites, eval, diag, addInfo != null ? addInfo+info : info );
        image.setCDImage(cdi);
        FilterableTreeItem<IImage> titem = new FilterableTreeItem<IImage>(image);
        return titem;
    }
   /**
    * Rebuilds everything on the FX thread. A first pass maps attachment chains and group
    * membership; a second pass filters each image and puts it under its stack, study, group or
    * attachment parent, or at the top level. Then it updates the counts, the tooth chart and the
    * date filter, attaches the groups to their parents, installs the root and re-lays the
    * carousel.
    */
   public void updateImageList() {
      Platform.runLater(() -> {

         // Both values are reset, so setCarouselImages centres the carousel on the middle row
         // after every rebuild.
         carousel_pos = -1;
         carousel_pos_max = -1;
         root = new TreeItem<>(new IImage());
         root.setExpanded(true);
         if (m_CarouselStackLayout != null)
            m_CarouselStackLayout.getChildren().clear();
         if (date_filter_box != null)
            date_filter_box.getChildren().clear();

         m_AttachmentsImageCount = 0;
         m_ModelAnalyserImageCount = 0;
         m_SmileDesignImageCount = 0;
         m_CADCAMImageCount = 0;
         m_3DImageCount = 0;
         m_2DImageCount = 0;

         if (m_CPatient != null) {

            if (m_CPatient.getPatientImage() != null)
               updatePatientImage(m_CPatient);

            HashMap<Integer, LinkedList<Integer>> years = new HashMap<>();
            // The second pass iterates this copy twice, once nested inside the other, for the
            // stack check.
            Hashtable<Integer, ?> cdimages = m_CPatient.getCDImageHashtableCopy();

            HashMap<Integer, Integer> parentRedirectTable = new HashMap<>();
            Hashtable<Integer, LinkedList<TreeItem<IImage>>> image_groups = new Hashtable<>();
            ArrayList<CDecodedImage> tooth_range_images = new ArrayList<>();
            Hashtable<Integer, LinkedList<TreeItem<IImage>>> sub_groups = new Hashtable<>();

            for (Object obj : cdimages.values()) {
               CDecodedImage cdi = (CDecodedImage) obj;

               // Each sub-type 140 image maps its own id to its parent-attachment id. Later
               // lookups follow these links: if A has sub-type 140 and parent P, an image whose
               // parent is A is placed under P.
               if (cdi.getImageInfo().getImageSubType() == 140)
                  parentRedirectTable.put(cdi.getImageID(), cdi.getCImage().getIntAttrib(CImage.AT_ATTACHMENT_PARENT_IMAGE_ID));

               // Every sub-image id of an owned group maps to the owner's shared list, so when
               // that sub-image is met later it is appended to the list, which is then attached
               // under the owner's row.
               LinkedList<CImageGroup> igroups = cdi.getCImage().getImageGroupsOwned();
               if (igroups != null && !igroups.isEmpty()) {
                  for (CImageGroup cimg : igroups) {
                     int[] subs = cimg.getSubImageIds();
                     if (subs != null) {
                        LinkedList<TreeItem<IImage>> images_in_group = image_groups.get(cdi.getImageID());
                        if (images_in_group == null) {
                           images_in_group = new LinkedList<>();
                           image_groups.put(cdi.getImageID(), images_in_group);
                        }
                        for (int s : subs)
                           sub_groups.put(s, images_in_group);
                     }
                  }
               }
            }

            // The label lets the stack-membership scan inside the loop skip straight to the next
            // image.
            l1: for (Object obj : cdimages.values()) {
               CDecodedImage cdi = (CDecodedImage) obj;

               // The tooth chart gets every image before any filter, so its choices do not shrink
               // as filters are applied.
               tooth_range_images.add(cdi);

               // isImageFiltered runs first, so the category counts include standalone-hidden and
               // date-denied images.
               if (isImageFiltered(cdi))
                  continue;

               if (UITools.isSmileDesignStandalone() && cdi.getImageType() != 4)
                  continue;

               int[] dates = RxTimeTools.dateArrFromInt(cdi.getImageInfo().getImageDate());

               // Years map to the dates seen in them. Dates are recorded before the denied check,
               // so an unchecked day still appears in the date filter and can be turned back on.
               LinkedList<Integer> date_list = years.get(dates[0]);
               if (date_list == null) {
                  date_list = new LinkedList<>();
                  years.put(dates[0], date_list);
               }
               if (!date_list.contains(cdi.getImageInfo().getImageDate())) {
                  date_list.add(cdi.getImageInfo().getImageDate());
               }

               if (denied_dates.contains(new Integer(cdi.getImageInfo().getImageDate())))
                  continue;

               // Membership in the tooth selection is tested by identity, so only the same
               // decoded-image objects that the chart was given will match.
               if (m_tooth_range_images != null) {
                  boolean found = false;
                  for (CDecodedImage fcdi : m_tooth_range_images) {
                     if (fcdi == cdi) {
                        found = true;
                        break;
                     }
                  }
                  if (!found)
                     continue;
                  else
                     RxLogWriter.LOG.debug("Found image in tooth filtered list");
               }

               boolean isStackFolder = cdi.getStackedImages() != null && !cdi.getStackedImages().isEmpty();

               // images that belong to a stack are shown under their stack folder only
               if (!isStackFolder) {
                  // Images that belong to any stack folder are skipped here and appear only as
                  // children of their folder.
                  for (Object obj2 : cdimages.values()) {
                     CDecodedImage cdi2 = (CDecodedImage) obj2;
                     if (cdi2.getStackedImages() != null && !cdi2.getStackedImages().isEmpty()) {
                        for (CDecodedImage cdi3 : cdi2.getStackedImages())
                           if (cdi == cdi3)
                              continue l1;
                     }
                  }
               }

               FilterableTreeItem<IImage> titem = treeItemFromImage(cdi, null);
               IImage image = titem.getValue();

               if (isStackFolder) {
                  int stackSize = cdi.getStackedImages().size();
                  // Only stacks of two or more images get child rows; a folder with a single image
                  // stays a plain row.
                  if (stackSize > 1) {

                     LinkedList<TreeItem<IImage>> images_in_group = image_groups.get(cdi.getImageID());
                     if (images_in_group == null) {
                        images_in_group = new LinkedList<>();
                        image_groups.put(cdi.getImageID(), images_in_group);
                     }
                     int counter = 1;
                     for (CDecodedImage cdi2 : cdi.getStackedImages()) {
                        // A negative layer attribute falls back to the position in the stack, so
                        // three images without layers get "1/3 ", "2/3 " and "3/3 ", and the
                        // folder's info gains a "3 " plus images-label prefix.
                        int layer = cdi2.getCImage().getIntAttrib(CImage.AT_SMARTPAN_LAYER);
                        if (layer < 0)
                           layer = counter;

                        String addInfo = layer + "/" + stackSize + " ";
                        FilterableTreeItem<IImage> titem2 = treeItemFromImage(cdi2, addInfo);
                        images_in_group.add(titem2);
                        counter++;
                     }

                     image.setInfo(stackSize + " " + ResBase.L_IMAGES + " " + image.getInfo());
                  }
               }

               // Images in studies are filed only under their studies and never at the top level.
               // A TreeItem can have only one parent, so the second and later studies get a copied
               // IImage in a new item.
               if (cdi.getIsInStudy()) {

                  boolean already_added = false;

                  RxLogWriter.LOG.debug("FilesPanelFx:updateImageList:image" + cdi.getImageID() + ":is in studies:" + cdi.getCStudyImages().size());

                  for (CStudyImage csi : cdi.getCStudyImages()) {
                     int studyid = csi.getStudyImage().getStudyID();
                     LinkedList<TreeItem<IImage>> images_in_group = image_groups.get(studyid);
                     if (images_in_group == null) {
                        images_in_group = new LinkedList<>();
                        image_groups.put(studyid, images_in_group);
                     }
                     if (already_added) {
                        image = new IImage(image);
                        image.setCDImage(cdi);
                        titem = new FilterableTreeItem<>(image);
                     }
                     images_in_group.add(titem);
                     already_added = true;

                  }
                  continue;
               }

               boolean isCADCAM = (cdi.getImageType() == 9 &&
               cdi.getImageInfo().getImageSubType() == 130);

               // CAD/CAM cases are never filed under an owned image group, even when listed as
               // sub-images.
               if (!isCADCAM && sub_groups.get(cdi.getImageID()) != null) {
                  LinkedList<TreeItem<IImage>> images_in_group = sub_groups.get(cdi.getImageID());
                  images_in_group.add(titem);
               } else {

                  int parentId = cdi.getCImage().getIntAttrib(CImage.AT_ATTACHMENT_PARENT_IMAGE_ID);
                  // The chain is followed to its end, so an image whose parent is a sub-type 140
                  // item ends up under that item's own parent.
                  while (parentRedirectTable.containsKey(parentId)) {
                     parentId = parentRedirectTable.get(parentId);
                  }

                  // Only surfaces (type 8) and type 9 images with a positive parent id go under a
                  // parent; everything else goes to the top level.
                  if ((cdi.getImageType() == 8 || cdi.getImageType() == 9) && parentId > 0) {
                     LinkedList<TreeItem<IImage>> images_in_group = image_groups.get(parentId);
                     if (images_in_group == null) {
                        images_in_group = new LinkedList<>();
                        image_groups.put(parentId, images_in_group);
                     }
                     images_in_group.add(titem);
                  } else {
                     root.getChildren().add(titem);
                  }
               }
            }

            // Counts appear in brackets only when above zero, for example "2D (12)" or just "2D".
            toggle_2d.setText("2D" + (m_2DImageCount > 0 ? " (" + m_2DImageCount + ")" : ""));
            toggle_3d.setText("3D" + (m_3DImageCount > 0 ? " (" + m_3DImageCount + ")" : ""));
            toggle_cadcam.setText("CAD/CAM" + (m_CADCAMImageCount > 0 ? " (" + m_CADCAMImageCount + ")" : ""));
            toggle_smiledesign.setText("SmileDesign" + (m_SmileDesignImageCount > 0 ? " (" + m_SmileDesignImageCount + ")" : ""));
            toggle_modelanalyser.setText("Model Analyser" + (m_ModelAnalyserImageCount > 0 ? " (" + m_ModelAnalyserImageCount + ")" : ""));
            toggle_attachments.setText(ResBase.L_ATTACHMENTS + (m_AttachmentsImageCount > 0 ? " (" + m_AttachmentsImageCount + ")" : ""));

            m_ToothRangePanel.setImages(tooth_range_images, false);

            // Years are listed newest first, each with a check box, followed by its days in
            // descending order.
            List<Integer> sorted_years = new ArrayList<>(years.keySet());
            Collections.sort(sorted_years, Collections.reverseOrder());
            for (Integer year : sorted_years) {
               Label lb = new Label(year.toString());
               lb.setStyle("-fx-font-family:\"Roboto Medium\";-fx-text-fill:dark-54;");
               CheckBox y = new CheckBox();
               y.setSelected(true);
               HBox boxi = new HBox(0, lb, FxTools.addHSpring(), y);

               date_filter_box.getChildren().add(boxi);

               LinkedList<Integer> sorted_dates = years.get(year);
               Collections.sort(sorted_dates, Collections.reverseOrder());

               // The year box is checked while at least one of its days is not denied, and
               // unchecked only when every day is denied.
               boolean found = true;

               for (Integer d : sorted_dates)
                  if (!denied_dates.contains(d)) {
                     found = false;
                     break;
                  }

               y.setSelected(!found);

               for (Integer date : sorted_dates) {
                  RxTimeTools.dateArrFromInt(date);
                  String moday = "?";
                  try {
                     moday = RxTimeTools.formatDateWithoutYear(date);
                  } catch (Exception e1) {
                     RxLogWriter.LOG.error(e1);
                  }
                  Label lb2 = new Label(moday);
                  lb2.setStyle("-fx-text-fill:dark-54;");
                  CheckBox cbd = new CheckBox();
                  // A day box adds or removes its date from denied_dates and rebuilds the list,
                  // which also rebuilds this box.
                  cbd.setOnAction(ev -> {

                     if (((CheckBox) ev.getSource()).isSelected())
                        denied_dates.remove(date);
                     else
                        denied_dates.add(date);
                     updateImageList();
                  });
                  if (denied_dates.contains(date))
                     cbd.setSelected(false);
                  else
                     cbd.setSelected(true);

                  HBox boxi2 = new HBox(0, cbd, FxTools.addHSpring(), lb2);
                  boxi2.setStyle("-fx-padding:0 6 0 0;");
                  date_filter_box.getChildren().add(boxi2);
               }

               // The year box applies its state to every day of that year and then rebuilds.
               y.setOnAction(e -> {
                  boolean b = y.isSelected();
                  for (Integer date : sorted_dates) {
                     if (b)
                        denied_dates.remove(date);
                     else if (!denied_dates.contains(date))
                        denied_dates.add(date);
                  }
                  updateImageList();
               });
            }

            boolean foundAll = true;
            LinkedList<Integer> notFoundGroups = new LinkedList<>();

            // Each group is attached under the matching top-level row, where studies match by
            // their negated id; a listener on that row re-lays the carousel when it is expanded or
            // collapsed, since expanded children are carousel items.
            for (Integer group : image_groups.keySet()) {
               LinkedList<TreeItem<IImage>> images_in_group = image_groups.get(group);
               boolean found = false;
               for (TreeItem<IImage> child : root.getChildren()) {
                  boolean isGroupParent = false;

                  boolean isStudy = child.getValue().m_CDImage.getImageType() == 9999;

                  // studies are keyed by their id, shown with a negated image id
                  if (isStudy && child.getValue().m_CDImage.getImageID() == -group)
                     isGroupParent = true;

                  if (!isStudy && child.getValue().m_CDImage.getImageID() == group)
                     isGroupParent = true;

                  if (isGroupParent) {
                     child.getChildren().addAll(images_in_group);
                     child.expandedProperty().addListener(e -> {
                        setCarouselImages();
                        setCarouselPositions(false);
                     });
                     found = true;
                     break;
                  }
               }
               if (!found) {
                  foundAll = false;
                  notFoundGroups.add(group);
               }
            }
            // Groups whose parent is not at the top level are searched one level down; those still
            // without a parent have their items placed at the top level with a console message.
            if (!foundAll) {
               LinkedList<Integer> remove = new LinkedList<>();
               for (Integer group : notFoundGroups) {
                  LinkedList<TreeItem<IImage>> images_in_group = image_groups.get(group);
                  for (TreeItem<IImage> child : root.getChildren())
                     if (child.getChildren() != null)
                        for (TreeItem<IImage> child2 : child.getChildren())
                           if (child2.getValue().m_CDImage.getImageID() == group) {
                              child2.getChildren().addAll(images_in_group);
                              child2.expandedProperty().addListener(e -> {
                                 setCarouselImages();
                                 setCarouselPositions(false);
                              });
                              remove.add(group);
                              break;
                           }
               }
               notFoundGroups.removeAll(remove);
               for (Integer group : notFoundGroups) {
                  LinkedList<TreeItem<IImage>> images_in_group = image_groups.get(group);
                  for (TreeItem<IImage> child : images_in_group) {
                     root.getChildren().add(child);
                     System.out.println("FilesPanelFx:updateImageList:group parent:" + group + " missing from:" + child.getValue().getCDImage().getImageID());
                  }
               }
            }

            // The sort order is set again after installing the new root, because the rows are
            // added in hash-table order.
            table.setRoot(root);

            expDateCol.setSortType(TreeTableColumn.SortType.DESCENDING);
            table.getSortOrder().clear();
            table.getSortOrder().add(expDateCol);

            // The carousel is built only now, because it reads the installed root and fetches rows
            // by index from the table.
            setCarouselImages();
            setCarouselPositions(true);

            // Replaces any earlier scroll handler. deltaY is divided by 40 with integer
            // truncation, so 120 moves three rows forward and 30 moves none; setCarouselPositions
            // clamps the result.
            m_CarouselStackLayout.setOnScroll(se -> {
               int b = (int) se.getDeltaY();
               b /= 40;
               carousel_pos += b;
               setCarouselPositions(false);
            });
            table.setOnSort(e -> {
               setCarouselImages();
               setCarouselPositions(false);
            });

            // Selecting a row other than the centred one moves the carousel there. It passes false
            // because the table selection is already correct, and a call that selects the same row
            // changes nothing here.
            table.getSelectionModel().selectedIndexProperty().addListener((InvalidationListener) e -> {
               TreeItem<IImage> sel = table.getSelectionModel().getSelectedItem();
               int row = table.getRow(sel);
               if (row != carousel_pos && row >= 0) {
                  carousel_pos = row;
                  setCarouselPositions(false);
               }
            });

            // A double-click opens the selected row; a stack folder opens together with its
            // stacked images passed as a two-element array.
            table.setOnMouseClicked(me -> {
               if (me.getClickCount() == 2) {
                  TreeItem<IImage> item = table.getSelectionModel().getSelectedItem();
                  if (item == null || item.getValue() == null || item.getValue().getCDImage() == null)
                     return;
                  CDecodedImage cdi = item.getValue().getCDImage();
                  if (cdi.getStackedImages() == null || cdi.getStackedImages().isEmpty())
                     openImage(cdi);
                  else
                     openImage(new Object[]{ cdi, cdi.getStackedImages() });
               }
            });
         } else {
            table.setRoot(root);

            toggle_2d.setText("2D");
            toggle_3d.setText("3D");
            toggle_cadcam.setText("CAD/CAM");
            toggle_smiledesign.setText("SmileDesign");
            toggle_modelanalyser.setText("Model Analyser");
            toggle_attachments.setText(ResBase.L_ATTACHMENTS);

         }
         // The refresh runs on a later pulse, after the new root is laid out.
         Platform.runLater(() -> table.refresh());
      });
   }

   /**
    * Study thumbnails open their linked study, other images open themselves; on failure an error
    * dialog is shown on the Swing thread.
    */
   private boolean openImage(CDecodedImage cdi) {
      boolean result = false;
      if (cdi.getThumbnailLinkedStudy() != null)
         result = m_App.openImage(cdi.getThumbnailLinkedStudy());
      else
         result = m_App.openImage(cdi);
      if (!result)
         SwingUtilities.invokeLater(() -> {
            JOptionPane.showMessageDialog(m_App.getMainFrame(), ResApp.E_MSG_ERROR_OPENING_IMAGE, ResApp.T_MSG_ERROR_OPENING_IMAGE, JOptionPane.ERROR_MESSAGE);
         });
      return result;
   }

   /**
    * params[0] must be the decoded image, and the array needs at least two elements; otherwise
    * nothing is opened and the error dialog appears.
    */
   private boolean openImage(Object[] params) {
      boolean result = false;
      CDecodedImage cdi = null;

      if (params != null && params.length > 1)
         cdi = (CDecodedImage) params[0];

      if (cdi != null) {
         if (cdi.getThumbnailLinkedStudy() != null)
            result = m_App.openImage(cdi.getThumbnailLinkedStudy());
         else
            result = m_App.openImage(params);
      }
      if (!result)
         SwingUtilities.invokeLater(() -> {
            JOptionPane.showMessageDialog(m_App.getMainFrame(), ResApp.E_MSG_ERROR_OPENING_IMAGE, ResApp.T_MSG_ERROR_OPENING_IMAGE, JOptionPane.ERROR_MESSAGE);
         });
      return result;
   }

   /**
    * Dispatches by kind: studies are deleted through the imaging service, CAD/CAM cases
    * inactivated through the CAD/CAM service, volumes and surfaces deleted through the 3D service,
    * and all others inactivated together with their stacked images. Each call runs on the Swing
    * thread and removes the image locally only on success; a missing service does nothing.
    */
   private void inactivate(CDecodedImage cdi) {
      if (cdi.getThumbnailLinkedStudy() != null) {
         IImagingServices twodee = m_App.getServiceProvider(IImagingServices.class);
         if (twodee != null)
            SwingUtilities.invokeLater(() -> {
               if (twodee.deleteStudy(cdi.getThumbnailLinkedStudy()))
                  removeImageFromPatient(cdi);
            });
      } else if (cdi.getImageType() == 9 &&
      cdi.getImageInfo().getImageSubType() == 130) {
         ICadCamServices cad = m_App.getServiceProvider(ICadCamServices.class);
         if (cad != null)
            SwingUtilities.invokeLater(() -> {
               if (cad.inactivateCase(cdi.getCImage()))
                  removeImageFromPatient(cdi);
            });
      } else if ((cdi.getImageType() == 5 && cdi.getImageInfo().getImageSubType() == 1) || cdi.getImageType() == 8) {

         I3DImagingServices threedee = m_App.getServiceProvider(I3DImagingServices.class);
         if (threedee != null)
            SwingUtilities.invokeLater(() -> {
               if (threedee.deleteImage(cdi.getCImage()))
                  removeImageFromPatient(cdi);
            });
      } else {
         IImagingServices twodee = m_App.getServiceProvider(IImagingServices.class);
         if (twodee != null) {

            ArrayList<CDecodedImage> list = new ArrayList<>();
            list.add(cdi);

            ArrayList<CDecodedImage> stackedCDImages = cdi.getStackedImages();
            if (stackedCDImages != null && !stackedCDImages.isEmpty())
               list.addAll(stackedCDImages);

            SwingUtilities.invokeLater(() -> {
               if (twodee.inactivateImage(m_App.getMainFrame(), list, false))
                  removeImageFromPatient(cdi);
            });
         }
      }
   }

   /**
    * Drops the image from the patient's cache and image list. A type 4 sub-type 10 photo also
    * clears the patient photo and pushes the patient update. The list is rebuilt even without a
    * patient.
    */
   private void removeImageFromPatient(CDecodedImage cdi) {
      if (m_CPatient != null) {
         CImage ci = cdi.getCImage();
         boolean isPatientFacePhoto = ci.getImageType() == 4 && ci.getImageSubType() == 10;

         m_CPatient.removeCDecodedImage(cdi.getImageID());
         LinkedList<?> images = m_CPatient.getImageList();
         images.remove(cdi.getImageInfo());

         if (isPatientFacePhoto) {
            m_CPatient.setPatientImage(null);
            updatePatientImage(m_CPatient);
            IPatientModule patMod = m_App.getServiceProvider(IPatientModule.class);
            patMod.updatePatient(m_CPatient);
         }
      }
      updateImageList();
   }

   /**
    * Clears the canvas to white and scales the longer side of the photo to 100 pixels. A 200 by
    * 100 photo gets scale 0.5 and is drawn 100 by 50 at the top-left corner; without a photo the
    * canvas stays white.
    */
   private void updatePatientImage(CPatient cpatient) {
      BufferedImage pi = cpatient.getPatientImage();
      GraphicsContext gc = image.getGraphicsContext2D();
      gc.setFill(Color.WHITE);
      gc.fillRect(0, 0, image.getWidth(), image.getHeight());
      if (pi != null) {
         double wscale = 1, hscale = 1;
         if (pi.getWidth() > pi.getHeight()) {
            wscale = 100d / pi.getWidth();
            hscale = wscale;
         } else {
            hscale = 100d / pi.getHeight();
            wscale = hscale;
         }
         gc.drawImage(SwingFXUtils.toFXImage(pi, null), 0, 0, pi.getWidth() * wscale, pi.getHeight() * hscale);
      }
   }
	/**
	 * Rebuilds all thumbnail nodes in visible row order: top rows, children of expanded rows, and
	 * children of expanded children. This is the same order in which the table numbers its rows,
	 * so list index i and table row i refer to the same item.
	 */
	private void setCarouselImages(){
		if( m_CarouselStackLayout==null )return;
		m_CarouselStackLayout.getChildren().clear();

		// The old boxes are kept so that each new box starts from its old translate, scale and
		// opacity, and the next animation continues from where the item was shown.
		Hashtable<TreeItem<IImage>,VBox> oldboxes = m_ImageBoxes; 
		m_ImageBoxes = new Hashtable<TreeItem<IImage>,VBox>();
		m_ImageViews = new Hashtable<TreeItem<IImage>,ImageView>();
		m_ImageLabels = new Hashtable<TreeItem<IImage>,Label>();

		RxLogWriter.LOG.debug("FilesPanelFx:setCarouselImages:"+m_CarouselStackLayout.getWidth()+":"+m_CarouselStackLayout.getHeight());

		int image_count = 0;
		int counter = 0;

		ArrayList<CDecodedImage> imageList = new ArrayList<CDecodedImage>();
		LinkedList<Integer> dates = new LinkedList<Integer>();

		if( table.getRoot()!=null ){
			image_count = table.getRoot().getChildren().size();
			for( TreeItem<IImage> item : table.getRoot().getChildren()){
				imageList.add(item.getValue().getCDImage());
				int date = item.getValue().getCDImage().getImageInfo().getImageDate();
				if(!dates.contains(date))dates.add(date);
				if( item.isExpanded() )
					for( TreeItem<IImage> itemc : item.getChildren()){
						imageList.add(itemc.getValue().getCDImage());
						date = itemc.getValue().getCDImage().getImageInfo().getImageDate();
						if(!dates.contains(date))dates.add(date);
						if( itemc.isExpanded() )
							for( TreeItem<IImage> itemcc : itemc.getChildren()){
								imageList.add(itemcc.getValue().getCDImage());
								date = itemcc.getValue().getCDImage().getImageInfo().getImageDate();
								if(!dates.contains(date))dates.add(date);
								counter++;
							}
						counter++;
					}
				counter++;
			}
		}
		image_count = counter;
		carousel_pos_max = image_count;

		m_DateLabels = new Hashtable<Integer,Label>();

		if( image_count > 0 ){

			CDecodedImage[] imageArray = new CDecodedImage[image_count];
			imageArray = imageList.toArray(imageArray);

			// An unset position centres the middle row, for example row 3 of 7; a position beyond
			// the end goes to the last row.
			if( carousel_pos < 0 )carousel_pos = image_count/2;
			if( carousel_pos >= carousel_pos_max )carousel_pos = carousel_pos_max-1;

			int half_pos = carousel_pos;

			// outermost items are added first so that the centre item ends up on top
			for( int offset=image_count; offset > 0; offset--){

				// Items are added in pairs from the outside in, and offsets that fall outside 0 to
				// image_count-1 are skipped. The centre is added last, so it is drawn on top of
				// the StackPane.
				CDecodedImage cdi1 = null;
				TreeItem<IImage> ti1 = null;
				if( (half_pos-offset)>= 0 ){
					cdi1 = imageArray[half_pos-offset];
					ti1 = table.getTreeItem(half_pos-offset);
				}
				CDecodedImage cdi2 = null;
				TreeItem<IImage> ti2 = null;
				if( (half_pos+offset)< image_count ){
					cdi2 = imageArray[half_pos+offset];
					ti2 = table.getTreeItem(half_pos+offset);
				}

				if( cdi1 != null ){
					Node cur = getThumbnailNode(ti1);
					if( oldboxes!=null && oldboxes.get(ti1)!=null ){
						cur.setTranslateX(oldboxes.get(ti1).getTranslateX());
						cur.setTranslateY(oldboxes.get(ti1).getTranslateY());
						cur.setScaleX(oldboxes.get(ti1).getScaleX());
						cur.setScaleY(oldboxes.get(ti1).getScaleY());
						cur.setOpacity(oldboxes.get(ti1).getOpacity());
					}
					m_CarouselStackLayout.getChildren().add(cur);
					// The row index is stored with the handler, so a single click can centre that
					// item.
					setMouseListener(cur,half_pos-offset,cdi1);
				}
				if( cdi2 != null ){
					Node cur = getThumbnailNode(ti2);
					if( oldboxes!=null && oldboxes.get(ti2)!=null ){
						cur.setTranslateX(oldboxes.get(ti2).getTranslateX());
						cur.setTranslateY(oldboxes.get(ti2).getTranslateY());
						cur.setScaleX(oldboxes.get(ti2).getScaleX());
						cur.setScaleY(oldboxes.get(ti2).getScaleY());
						cur.setOpacity(oldboxes.get(ti2).getOpacity());
					}
					m_CarouselStackLayout.getChildren().add(cur);
					setMouseListener(cur,half_pos+offset,cdi2);
				}
			}
			{
				Node cur = getThumbnailNode(table.getTreeItem(half_pos));
				if( oldboxes!=null && oldboxes.get(table.getTreeItem(half_pos))!=null ){
					cur.setTranslateX(oldboxes.get(table.getTreeItem(half_pos)).getTranslateX());
					cur.setTranslateY(oldboxes.get(table.getTreeItem(half_pos)).getTranslateY());
					cur.setScaleX(oldboxes.get(table.getTreeItem(half_pos)).getScaleX());
					cur.setScaleY(oldboxes.get(table.getTreeItem(half_pos)).getScaleY());
					cur.setOpacity(oldboxes.get(table.getTreeItem(half_pos)).getOpacity());
				}
				m_CarouselStackLayout.getChildren().add(cur);
				setMouseListener(cur,half_pos,imageArray[half_pos]);
			}

			// Labels and separators are created hidden; only the tile layout shows and places the
			// ones it uses.
			sort_type_labels = new Label[]{
					new Label(ResImg.L_STUDIES),
					new Label(RxText.L_PANORAMIC),
					new Label(RxText.L_CEPHALOMETRIC),
					new Label(RxText.L_INTRAORAL),
					new Label(RxText.L_PHOTO),
					new Label(RxText.L_CBCT+" 2D"),
					new Label(RxText.L_VOLUMES),
					new Label(ResBase.L_SURFACE_MODELS),
					new Label("ProFace"),
					new Label(RxText.L_CADCAM_CASE),
					new Label(ResApp.T_ORTHO),
					new Label(ResBase.L_ATTACHMENTS),
			};
			double width = m_CarouselStackLayout.getWidth();
			int i = 0;
			sort_type_separators = new Separator[sort_type_labels.length];
			for( Label l : sort_type_labels ){
				l.setStyle("-fx-font-name:\"Roboto Medium\";-fx-font-size:14;");
				l.setAlignment(Pos.TOP_LEFT);
				l.setContentDisplay(ContentDisplay.LEFT);
				m_CarouselStackLayout.getChildren().add(l);
				l.setVisible(false);
				Separator s = new Separator();
				// Separators get the stack's current width as minimum width, so they span the
				// whole area.
				s.setMinWidth(width);
				sort_type_separators[i++] = s;
				m_CarouselStackLayout.getChildren().add(s);
				s.setVisible(false);
			}

			for( int d : dates ){
				Label l = new Label( RxTimeTools.formatDate(d) );
				l.setStyle("-fx-font-name:\"Roboto Medium\";-fx-font-size:14;");
				m_CarouselStackLayout.getChildren().add(l);
				l.setVisible(false);
				// Date labels are keyed by the integer date so that the tile layout can look them
				// up for each group it starts.
				m_DateLabels.put(new Integer(d), l);
			}
		}
	}

	/**
	 * Builds a 150 by 140 box with the thumbnail behind a drop shadow and a small date-time label,
	 * records the box, view and label for the item, and adds the hover zoom handlers.
	 */
	private Node getThumbnailNode(TreeItem<IImage> item) {
		CDecodedImage cdi = item.getValue().getCDImage();
		ImageView iv = getThumbnail( cdi );

		Label datetime = new Label( RxTimeTools.formatDate(cdi.getCImage().getImageInfo().getImageDate())+" "+RxTimeTools.formatTime(cdi.getCImage().getImageInfo().getImageTime()) );
		datetime.setStyle("-fx-font-size:10;");
		datetime.setAlignment(Pos.BASELINE_CENTER);

		VBox shadow = new VBox(iv);
		shadow.setStyle("-fx-background-insets:8 8 2 8;-fx-background-color:transparent; -fx-effect: dropshadow(two-pass-box , rgba(0,0,0,0.64), 6, 0.0 , 0, 1);");

		VBox image = new VBox(0,shadow,datetime);
		image.setAlignment(Pos.BASELINE_CENTER);
		image.setPadding(new Insets(6));

		image.setPrefHeight(140);
		image.setPrefWidth(150);
		image.setMaxHeight(140);
		image.setMaxWidth(150);
		image.setMinHeight(140);
		image.setMinWidth(150);

		m_ImageBoxes.put(item,image);
		m_ImageViews.put(item, iv);
		m_ImageLabels.put(item, datetime);

		image.setOnMouseEntered(me -> _lambda$getThumbnailNode$89(image, me));
		image.setOnMouseExited(me -> _lambda$getThumbnailNode$90(image, me));

		return image;
	}

	/**
	 * An existing thumbnail is not reused as a node, since a node can have only one parent; a new
	 * ImageView shares its Image instead. Without one, an empty view is stored on the decoded
	 * image, so a later call copies whatever image that view holds by then.
	 */
	private ImageView getThumbnail(final CDecodedImage cdi) {
		ImageView cur;
		if( cdi.getImageThumbnailFx()!=null ){
			cur = cdi.getImageThumbnailFx();
			ImageView t = new ImageView();
			t.setImage(cur.getImage());
			cur = t;
		}else{
			cur = new ImageView();
			cdi.setImageThumbnailFx(cur);
		}
		cur.setFitWidth(140);
		cur.setFitHeight(140);
		cur.setPreserveRatio(true);
		return cur;
	}

	private void setMouseListener(final Node cur,int foffset,final CDecodedImage cdi) {
		EventHandler<? super MouseEvent> old = cur.getOnMouseClicked();
		// The old handler is removed before the new one is set; the new handler captures the row
		// index and image.
		if( old != null ) cur.removeEventHandler(MouseEvent.MOUSE_CLICKED,old);
		cur.setOnMouseClicked(me -> _lambda$setMouseListener$91(cur, cdi, foffset, me));
	}

	private void setCarouselPositions( boolean set_table_pos ){
		setCarouselPositions( set_table_pos, false );
	}

	/**
	 * Recounts the visible rows, clamps carousel_pos into 0 to count-1, hides all labels, and then
	 * either lays out tiles (category or tiles mode) or the carousel, collecting all target values
	 * into one timeline of about 250 ms.
	 */
	private void setCarouselPositions(boolean set_table_pos, boolean disableAnimation) {
		if( m_CarouselStackLayout==null )return;

		RxLogWriter.LOG.debug("FilesPanelFx:setCarouselPositions:"+carousel_pos
				+":w:"+m_CarouselStackLayout.getWidth()
				+":h:"+m_CarouselStackLayout.getHeight()
				+":h2:"+scroll.getHeight());

		int counter = 0;
		if( table.getRoot()!=null ){
			for( TreeItem<IImage> item : table.getRoot().getChildren()){
				if( item.isExpanded() )
					for( TreeItem<IImage> itemc : item.getChildren()){
						if( itemc.isExpanded() )
							for( TreeItem<IImage> itemcc : itemc.getChildren()){
								counter++;
							}
						counter++;
					}
				counter++;
			}
		}
		int image_count = counter;
		carousel_pos_max = image_count;

		// Clamping runs up then down, so an empty table leaves the position at 0.
		if( carousel_pos >= carousel_pos_max )carousel_pos = carousel_pos_max-1;
		if( carousel_pos < 0 )carousel_pos = 0;

		if( image_count > 0 ){

			TreeItem<IImage>[] treeItems = new TreeItem[image_count];

			// Rows are fetched from the table by index; this matches the order used in
			// setCarouselImages.
			for( int i = 0; i < image_count; i++ ){
				TreeItem<IImage> ti = table.getTreeItem(i);
				treeItems[i] = ti;
			}

			int half_pos = carousel_pos;

			LinkedList<KeyValue> vals = new LinkedList<KeyValue>();

			for( Label l : sort_type_labels ){
				l.setVisible(false);
			}

			for( Separator s : sort_type_separators ){
				s.setVisible(false);
			}

			for( Label l : m_DateLabels.values() ){
				l.setVisible(false);
			}


			if( sort_category.isSelected() 
					|| sort_tiles.isSelected()){

				// tile layout: rows of thumbnails, grouped by category and/or date
				double txscale = m_ThumbnailSize/150.0;

				// Tile example: width 800 with size 150 and 10-pixel gaps gives 5 per row, because
				// 800 / 160 = 5; a narrow area still gets one per row.
				double width = m_CarouselStackLayout.getWidth();
				double height = scroll.getHeight();

				double xmargin = 10;
				double ymargin = 10;
				int rowc;

				rowc = (int)((width)/(m_ThumbnailSize + xmargin));
				if( rowc < 1 )rowc = 1;

				int c = 0;
				int i = 0;
				// The StackPane centres its children, so translate 0 is the centre: the first
				// column sits at -width/2 plus half a tile, for example -325 for width 800 and
				// size 150.
				double xpos = -width/2 + m_ThumbnailSize/2.0;
				double ypos = -height/2 + m_ThumbnailSize/2.0;

				// Vertical positions start at 0 here and are shifted into centre coordinates later
				// through yoff.
				ypos = 0;

				double[] xposses = new double[treeItems.length];
				double[] yposses = new double[treeItems.length];

				double[] xlposses = new double[sort_type_labels.length];
				double[] ylposses = new double[sort_type_labels.length];

				double[] xdposses = new double[m_DateLabels.size()];
				double[] ydposses = new double[m_DateLabels.size()];

				final boolean cat = sort_category.isSelected();
				final boolean dat = sort_tiles.isSelected();

				// Category mode sorts by sort type first; then dates, then times, newest first
				// unless sort_ascending is set. This ordering decides where labels are drawn.
				Arrays.sort(treeItems, new Comparator<TreeItem<IImage>>() {
					@Override
					public int compare(TreeItem<IImage> ti1, TreeItem<IImage> ti2) {

						CDecodedImage cdi1 = ti1.getValue().getCDImage();
						CDecodedImage cdi2 = ti2.getValue().getCDImage();

						if( cat && ( cdi1.getImageSortType() != cdi2.getImageSortType() ) )
							return cdi1.getImageSortType()-cdi2.getImageSortType();
						else
							if( cdi1.getImageInfo().getImageDate() != cdi2.getImageInfo().getImageDate() ){
								if( sort_ascending )
									return cdi1.getImageInfo().getImageDate()-cdi2.getImageInfo().getImageDate();
								else
									return cdi2.getImageInfo().getImageDate()-cdi1.getImageInfo().getImageDate();
							}else{
								if( sort_ascending )
									return cdi1.getImageInfo().getImageTime()-cdi2.getImageInfo().getImageTime();
								else
									return cdi2.getImageInfo().getImageTime()-cdi1.getImageInfo().getImageTime();
							}
					}
				});

				int curtype = -1;
				// The first row starts 32 pixels down, leaving room for the first label.
				ypos+=32;
				int curdate = -1;
				int dates = 0;
				int labels = 0;
				LinkedList<Integer> used_dates = new LinkedList<Integer>();
				LinkedList<Integer> used_labels = new LinkedList<Integer>();
				for( TreeItem<IImage> ti : treeItems ){
					CDecodedImage cdi = ti.getValue().getCDImage();
					// A new category starts a new row, except the first one, and records a label
					// position 16 pixels above it. A new row advances by size + 10 + 42, which is
					// 202 for size 150.
					if( cat && cdi.getImageSortType()!=curtype ){
						if( curtype != -1 ){
							c = 0;
							xpos = -width/2 + m_ThumbnailSize/2.0;
							ypos += m_ThumbnailSize + ymargin + 42;
						}
						curtype = cdi.getImageSortType();
						used_labels.add(curtype);
						xlposses[labels] = xpos-m_ThumbnailSize/2.0;
						ylposses[labels++] = ypos-16;
					}
					if( c >= rowc ){
						c = 0;
						xpos = -width/2 + m_ThumbnailSize/2.0;
						ypos += m_ThumbnailSize + ymargin + 42;
					}
					// Date grouping starts a new row per date only while sort_unjustified is set;
					// either way the date label is placed at the current cell.
					if( dat && cdi.getImageInfo().getImageDate()!=curdate ){
						if( sort_unjustified && curdate != -1 ){
							c = 0;
							xpos = -width/2 + m_ThumbnailSize/2.0;
							ypos += m_ThumbnailSize + ymargin + 42;
						}
						curdate = cdi.getImageInfo().getImageDate();
						xdposses[dates] = xpos-m_ThumbnailSize/2.0;
						ydposses[dates++] = ypos-16;
						used_dates.add(new Integer(curdate));
					}
					xposses[i] = xpos;
					yposses[i] = ypos;
					c++;
					i++;
					xpos += m_ThumbnailSize + xmargin;
				}

				// The grid's full height is forced onto the wrapper so the scroll pane has
				// something to scroll.
				double winheight = (ypos + m_ThumbnailSize + ymargin);
				if( m_CarouselStackHBox.getMinHeight()!=winheight){
					m_CarouselStackHBox.setMinHeight(winheight);
					m_CarouselStackHBox.setPrefHeight(winheight);
					m_CarouselStackHBox.setMaxHeight(winheight);
				}
				// The StackPane centres a tile of the given size inside the wrapper, so each y is
				// shifted by half the spare height. With winheight 500 and size 150, yoff is 175
				// and a tile at 32 gets translateY -143.
				double yoff = (winheight-m_ThumbnailSize)/2;

				i = 0;
				for( int d : used_labels ){
					// Labels are picked by sort type value, which is why the label array order
					// must match the sort types.
					Label l = sort_type_labels[d];
					l.setVisible(true);
					double oyoff = ylposses[i];
					// Translate moves the label's centre, so half its width plus 7 pixels aligns
					// its left edge with the first tile.
					l.setTranslateX(xlposses[i]+l.getWidth()/2+7);
					l.setTranslateY(oyoff-yoff-m_ThumbnailSize/2.0);
					if( i < sort_type_separators.length ){
						sort_type_separators[i].setVisible(true);
						sort_type_separators[i].setTranslateY(oyoff-yoff-(m_ThumbnailSize/2.0)-16);
					}
					i++;
				}

				i = 0;
				for( int d : used_dates ){
					Label l = m_DateLabels.get(d);
					l.setVisible(true);
					double oyoff = ydposses[i];
					l.setTranslateX(xdposses[i]+l.getWidth()/2+7);
					l.setTranslateY(oyoff-yoff-m_ThumbnailSize/2.0);
					i++;
				}

				animation_running = true;

				// Key values are built on a later pulse, after the forced layout below has sized
				// the nodes.
				Platform.runLater(() -> {
					int l = 0;
					for( TreeItem<IImage> ti : treeItems ){
						setSizeAndAnimationKeys( ti, vals, txscale, xposses[l], yposses[l]-yoff, 1 );
						l++;
					}

					EventHandler<ActionEvent> eh1 = new EventHandler<ActionEvent>() {
						@Override
						public void handle(ActionEvent event) {
							Platform.runLater(() -> animation_running = false );
						}
					};

					Timeline timeline1 = new Timeline();
					// Slider drags pass disableAnimation, so the tiles jump into place within 1
					// ms.
					double animationLength = disableAnimation ? 1 : 250;
					KeyFrame key1 = new KeyFrame( Duration.millis(animationLength),"Carousel",eh1,vals);
					timeline1.getKeyFrames().add(key1);
					timeline1.play();
				});

				scroll.getParent().layout();
				Platform.runLater(()->{
					for( int d : used_dates ){
						Label l = m_DateLabels.get(d);
						RxLogWriter.LOG.debug("BOUNDS:"+l.getBoundsInLocal()+":"+l.getTranslateX());
					}
				});

			}else{
				// carousel layout: items shrink and fade with their distance from the centre item
				m_CarouselStackHBox.setMinHeight(-1);
				// Carousel mode returns the wrapper to computed sizing.
				m_CarouselStackHBox.setPrefHeight(-1);
				m_CarouselStackHBox.setMaxHeight(-1);

				// Horizontal positions for distances 1 to 6 from the centre; further items reuse
				// the last value. Everything scales with the stack height over 160, so a height of
				// 320 doubles all of them.
				double[] offsets_minus = new double[]{-115,-179,-243,-307,-371,-435};
				double[] offsets_plus  = new double[]{ 115, 179, 243, 307, 371, 435};
				double height_scale = m_CarouselStackLayout.getHeight()/160;

				for( int offset=image_count; offset > 0;offset--){

					TreeItem<IImage> ti1 = null;
					if( (half_pos-offset)>= 0 )
						ti1 = treeItems[half_pos-offset];
					TreeItem<IImage> ti2 = null;
					if( (half_pos+offset)< image_count )
						ti2 = treeItems[half_pos+offset];

					// Opacity falls by 0.2 per step: 0.8 at distance 1 and 0 from distance 5,
					// where handleImageMouseClick ignores clicks.
					double alpha = 1-(offset)*0.20;
					if( alpha < 0.00 ) alpha = 0.00;

					// Size falls by 10 percent per step: 0.9 times height_scale at distance 1;
					// from distance 10 on it is held at 0.01.
					double scale = (1-(offset)*0.10)*height_scale;
					if( scale <= 0.00 ) scale = 0.01;

					int o = offset-1;
					if( o>5 )o=5;

					if( ti1 != null ){
						double pos1 = offsets_minus[o]*height_scale;
						setSizeAndAnimationKeys(ti1,vals,scale,pos1,0,alpha);
					}
					if( ti2 != null ){
						double pos2 = offsets_plus[o]*height_scale;
						setSizeAndAnimationKeys(ti2,vals,scale,pos2,0,alpha);
					}
				}

				// The centre item is processed last, and toFront in setSizeAndAnimationKeys puts
				// it on top.
				setSizeAndAnimationKeys(treeItems[half_pos],vals,height_scale,0,0,1);

				if( set_table_pos ){
					// Selecting the centred row also fires the table's selection listener, which
					// sees the same row and does nothing.
					table.getSelectionModel().select(half_pos);
					table.scrollTo(half_pos);
				}

				EventHandler<ActionEvent> eh = new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {
						Platform.runLater(() -> animation_running = false );
					}
				};

				Timeline timeline = new Timeline();
				KeyFrame key = new KeyFrame( Duration.millis(250),"Carousel",eh,vals);
				timeline.getKeyFrames().add(key);

				// Set before play, so a scroll arriving during the animation waits for the finish
				// handler.
				animation_running = true;
				timeline.play();
			}
		}
	}
    // Sizes the thumbnail box for the current view mode and appends its animation targets to vals.
    private void setSizeAndAnimationKeys(TreeItem<IImage> ti, LinkedList<KeyValue> vals, double scale, double xpos, double ypos, double alpha) {
        // Items not built by the last setCarouselImages have no box or view and are skipped.
        VBox image = m_ImageBoxes.get(ti);
        ImageView shadow = m_ImageViews.get(ti);
        if (shadow == null || image == null) {
            return ;
        }
        Label datetime = m_ImageLabels.get(ti);
        KeyValue kv;
        // Carousel boxes keep their fixed 150 by 140 size and are scaled through scaleX and
        // scaleY, raised by 10 pixels per unit of scale, with the date hidden.
        if (sort_carousel.isSelected()) {
            shadow.setFitWidth(140.0d);
            shadow.setFitHeight(140.0d);
            image.setPrefHeight(140.0d);
            image.setPrefWidth(150.0d);
            image.setMaxHeight(140.0d);
            image.setMaxWidth(150.0d);
            image.setMinHeight(140.0d);
            image.setMinWidth(150.0d);
            ypos = -10.0d * scale;
            datetime.setVisible(false);
        }
        else {
            // Tiles are resized instead of scaled: with scale 2 the view is 280 pixels, the box
            // 290 wide and 304 tall. Scale is then reset to 1, so the node is not scaled a second
            // time.
            shadow.setFitWidth(140.0d * scale);
            shadow.setFitHeight(140.0d * scale);
            image.setPrefHeight(140.0d * scale + 24.0d);
            image.setPrefWidth(140.0d * scale + 10.0d);
            image.setMaxHeight(140.0d * scale + 24.0d);
            image.setMaxWidth(140.0d * scale + 10.0d);
            image.setMinHeight(140.0d * scale + 24.0d);
            image.setMinWidth(140.0d * scale + 10.0d);
            scale = 1.0d;
            datetime.setVisible(true);
        }
        kv = new KeyValue(image.scaleXProperty(), scale, Interpolator.EASE_IN);
        vals.add(kv);
        kv = new KeyValue(image.scaleYProperty(), scale, Interpolator.EASE_IN);
        vals.add(kv);
        kv = new KeyValue(image.translateXProperty(), xpos, Interpolator.EASE_IN);
        vals.add(kv);
        kv = new KeyValue(image.translateYProperty(), ypos, Interpolator.EASE_IN);
        vals.add(kv);
        kv = new KeyValue(image.opacityProperty(), alpha, Interpolator.EASE_IN);
        vals.add(kv);
        // Calling toFront in processing order lets later items cover earlier ones.
        image.toFront();
    }

    @Override
    public void navigatorSelectionChanged(LinkedList<CDecodedImage> imageSelection) {
        RxLogWriter.LOG.debug("FilesPanelFx:navigatorSelectionChanged:" + imageSelection);
        // Replaces the tooth selection and rebuilds the list, which keeps only images contained in
        // it.
        m_tooth_range_images = imageSelection;
        updateImageList();
    }

    @Override
    public void imagesLoaded(ImgContext imgContext) {
        RxLogWriter.LOG.debug("FilesPanelFx:imagesLoaded:" + imgContext.getImageCount());
        updateImageList();
    }

    public SwingNode getSwingNode() {
        return m_SwingNode;
    }

    /**
     * Clicks on invisible items are ignored. A right click selects the first visible table row
     * showing this image and opens a new context menu; a single left click in carousel mode
     * centres the item; a double-click opens it.
     */
    private void handleImageMouseClick(Node cur, CDecodedImage cdi, int foffset, MouseEvent me) {
        if (cur.getOpacity() < 0.01d) {
            return ;
        }
        else if (me.isPopupTrigger() || (me.getClickCount() == 1 && me.getButton() == MouseButton.SECONDARY)) {
            // right click
            boolean found = false;
            // Only expanded rows are searched; an image inside a collapsed group is not found, and
            // then no menu opens.
            int count = table.getExpandedItemCount();
            for (int i=0; i<count; i++) {
                if (table.getTreeItem( i ).getValue().getCDImage() == cdi) {
                    table.getSelectionModel().select( i );
                    found = true;
                    // stop at the first row showing the clicked image
                    break;
                }
            }
            if (found) {
                final ContextMenu rowMenu = createContextMenu();

                rowMenu.show( cur, me.getScreenX(), me.getScreenY() );
            }
            return ;
        }
        if (me.getClickCount() == 1 && sort_carousel.isSelected() && carousel_pos != foffset) {
            carousel_pos = foffset;
            setCarouselPositions(true);
        }
        if (me.getClickCount() >= 2) {
            // Smile photos open in that module when licensed outside standalone mode; intra smile
            // photos always do.
            if ((smileEnabled && !UITools.isSmileDesignStandalone() && cdi.getCImage().isSmileDesignSmilePhotoImage()) || cdi.getCImage().isSmileDesignIntraPhotoImage()) {
                Object[] params = { cdi, "SmileDesign" };
                openImage(params);
                UsageTrackingTools.imageOpened(((CDecodedImage)params[0]).getImageType(), "FilesPanel_previewImage");
            } else {
                openImage(cdi);
                UsageTrackingTools.imageOpened(cdi.getImageType(), "FilesPanel_previewImage");
            }
        }
    }

    private void onThumbnailExit(VBox image, MouseEvent me) {
        if (sort_carousel.isSelected()) {
            return ;
        }
        // Exit returns the tile to scale 1 within 50 ms; carousel mode ignores hover because it
        // uses scale for depth.
        final double scale = 1.0d;
        Timeline timeline = new Timeline();
        KeyFrame key = new KeyFrame(
                Duration.millis(50),
                new KeyValue(image.scaleXProperty(), scale, Interpolator.EASE_IN),
                new KeyValue(image.scaleYProperty(), scale, Interpolator.EASE_IN));
            timeline.getKeyFrames().add(key);
            
            timeline.play();
    }

    private void onThumbnailEnter(VBox image, MouseEvent me) {
        if (sort_carousel.isSelected()) {
            return ;
        }
        // Hover enlarges a tile by 5 percent in tile modes only.
        final double scale = 1.05d;
        Timeline timeline = new Timeline();
        KeyFrame key = new KeyFrame(
                Duration.millis(50),
                new KeyValue(image.scaleXProperty(), scale, Interpolator.EASE_IN),
                new KeyValue(image.scaleYProperty(), scale, Interpolator.EASE_IN));
            timeline.getKeyFrames().add(key);
            
            timeline.play();
    }

    /**
     * Double-click on the table opens the selected row and takes the same smile-photo decision as
     * the thumbnails; a popup trigger is ignored.
     */
    private void onTableMouseClicked(MouseEvent me) {
        if (me.isPopupTrigger())
            return ;
        if (me.getClickCount() >= 2)
        {
            TreeItem<IImage> sel = table.getSelectionModel().getSelectedItem();
            if (sel != null)
            {
                CDecodedImage cdi = sel.getValue().m_CDImage;
                if ((smileEnabled && !UITools.isSmileDesignStandalone() && cdi.getCImage().isSmileDesignSmilePhotoImage()) || cdi.getCImage().isSmileDesignIntraPhotoImage()) {
                    Object[] params = { cdi, "SmileDesign" };
                    openImage(params);
                    UsageTrackingTools.imageOpened(((CDecodedImage)params[0]).getImageType(), "FilesPanel_table");
                } else {
                    openImage(cdi);
                    UsageTrackingTools.imageOpened(cdi.getImageType(), "FilesPanel_table");
                }
            }
        }
    }

    /**
     * Keeps the selected item centred after a sort. Its row is read on a later pulse, the carousel
     * is rebuilt there, and scrolling to the row is deferred once more, with any exception
     * ignored.
     */
    private void onTableSort(SortEvent e) {
        final TreeItem<IImage> sel = table.getSelectionModel().getSelectedItem();
        Platform.runLater(() -> {
            int row = table.getRow(sel);
            if (row >= 0) {
                carousel_pos = row;
                setCarouselImages();
                setCarouselPositions(false);
                table.getSelectionModel().select( sel );
                Platform.runLater(() -> {
                    try {
                        table.scrollTo(row);
                    } catch (Exception exc) {
                        // empty
                    }
                });
            }
        });
    }

    /**
     * Moves one row per event in carousel mode, ignoring deltas below 10; a positive delta goes
     * back, a negative one forward, clamped to the ends.
     */
    private void onCarouselScroll(ScrollEvent se) {
        if (sort_carousel.isSelected() && se.getEventType() == ScrollEvent.SCROLL) {
            int lastpos = carousel_pos;
            final double dy = se.getDeltaY();
            if (Math.abs(dy) < 10.0d) {
                return ;
            }
            if (dy > 0.0d) {
                carousel_pos--;
                if (carousel_pos < 0) {
                    carousel_pos = 0;
                }
            }
            else {
                carousel_pos++;
                if (carousel_pos >= carousel_pos_max) {
                    carousel_pos = carousel_pos_max - 1;
                }
            }
            if (lastpos != carousel_pos) {
                // During an animation a helper thread polls every 150 ms until the flag clears and
                // then re-lays on the FX thread; otherwise the re-layout runs at once.
                if (animation_running) {
                    // wait for the running animation to end, then reposition on the FX thread
                    Runnable wa = () -> {
                        while (animation_running) {
                            try {
                                Thread.sleep(150);
                            } catch (InterruptedException ex) {
                                
                            }
                        }
                        javafx.application.Platform.runLater(() -> {
                            setCarouselPositions(true);
                        });
                    };
                    Thread waiter = new Thread(wa);
                    waiter.start();
                }
                else {
                    setCarouselPositions(true);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void onDateFilterAllToggled(CheckBox y, LinkedList sorted_dates, ActionEvent e) {
        if (y.isSelected()) {
            for (Integer d : (LinkedList<Integer>)sorted_dates) {
                if (denied_dates.contains(d)) {
                    denied_dates.remove(d);
                }
            }
        }
        else {
            for (Integer d : (LinkedList<Integer>)sorted_dates) {
                if (!denied_dates.contains(d)) {
                    denied_dates.add(d);
                }
            }
        }
        updateImageList();
    }

    /**
     * Flips a single date between denied and shown, then rebuilds.
     */
    private void onDateToggled(Integer date, ActionEvent e) {
        if (!denied_dates.contains(date)) {
            denied_dates.add(date);
        }
        else {
            denied_dates.remove(date);
        }
        updateImageList();
    }

    private void onAttachmentsAction(ActionEvent e) {
        // The attachments label is passed as the button name, and the view stays on the current
        // module because gototwoodee is false.
        twoDeeAction(m_App, ResBase.L_ATTACHMENTS, false);
    }

    private void onLaunchMillModelImport(ActionEvent e) {
        // Switches to the CAD/CAM module first, then starts the import on the Swing thread.
        m_App.setSelectedModule("CAD/CAM", true);
        SwingUtilities.invokeLater(() -> {
            ICadCamServices cadcamServies = m_App.getServiceProvider(ICadCamServices.class);
            cadcamServies.onLaunchImportMillModel();
        });
    }

    private void onLaunchBrowseStls(ActionEvent e) {
        m_App.setSelectedModule("CAD/CAM", true);
        SwingUtilities.invokeLater(() -> {
            ICadCamServices cadcamServies = m_App.getServiceProvider(ICadCamServices.class);
            cadcamServies.onLaunchBrowseSTLs();
        });
    }

    private void onImportCadCamCases(ActionEvent e) {
        SwingUtilities.invokeLater(() -> {
            ICadCamServices cadcamServies = m_App.getServiceProvider(ICadCamServices.class);
            cadcamServies.importCadCamCases();
        });
    }

    private void onDicomdirImport(ActionEvent e) {
        // The DICOMDIR import is a named button in the 2D module, reached after switching to it.
        twoDeeAction(m_App, ResImg.L_TB_H_DICOMDIR_IMPORT, true);
    }

    private static void onModelsImport(ActionEvent e) {
        modelsImport();
    }

    private void on3dImport(ActionEvent e) {
        executeRxCommands(RxCommandKey.OPEN_3D_MODULE, RxCommandKey.Module3D.IMPORT);
    }

    private void onSmileDesignImport(ActionEvent e) {
        smileDesignImport(m_App);
    }

    private void onImportImage(ActionEvent e) {
        twoDeeAction(m_App, ResImg.L_TB_H_IMPORT_IMAGE, true);
    }

    private void onFilterAnimationFinished(final double targetOpacity, ActionEvent e) {
        // The row leaves the layout only after a fade to 0 has finished, so a fade-in started in
        // the meantime finds it still present.
        if (targetOpacity == 0.0d) {
            filter_buttons.getChildren().remove(filter_buttons_2);
        }
    }

    /**
     * A stack folder moves its stacked images, not the folder itself; other rows move just their
     * image. The move dialog runs on the Swing thread.
     */
    private void onMoveImage(ActionEvent e) {
        if (table.getSelectionModel().getSelectedIndex() < 0) {
            return ;
        }
        IImage iimage = table.getSelectionModel().getSelectedItem().getValue();
        IImagingServices xray = m_App.getServiceProvider(IImagingServices.class);
        CDecodedImage cdi = iimage.m_CDImage;
        ArrayList<CDecodedImage> ilist;
        if (cdi.getStackedImages() != null && !cdi.getStackedImages().isEmpty()) {
            ilist = cdi.getStackedImages();
        } else {
            ilist = new ArrayList<CDecodedImage>();
            ilist.add(cdi);
        }
        
        SwingUtilities.invokeLater(() -> {
            xray.moveImage(null, ilist);
        });
    }

    /**
     * Assigns the selected image as the patient photo and pushes the application's current patient
     * to the patient module; both happen on the calling thread.
     */
    private void onAssignPhoto(ActionEvent e) {
        if (table.getSelectionModel().getSelectedIndex() < 0) {
            return ;
        }
        IImage iimage = table.getSelectionModel().getSelectedItem().getValue();
        CUser user = m_App.getCurrentUser();
        CPatient patient = m_App.getCurrentPatient();
        IImagingProxy imagingProxy = m_App.getImagingProxy();
        IImagingServices xray = m_App.getServiceProvider(IImagingServices.class);
        ImgContext context = xray.getImageContext();
        CDecodedImage cd = iimage.m_CDImage;
        ImageTools.assignPhoto(cd, imagingProxy, context, user);
        IPatientModule patMod = m_App.getServiceProvider(IPatientModule.class);
        patMod.updatePatient(patient);
    }

    /**
     * Pre-fills the dialog with the image comment, or with the study comment for study thumbnails.
     * After a non-null save the row's value is updated and a value-changed event is fired on its
     * tree item so that the row redraws.
     */
    private void onEditComment(ActionEvent e) {
        if (table.getSelectionModel().getSelectedIndex() < 0) {
            return ;
        }
        IImage iimage = table.getSelectionModel().getSelectedItem().getValue();
        String existing = iimage.getCDImage().getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS);
        if (iimage.getCDImage().getCImage().getImageType() == 9999) {
            existing = iimage.getCDImage().getThumbnailLinkedStudy().getStudy().getStudyComment();
        }
        TextInputDialog edit = new TextInputDialog(existing);
        edit.setTitle("Taltalor Romexis");
        edit.setHeaderText(ResImg.L_SET_COMMENT);
        edit.setContentText(ResImg.L_COMMENTS);
        // The dialog is owned by the panel's window, so the panel must be in a scene when this
        // runs.
        edit.initOwner(module_content.getScene().getWindow());
        edit.setGraphic(null);
        Optional<String> result = edit.showAndWait();
        result.ifPresent(comment -> {
            String t = updateImageComment(iimage.getCDImage(), comment);
            if (t != null) {
                iimage.setComment(t);
                TreeItem.TreeModificationEvent<IImage> event = new TreeItem.TreeModificationEvent<>( TreeItem.valueChangedEvent(),  table.getSelectionModel().getSelectedItem());
                Event.fireEvent(table.getSelectionModel().getSelectedItem(), event );
            }
        });
    }

    private void onOpenSmileDesign(ActionEvent e) {
        if (table.getSelectionModel().getSelectedIndex() < 0) {
            return ;
        }
        IImage iimage = table.getSelectionModel().getSelectedItem().getValue();
        SwingUtilities.invokeLater(() -> {
            CDecodedImage cdi = iimage.m_CDImage;
            Object[] params = { cdi, "SmileDesign" };
            m_App.openImage(params);
            UsageTrackingTools.imageOpened(((CDecodedImage)params[0]).getImageType(), "Files_right_click_menu");
        });
    }

    private void onInactivate(ActionEvent e) {
        if (table.getSelectionModel().getSelectedIndex() < 0) {
            return ;
        }
        IImage iimage = table.getSelectionModel().getSelectedItem().getValue();
        inactivate(iimage.m_CDImage);
    }

    private void onOpenImage(ActionEvent e) {
        if (table.getSelectionModel().getSelectedIndex() < 0) {
            return ;
        }
        IImage iimage = table.getSelectionModel().getSelectedItem().getValue();
        SwingUtilities.invokeLater(() -> {
            CDecodedImage cdi = iimage.m_CDImage;
            // Smile photos open in the smile module in standalone mode and in the 2D module
            // otherwise.
            if ((smileEnabled && cdi.getCImage().isSmileDesignSmilePhotoImage()) || cdi.getCImage().isSmileDesignIntraPhotoImage()) {
                Object[] params = { cdi, UITools.isSmileDesignStandalone()?"SmileDesign":"2D" };
                openImage(params);
                UsageTrackingTools.imageOpened(((CDecodedImage)params[0]).getImageType(), "Files_right_click_menu");
            } else {
                openImage(cdi);
                UsageTrackingTools.imageOpened(cdi.getImageType(), "Files_right_click_menu");
            }
        });
    }

    /**
     * Showing inserts the chart at the top, fades it in and moves the divider down by the chart's
     * share of the split height: 120 pixels in an 800-pixel pane adds 0.15. Hiding reverses this
     * and removes the chart when the fade has finished.
     */
    private void onToothFilterToggled(HBox tooth_filter_hbox, VBox tooth_filter_carousel_vbox, ActionEvent e) {
        if (tooth_filter.isSelected()) {
            tooth_filter_hbox.setOpacity(0.0d);
            tooth_filter_carousel_vbox.getChildren().add(0, tooth_filter_hbox);
            final double[] posses = sp.getDividerPositions();
            final double sp_height = sp.getHeight();
            final double tf_height = m_ToothRangePanel.getPreferredSize().getHeight();
            posses[0] += tf_height/sp_height;
            Timeline timeline = new Timeline();
            KeyFrame key = new KeyFrame(
            Duration.millis(150),
            new KeyValue(tooth_filter_hbox.opacityProperty(), 1.0d, Interpolator.EASE_IN));
            timeline.getKeyFrames().add(key);
            key = new KeyFrame(
            Duration.millis(150),
            new KeyValue(sp.getDividers().get(0).positionProperty(), posses[0], Interpolator.EASE_IN));
            timeline.getKeyFrames().add(key);

            timeline.play();
        }
        else {
            final double[] posses = sp.getDividerPositions();
            final double sp_height = sp.getHeight();
            final double tf_height = m_ToothRangePanel.getPreferredSize().getHeight();
            posses[0] -= tf_height/sp_height;
            Timeline timeline = new Timeline();
            KeyFrame key = new KeyFrame(
            Duration.millis(150),
            new KeyValue(tooth_filter_hbox.opacityProperty(), 0, Interpolator.EASE_IN));
            timeline.getKeyFrames().add(key);
            key = new KeyFrame(
            Duration.millis(150),
            new KeyValue(sp.getDividers().get(0).positionProperty(), posses[0], Interpolator.EASE_IN));
            timeline.getKeyFrames().add(key);

            timeline.play();
            timeline.setOnFinished(hiddenEvent -> {
                    onToothFilterHidden(tooth_filter_carousel_vbox, tooth_filter_hbox, hiddenEvent);});
        }
    }

    private static void onToothFilterHidden(VBox tooth_filter_carousel_vbox, HBox tooth_filter_hbox, ActionEvent de) {
            tooth_filter_carousel_vbox.getChildren().remove(tooth_filter_hbox);
    }

    /**
     * Adds or removes the date filter at the right of the carousel row, then re-lays on a later
     * pulse so the new width is used.
     */
    private void onDateFilterToggled(HBox carousel_date_hbox, ScrollPane scrollPaneDateFilter, ActionEvent e) {
        if (date_filter.isSelected()) {
            carousel_date_hbox.getChildren().add(scrollPaneDateFilter);
        } else {
            carousel_date_hbox.getChildren().remove(scrollPaneDateFilter);
        }
        Platform.runLater(() -> {
            setCarouselPositions(true);
        });
    }

    /**
     * The column helpers wrap the row's current value in a new read-only property; later value
     * changes reach the cell only through a refresh or a fired tree event.
     */
    private static ObservableValue infoColumnValue(TreeTableColumn.CellDataFeatures param) {
        return new ReadOnlyStringWrapper(((IImage) param.getValue().getValue()).getInfo());
    }

    private static ObservableValue diagColumnValue(TreeTableColumn.CellDataFeatures param) {
        return new ReadOnlyStringWrapper(((IImage) param.getValue().getValue()).getDiag());
    }

    private static ObservableValue evalColumnValue(TreeTableColumn.CellDataFeatures param) {
        return new ReadOnlyStringWrapper(((IImage) param.getValue().getValue()).getEval());
    }

    private static ObservableValue toothSitesColumnValue(TreeTableColumn.CellDataFeatures param) {
        return new ReadOnlyStringWrapper(((IImage) param.getValue().getValue()).getToothSites());
    }
    private static ObservableValue commentCellValue(TreeTableColumn.CellDataFeatures param)
    {
        return new ReadOnlyStringWrapper(((IImage) (param.getValue().getValue())).getComment());
    }

    private static ObservableValue updDateCellValue(TreeTableColumn.CellDataFeatures param)
    {
        return new SimpleObjectProperty(((IImage) (param.getValue().getValue())).getUpdDate());
    }

    private static ObservableValue expDateCellValue(TreeTableColumn.CellDataFeatures param)
    {
        return new SimpleObjectProperty(((IImage) (param.getValue().getValue())).getExpDate());
    }

    private static ObservableValue imageCellValue(TreeTableColumn.CellDataFeatures param)
    {
        return new ReadOnlyStringWrapper(((IImage) (param.getValue().getValue())).getImage());
    }

    /**
     * Every row gets its own context menu, bound so that empty rows have none, and an event filter
     * on mouse presses.
     */
    private TreeTableRow rowFactory(TreeTableView param)
    {
        final TreeTableRow<IImage> row = new TreeTableRow<>();
        final ContextMenu rowMenu = createContextMenu();
        row.contextMenuProperty().bind((ObservableValue) Bindings.when(Bindings.isNotNull(row.itemProperty())).then(rowMenu).otherwise((ContextMenu) null));

        row.addEventFilter(MouseEvent.MOUSE_PRESSED, (MouseEvent event) ->
        {
            consumeDoubleClick(event);
        });

        return row;
    }

    private static void consumeDoubleClick(MouseEvent e)
    {
        // Consumes primary presses with even click counts, such as 2 and 4, so the row does not
        // handle them; a count of 3 passes through.
        if (e.getClickCount() % 2 == 0 && e.getButton().equals(MouseButton.PRIMARY))
        {
            e.consume();
        }
    }

    private void resetFilterAction(ActionEvent e)
    {
        resetFilters();
        filterImageList();
    }

    /**
     * Builds a new auto-hiding popup at the button's screen corner. The sort combo starts at index
     * 0 (descending) on every opening, and bydate starts selected; carousel mode disables the
     * slider and the grouping buttons, category mode disables the grouping buttons.
     */
    private void showSettingsPopup(ToggleButton settings, ActionEvent ae)
    {
        // Finds coordinates for the popup
        Bounds local = settings.getBoundsInLocal();
        Point2D loca = settings.localToScreen(local.getMinX(), local.getMinY());
        settings_popup = new Popup();
        settings_popup.setAutoHide(true);
        settings_popup.setX(loca.getX());
        settings_popup.setY(loca.getY());

        ImageView imageView_wrench = FxTools.createImageView("i_browser_settings_primary.png");

        ComboBox<String> sortOps = new ComboBox<>();

        List<String> list = new ArrayList<>();
        list.add(ResBase.L_SORT_BY_TIME_DESCENDING);
        list.add(ResBase.L_SORT_BY_TIME_ASCENDING);

        ObservableList<String> items = FXCollections.observableList(list);
        sortOps.setItems(items);
        sortOps.getSelectionModel().select(0);
        sortOps.setStyle("-fx-border-color:transparent;-fx-background-color:transparent;");

        Button buttonSearch = FxTools.createImageButton("i_calendar_primary.png", "i_calendar_selected.png");
        buttonSearch.setStyle("-fx-padding:6 6 0 0;");
        HBox patient_search_box = new HBox(0.0, new Node[]
        {
            sortOps, buttonSearch
        });
        patient_search_box.setStyle("-fx-border-color:dark-54;-fx-border-radius:2;");
        sortOps.setPrefWidth(220);

        sortOps.getSelectionModel().selectedIndexProperty().addListener(e ->
        {
            // Index 0 means descending. The tile layout re-sorts at once outside carousel mode,
            // and the exposure column follows the same direction.
            if (sortOps.getSelectionModel().getSelectedIndex() == (0))
            {
                sort_ascending = false;
            } else
            {
                sort_ascending = true;
            }
            if (!sort_carousel.isSelected())
            {
                setCarouselPositions(false);
            }
            expDateCol.setSortType(sort_ascending ? TreeTableColumn.SortType.ASCENDING : TreeTableColumn.SortType.DESCENDING);
        });

        ImageView imageView_smaller = FxTools.createImageView("i_thumpnail-small.png");
        ImageView imageView_bigger = FxTools.createImageView("i_thumpnail-big.png");
        Slider thumb_size = new Slider();
        thumb_size.setMin(m_ThumbnailSizeMin);
        thumb_size.setMax(m_ThumbnailSizeMax);
        thumb_size.setValue(m_ThumbnailSize);

        thumb_size.valueProperty().addListener(e ->
        {
            // The slider writes the shared static size and re-lays without animation on every
            // value change.
            m_ThumbnailSize = (int) thumb_size.getValue();
            setCarouselPositions(false, true);
        });
        HBox.setHgrow(thumb_size, Priority.ALWAYS);
        HBox thumb_size_box = new HBox(8.0, new Node[]
        {
            imageView_smaller, thumb_size, imageView_bigger
        });

        ToggleButton bydate = FxTools.createImageRadioButton("i_sort_by-date_primary.png", "i_sort_by-date_selected.png");
        ToggleButton justified = FxTools.createImageRadioButton("i_sort_justify_primary.png", "i_sort_justify_selected.png");
        bydate.getStyleClass().clear();
        justified.getStyleClass().clear();
        bydate.getStyleClass().add("toggle-button-left-pill");
        justified.getStyleClass().add("toggle-button-right-pill");
        bydate.setOnAction((ActionEvent event) ->
        {
            onBydateChanged(bydate, event);
        }
        );
        // Both grouping buttons derive sort_unjustified from the bydate button, so choosing the
        // justified button sets it to false.
        justified.setOnAction((ActionEvent event) ->
        {
            onJustifiedChanged(bydate, event);
        }
        );
        ToggleGroup g2 = new ToggleGroup();
        bydate.setToggleGroup(g2);
        justified.setToggleGroup(g2);
        bydate.setSelected(true);
        // Disable settings 
        if (sort_carousel.isSelected())
        {
            thumb_size.setDisable(true);
            bydate.setDisable(true);
            justified.setDisable(true);
        }
        if (sort_category.isSelected())
        {
            bydate.setDisable(true);
            justified.setDisable(true);
        }
        HBox sort_box = new HBox(0.0, new Node[]
        {
            bydate, justified
        });
        VBox side_content = new VBox(16.0, new Node[]
        {
            patient_search_box, thumb_size_box, sort_box
        });
        HBox content = new HBox(8.0, new Node[]
        {
            imageView_wrench, side_content
        });
        content.setPrefSize(304, 152);
        settings_popup.getContent().add(content);
        content.setStyle("-fx-padding:7 7 8 12;-fx-background-color:white;-fx-background-radius:4;-fx-border-color:dark-54;-fx-border-radius:4;-fx-effect: dropshadow(two-pass-box, rgba(57, 93, 157, 0.19), 21, 0.0, 7, 6);");
        // Shifted 6 left and 7 up so the popup's wrench icon covers the settings button.
        settings_popup.show(settings, loca.getX() - 6, loca.getY() - 7);
        imageView_wrench.setOnMouseClicked(event -> onWrenchClicked(event)
        );
        settings_popup.setOnHidden(event -> onSettingsHidden(settings, event)
        );
        sortOps.requestFocus();
    }

    private static void onSettingsHidden(ToggleButton settings, WindowEvent e)
    {
        // Unselects the settings toggle so its icon returns to normal when the popup closes.
        settings.setSelected(false);
    }

    private void onWrenchClicked(MouseEvent me)
    {
        settings_popup.hide();
    }

    private void onJustifiedChanged(ToggleButton bydate, ActionEvent e)
    {
        if (bydate.isSelected())
        {
            sort_unjustified = true;
        } else
        {
            sort_unjustified = false;
        }
        setCarouselPositions(false);
    }

    private void onBydateChanged(ToggleButton bydate, ActionEvent e)
    {
        if (bydate.isSelected())
        {
            sort_unjustified = true;
        } else
        {
            sort_unjustified = false;
        }
        setCarouselPositions(false);
    }

    /**
     * Forwards a card click only while the flag stored on the box says minimized; the flag is set
     * in createPanel, so it is never missing here.
     */
    private static void forwardIfNotMaximizedFirst(VBox box, EventHandler handler, MouseEvent e)
    {
        Boolean maxed = (Boolean) box.getProperties().get("Romexis.VBox.Maximized");
        if (!maxed)
        {
            handler.handle(e);
        }
    }

    private static void forwardIfNotMaximizedSecond(VBox box, EventHandler handler, MouseEvent e)
    {
        Boolean maxed = (Boolean) box.getProperties().get("Romexis.VBox.Maximized");
        if (!maxed)
        {
            handler.handle(e);
        }
    }

    /**
     * Restores the comment text and free-access state from the patient; with no patient the fields
     * keep what they show.
     */
    private void loadPatientComments(ActionEvent e)
    {
        if (m_CPatient != null)
        {
            String com = m_CPatient.getAttribString(CPerson.AT_PATIENT_COMMENTS);
            if (com != null)
            {
                comments.setText(com);
            }
            else
                comments.setText("");

            Integer fa = m_CPatient.getAttribInteger(CPerson.AT_PATIENT_FREE_ACCESS);
            if (fa != null && fa != 0)
                freeAccess.setSelected(true);
            else
                freeAccess.setSelected(false);
        }
    }

    /**
     * Only one popup at a time. It is sized 960 by 800 and placed 300 pixels right and 100 down
     * from the module content's screen origin; a listener on its onHidden property calls
     * updatePatientImage when that property is invalidated.
     */
    private void showPersonInfo(ActionEvent ae)
    {
        if (m_PersonInfoPopup != null && m_PersonInfoPopup.isShowing())
        {
            return;
        }
        
        m_PersonInfoPopup = new Popup();

        PersonInfoFx info = new PersonInfoFx(m_PersonInfoPopup, m_App, m_CPatient);

        m_PersonInfoPopup.getContent().add(info);
        m_PersonInfoPopup.setWidth(960.0);
        m_PersonInfoPopup.setHeight(800.0);

        Bounds bounds = module_content.getBoundsInLocal();
        Bounds screenBounds = module_content.localToScreen(bounds);
        
        m_PersonInfoPopup.show (module_content, screenBounds.getMinX() + 300.0, screenBounds.getMinY() + 100.0);
        
        m_PersonInfoPopup.onHiddenProperty().addListener((observable) ->
        {
            updatePatientImage (m_CPatient);
        });
    }

    // The event handlers set up with lambdas call these by the names their lambdas were given;
    // each hands on to the handler method that holds the code.

    private void _lambda$createPanel$1(ActionEvent ae) {
        showPersonInfo(ae);
    }

    private void _lambda$createPanel$2(ActionEvent ae) {
        loadPatientComments(ae);
    }

    /**
     * Static because it only uses its arguments; it is wired to the first card's click handler.
     */
    private static void _lambda$createPanel$3(VBox fnuff, EventHandler<MouseEvent> handler, MouseEvent event) {
        forwardIfNotMaximizedFirst(fnuff, handler, event);
    }

    private static void _lambda$createPanel$4(VBox fnuff, EventHandler<MouseEvent> handler, MouseEvent event) {
        forwardIfNotMaximizedSecond(fnuff, handler, event);
    }

    private void _lambda$createPanel$11(ToggleButton settings, ActionEvent e) {
        showSettingsPopup(settings, e);
    }

    private void _lambda$createPanel$12(ActionEvent ae) {
        resetFilterAction(ae);
    }

    private TreeTableRow _lambda$createPanel$14(TreeTableView treeTableView) {
        return rowFactory(treeTableView);
    }

    private static ObservableValue _lambda$createPanel$15(TreeTableColumn.CellDataFeatures param) {
        return imageCellValue(param);
    }

    private static ObservableValue _lambda$createPanel$16(TreeTableColumn.CellDataFeatures param) {
        return expDateCellValue(param);
    }

    private static ObservableValue _lambda$createPanel$18(TreeTableColumn.CellDataFeatures param) {
        return updDateCellValue(param);
    }

    private static ObservableValue _lambda$createPanel$20(TreeTableColumn.CellDataFeatures param) {
        return commentCellValue(param);
    }

    private static ObservableValue _lambda$createPanel$21(TreeTableColumn.CellDataFeatures param) {
        return toothSitesColumnValue(param);
    }

    private static ObservableValue _lambda$createPanel$22(TreeTableColumn.CellDataFeatures param) {
        return evalColumnValue(param);
    }

    private static ObservableValue _lambda$createPanel$23(TreeTableColumn.CellDataFeatures param) {
        return diagColumnValue(param);
    }

    private static ObservableValue _lambda$createPanel$24(TreeTableColumn.CellDataFeatures param) {
        return infoColumnValue(param);
    }

    private void _lambda$createPanel$30(HBox carousel_date_hbox, ScrollPane scrollPaneDateFilter, ActionEvent e) {
        onDateFilterToggled(carousel_date_hbox, scrollPaneDateFilter, e);
    }

    private void _lambda$createPanel$32(HBox tooth_filter_hbox, VBox tooth_filter_carousel_vbox, ActionEvent e) {
        onToothFilterToggled(tooth_filter_hbox, tooth_filter_carousel_vbox, e);
    }

    private void _lambda$createContextMenu$34(ActionEvent event) {
        onOpenImage(event);
    }

    private void _lambda$createContextMenu$35(ActionEvent event) {
        onInactivate(event);
    }

    private void _lambda$createContextMenu$37(ActionEvent event) {
        onOpenSmileDesign(event);
    }

    private void _lambda$createContextMenu$39(ActionEvent event) {
        onEditComment(event);
    }

    private void _lambda$createContextMenu$40(ActionEvent event) {
        onAssignPhoto(event);
    }

    private void _lambda$createContextMenu$42(ActionEvent event) {
        onMoveImage(event);
    }

    private void _lambda$filterImageList$44(double ftarget_opa, ActionEvent event) {
        onFilterAnimationFinished(ftarget_opa, event);
    }

    private void _lambda$null$50(ActionEvent event) {
        onImportImage(event);
    }

    private void _lambda$null$51(ActionEvent event) {
        onSmileDesignImport(event);
    }

    private void _lambda$null$52(ActionEvent event) {
        on3dImport(event);
    }

    private static void _lambda$null$53(ActionEvent event) {
        onModelsImport(event);
    }

    private void _lambda$null$54(ActionEvent event) {
        onDicomdirImport(event);
    }

    private void _lambda$null$56(ActionEvent event) {
        onImportCadCamCases(event);
    }

    private void _lambda$null$58(ActionEvent event) {
        onLaunchBrowseStls(event);
    }

    private void _lambda$null$60(ActionEvent event) {
        onLaunchMillModelImport(event);
    }

    private void _lambda$null$61(ActionEvent event) {
        onAttachmentsAction(event);
    }

    private void _lambda$getThumbnailNode$89(VBox image, MouseEvent me) {
        onThumbnailEnter(image, me);
    }

    private void _lambda$getThumbnailNode$90(VBox image, MouseEvent me) {
        onThumbnailExit(image, me);
    }

    private void _lambda$setMouseListener$91(Node cur, CDecodedImage cdi, int foffset, MouseEvent me) {
        handleImageMouseClick(cur, cdi, foffset, me);
    }

    /**
     * Tree item whose children are a filtered view of a source list. Setting a predicate passes it
     * down to child items of the same type, and leaf children are kept only if the predicate
     * accepts their value, while inner nodes are always kept. Children added straight to
     * getChildren, as updateImageList does, do not go through the filter.
     */
    public class FilterableTreeItem<T> extends TreeItem<T>
    {

        private final ObservableList<TreeItem<T>> sourceChildren = FXCollections.observableArrayList();
        private final FilteredList<TreeItem<T>> filteredChildren = new FilteredList<>(sourceChildren);
        private final ObjectProperty<Predicate<T>> predicate = 
            new SimpleObjectProperty<>();

        public FilterableTreeItem(T value)
        {
            super(value);
            // The binding makes a new predicate object whenever the predicate property changes, so
            // the filtered list re-evaluates all of its children.
            filteredChildren.predicateProperty().bind(Bindings.createObjectBinding(() ->
            {
                Predicate<TreeItem<T>> p = child ->
                {
                    // Set the predicate of child items to force recursive 
                    // filtering
                    if (child instanceof FilterableTreeItem)
                    {
                        ((FilterableTreeItem<T>) child).predicateProperty().set(predicate.get());
                    }
                    // If there is no predicate, keep this tree node
                    if (predicate.get() == null)
                    {
                        return true;
                    } else
                    {
                        // Otherwise, leaf nodes are filtered by the predicate
                        if (child.getChildren().isEmpty())
                        {
                            // Only leaves are tested; a child with children of its own always
                            // stays.
                            return predicate.get().test(child.getValue());
                        }
                    }
                    return true;
                };
                return p;
            }, predicate));

            filteredChildren.addListener((ListChangeListener.Change<? extends TreeItem<T>> c) ->
            {
                while (c.next())
                {
                    // Each change of the filtered list is copied onto getChildren as removals
                    // followed by additions.
                    getChildren().removeAll(c.getRemoved());
                    getChildren().addAll(c.getAddedSubList());
                }
            });
        }

        public ObservableList<TreeItem<T>> getSourceChildren()
        {
            return sourceChildren;
        }

        public ObjectProperty<Predicate<T>> predicateProperty()
        {
            return predicate;
        }
    }

    /**
     * Row value of the tree table: string and date properties for the columns plus the decoded
     * image the row stands for. The no-argument form is the hidden root; the copy form serves
     * images that appear under several studies.
     */
    public static class IImage
    {

        private final SimpleStringProperty image;

        private final ObjectProperty<LocalDateTime> expDate;
        private final ObjectProperty<LocalDateTime> updDate;

        private final SimpleStringProperty comment;

        private final SimpleStringProperty toothSites;
        private final SimpleStringProperty eval;
        private final SimpleStringProperty diag;
        private final SimpleStringProperty info;

        private CDecodedImage m_CDImage;

        public CDecodedImage getCDImage()
        {
            return m_CDImage;
        }

        public void setCDImage(CDecodedImage cdimage)
        {
            m_CDImage = cdimage;
        }

        private IImage()
        {
            // The root value is the text "root" with null dates, and it has no decoded image.
            this.image = new SimpleStringProperty("root");
            this.expDate = new SimpleObjectProperty<>(this, "date", null);
            this.updDate = new SimpleObjectProperty<>(this, "date", null);
            this.comment = new SimpleStringProperty();
            this.toothSites = new SimpleStringProperty();
            this.eval = new SimpleStringProperty();
            this.diag = new SimpleStringProperty();
            this.info = new SimpleStringProperty();
        }

        private IImage(String lImage,
                LocalDateTime lExpDate, LocalDateTime lUpdDate,
                String lComment,
                String lToothSites, String lEval, String lDiag, String lInfo)
        {
            this.image = new SimpleStringProperty(lImage);

            this.expDate = new SimpleObjectProperty<>(this, "date", lExpDate);
            this.updDate = new SimpleObjectProperty<>(this, "date", lUpdDate);
            String filteredComment;
            if (lComment != null)
            {
                // Line breaks become single spaces so the comment fits on one row; "\r\n" is
                // matched before "\r" or "\n", so "a\r\nb" becomes "a b".
                filteredComment = lComment.replaceAll("\\r\\n|\\r|\\n", " ");
            } else
            {
                filteredComment = null;
            }
            this.comment = new SimpleStringProperty(filteredComment);

            this.toothSites = new SimpleStringProperty(lToothSites);
            this.eval = new SimpleStringProperty(lEval);
            this.diag = new SimpleStringProperty(lDiag);
            this.info = new SimpleStringProperty(lInfo);

        }

        private IImage(IImage in)
        {
            // The decoded image is not copied; callers set it afterwards with setCDImage.
            this.image = new SimpleStringProperty(in.getImage());

            this.expDate = new SimpleObjectProperty<>(this, "date", in.getExpDate());
            this.updDate = new SimpleObjectProperty<>(this, "date", in.getUpdDate());
            this.comment = new SimpleStringProperty(in.getComment());

            this.toothSites = new SimpleStringProperty(in.getToothSites());
            this.eval = new SimpleStringProperty(in.getEval());
            this.diag = new SimpleStringProperty(in.getDiag());
            this.info = new SimpleStringProperty(in.getInfo());
        }

        public String getImage()
        {
            return image.get();
        }

        public void setImage(String fImage)
        {
            image.set(fImage);
        }

        public LocalDateTime getExpDate()
        {
            return expDate.get();
        }

        public void setExpDate(LocalDateTime fDate)
        {
            expDate.set(fDate);
        }

        public LocalDateTime getUpdDate()
        {
            return updDate.get();
        }

        public void setUpdDate(LocalDateTime fDate)
        {
            updDate.set(fDate);
        }

        public String getComment()
        {
            return comment.get();
        }

        public void setComment(String lName)
        {
            comment.set(lName);
        }

        public String getToothSites()
        {
            return toothSites.get();
        }

        public void setToothSites(String fName)
        {
            toothSites.set(fName);
        }

        public String getInfo()
        {
            return info.get();
        }

        public void setInfo(String fInfo)
        {
            info.set(fInfo);
        }

        public String getEval()
        {
            return eval.get();
        }

        public void setEval(String fName)
        {
            eval.set(fName);
        }

        public String getDiag()
        {
            return diag.get();
        }

        public void setDiag(String fName)
        {
            diag.set(fName);
        }

    }
}
