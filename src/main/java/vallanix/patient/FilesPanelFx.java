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
import solmetra.types.CUser;

@SuppressWarnings("all")
public class FilesPanelFx implements IIntraNavigatorListener, IImageLoadListener {

	IRxApplication m_App;
	VBox m_PatientData;
	TreeTableView<FilesPanelFx.IImage> table;

	/**
	 * The root holds an empty IImage rather than null, so the tree has a root item before any
	 * patient data is added.
	 */
	TreeItem<FilesPanelFx.IImage> root = new TreeItem<FilesPanelFx.IImage>(new FilesPanelFx.IImage());

	TreeTableColumn<FilesPanelFx.IImage, LocalDateTime> expDateCol;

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
	Popup m_PersonInfoPopup;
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

	Popup settings_popup;
	boolean sort_ascending = false;
	boolean sort_unjustified = true;

	/**
	 * Dimensions of the thumbnails
	 */
	public static int m_ThumbnailSizeMin = 100;
	/**
	 * Starts at 150, between the 100 minimum and the 300 maximum. These sizes are static and not
	 * final, so a change applies to every panel instance.
	 */
	public static int m_ThumbnailSize = 150;
	public static int m_ThumbnailSizeMax = 300;

	/**
	 * Unlike the adjustable thumbnail size, this fixed 140 by 140 box is final.
	 */
	public static final double thumb_width = 140.0;
	public static final double thumb_height = 140.0;

	boolean smileEnabled;

	HBox module_content;
	SwingNode m_SwingNode;

	/**
	 * These lists start empty rather than null, so they can be added to straight away.
	 */
	LinkedList<AbstractButton> m_ImportButtons = new LinkedList<AbstractButton>();;
	LinkedList<AbstractButton> m_2DButtons = new LinkedList<AbstractButton>();;
	LinkedList<AbstractButton> m_3DButtons = new LinkedList<AbstractButton>();;
	LinkedList<AbstractButton> m_CADCAMButtons = new LinkedList<AbstractButton>();;
	LinkedList<AbstractButton> m_ModelsButtons = new LinkedList<AbstractButton>();;
	LinkedList<AbstractButton> m_ExportButtons = new LinkedList<AbstractButton>();;

	ContextMenu importMenu;

	private CUser m_CUser;
	CPatient m_CPatient;

	LinkedList<Integer> denied_dates = new LinkedList<Integer>();

	/**
	 * No initializer, so this stays null until a list is assigned.
	 */
	LinkedList<CDecodedImage> m_tooth_range_images;

	private int m_2DImageCount;
	private int m_3DImageCount;
	private int m_CADCAMImageCount;
	private int m_SmileDesignImageCount;
	private int m_ModelAnalyserImageCount;
	private int m_AttachmentsImageCount;

	/**
	 * Both start at -1, which is below every valid index.
	 */
	int carousel_pos = -1;
	int carousel_pos_max = -1;

	/**
	 * Volatile, so a write from one thread is seen by reads on another.
	 */
	volatile boolean animation_running = false;

	/**
	 * All image boxes
	 */
	volatile Hashtable<TreeItem<IImage>, VBox> m_ImageBoxes;
	/**
	 * Volatile covers only the map references, not the entries. Hashtable rejects null keys and
	 * values.
	 */
	@SuppressWarnings("unused")
	volatile Hashtable<TreeItem<IImage>, ImageView> m_ImageViews;
	@SuppressWarnings("unused")
	volatile Hashtable<TreeItem<IImage>, Label> m_ImageLabels;

	@SuppressWarnings("unused")
	volatile Label[] sort_type_labels;
	@SuppressWarnings("unused")
	volatile Separator[] sort_type_separators;
	@SuppressWarnings("unused")
	volatile Hashtable<Integer, Label> m_DateLabels;
}
