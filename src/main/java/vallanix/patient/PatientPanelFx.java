/*
 * Builds the JavaFX patient management screen as a set of maximizable cards: patient search, DICOM
 * worklist, find by image, DICOM query/retrieve and cloud management. createPanel lays these cards
 * out in a plain Pane that onCardLayoutChanged animates. Patient lists are loaded on background
 * threads, either by recent user access events (refreshPatientList) or by a server text search
 * (search). setPatientTableData turns each list into Person rows with generated avatars and shows
 * them in a filtered, sorted table. Clicking a row opens a preview popup whose thumbnails
 * startImageLoading fetches and renders on worker threads, and selectPatient waits on
 * m_ImagesLoading before it hands the patient to the application. Shared fields such as
 * m_PatientList, m_CDImages, cstudies and m_ImageBoxes are written by these threads and read by
 * handlers, while the flags m_RefreshRunning, m_FindRunning and m_PatientSelection make a repeated
 * call return early.
 */
package vallanix.patient;

import java.awt.image.BufferedImage;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Random;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.effect.BoxBlur;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Popup;

import belsatec.imodule.IPatientPanelFx;
import belsatec.imodule.IRxApplication;
import belsatec.tools.FxTools;

import vallanix.module.PatientModule;
import vallanix.tools.ResTools;

import cyrerex.FxProgressMonitor;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.UserEvent;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingNode;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import vallanix.res.ResResource;
import ralradex.res.RxText;
import ralradex.types.CLocalSettings;
import java.lang.reflect.InvocationTargetException;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Scene;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.text.TextAlignment;
import belsatec.res.app.ResApp;
import belsatec.uikit.UITools;
import vallanix.res.ResourceLabels;
import ralradex.tools.StrTools;
import com.lansazo.utils.RxDBLogWriter;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import belsatec.tools.DbTools;
import valroro.service.DcmImage;
import valroro.service.DcmWorklistScu;
import valroro.types.CWorklistEntry;
import valroro.types.DcmConstants;
import valroro.types.IDicomResponseLogger;
import sellemex.types.CDicomActivity;
import zendania.iserver.IRomexisProxy;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import ralradex.types.MWLQueryIdentifierDataset;
import valroro.pmdicom.StorageMsgIn;
import solmetra.typesg.WorklistEntry;
import java.util.Iterator;
import java.util.concurrent.Semaphore;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import belsatec.types.ImgLoader;
import belsatec.ui.ImgOverviewPanel2;
import sellemex.tools.ReslicerSliceComparator;
import sellemex.tools.SmartPanLayerComparator;
import sellemex.types.CSurfaceOverlay;
import sellemex.typesg.Study;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableRow;
import javafx.util.Duration;
import belsatec.res.ResPermission;
import belsatec.ui.DicomAeSelectionDlg;
import ralradex.typesg.LocalSetting;
import valroro.types.CQREntry;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.typesg.StudyImage;
import obrera.tools.TimeTools;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import belsatec.imodule.RxCommandExecutor;
import solmetra.iclient.IFiles;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * The public methods setUser, setPatient, setQRPatient and updatePatient use controls that only
 * createPanel assigns, such as m_AddPatientSG, m_QRIDTF, the QR buttons and m_PatientTableView.
 * createPanel therefore has to run before any of them is called.
 */
public class PatientPanelFx
	implements
		IPatientPanelFx
{
	/**
	 * Reply-to-case button for the cloud card header. It is added to the header only when labapp
	 * is false, and it stays hidden until the cloud management panel has been placed in a scene.
	 */
	Button m_cloudReplyButton = null;
	/**
	 * The one preview popup. A row click replaces it, and canClose, selectPatient and the row
	 * context actions hide it.
	 */
	Popup preview_popup;
	/**
	 * Progress bar inside the current preview popup. The thumbnail workers advance it through
	 * Platform.runLater, and the loader shows it while thumbnails render and hides it afterwards.
	 */
	ProgressBar preview_progress;
	/**
	 * Fraction from 0 to 1 of thumbnail items started out of the total. A new popup resets it to
	 * 0.
	 */
	double thumb_progress = 0.0;
	Button m_AddPatient;
	/**
	 * Wrapper node of the add-patient button. setUser shows or hides this wrapper, not the button,
	 * depending on the user's permission 57.
	 */
	Node m_AddPatientSG;
	/**
	 * The search field of the main card. setPatientTableData attaches its filter listener to it,
	 * and search reads its text when auto-find is off.
	 */
	TextField filterField;
	/**
	 * Set to false when setting KEY_GN_AUTO_FIND_PATIENTS is 0. In that case refreshPatientList
	 * does nothing and patients appear only through an explicit search.
	 */
	boolean m_AutoFind = true;
	/**
	 * True while a refresh thread runs. pollLocalWorklistEntries also polls it to wait for a
	 * refresh to finish.
	 */
	boolean m_RefreshRunning = false;
	IRxApplication m_App;
	PatientModule m_Module;
	/**
	 * Patient list behind the main table. refreshPatientList and search replace it as a whole,
	 * updatePatient edits it in place, and selectPatient and pollLocalWorklistEntries read it.
	 */
	ArrayList<CPatient> m_PatientList;
	/**
	 * User given to setUser. The assign, inactivate and find-by-image actions check their
	 * permissions against it, and a null user makes those actions show the restriction alert.
	 */
	private CUser m_CUser;
	TableView<QREntry> m_QRTableView;
	/**
	 * Chooses the shown patient ID: 0 is the external ID, 1 is the person's other ID, and any
	 * other value is the internal person ID. Because it is static, the last createPanel call sets
	 * it for every instance.
	 */
	static int pidUsage;
	/**
	 * Random source for the avatar circle offsets and the colour picks.
	 */
	Random rand = new Random();
	/**
	 * Palette for the avatar backgrounds. getNextColor needs at least three entries so that it can
	 * always avoid the last two picks.
	 */
	Color[] colors = new Color[] { Color.web("#0074e8"), Color.web("#ff55a9"), Color.web("#d9017a"),
			Color.web("#23408f") };
	/**
	 * Indices of the last two picked colours, newest first. getNextColor creates it on first use.
	 */
	int[] m_CPoss = null;
	/**
	 * Root VBox returned by createPanel. It also receives the wait cursor during a search and
	 * anchors the add-patient popup.
	 */
	VBox module_content;
	/**
	 * Swing cloud panel. createCloudPanel creates it on the Swing thread, and it is null until
	 * then.
	 */
	CloudManagementTabPanel m_CloudManagement;
	Popup m_AddPatientPopup;
	/**
	 * Set by search on the calling thread before its worker starts and cleared by the worker, so
	 * overlapping searches are dropped.
	 */
	private volatile boolean m_FindRunning = false;
	/**
	 * True from the start of selectPatient until its cancel path or its final Swing step runs. Row
	 * clicks and the preview close handler check it.
	 */
	private volatile boolean m_PatientSelection = false;
	/**
	 * Worklist AE for this client, looked up as AE type 172. The worklist AE dialog can replace
	 * it.
	 */
	CDicomAe m_CDicomAe;
	/**
	 * Query/retrieve AE, looked up as AE type 173. The QR AE dialog can replace it, and its
	 * attributes 401 to 403 steer the QR controls.
	 */
	CDicomAe m_QRCDicomAe;
	/**
	 * Swing query/retrieve panel, created once by createDICOMQRPanel. The JavaFX QR buttons
	 * delegate to it, and its log area is mirrored into m_DicomQRLogArea.
	 */
	DicomQRPanel m_DicomQRPanel;
	TextArea m_DicomQRLogArea;
	/**
	 * Person ID field of the QR card. setQRPatient fills it, and onQRAeChanged uses its emptiness
	 * to decide whether to disable the QR buttons.
	 */
	TextField m_QRIDTF;
	TextField m_QRLastNameTF;
	Button m_QRQueryButton;
	Button m_QRRetrieveButton;
	Button m_QRStudyButton;
	/**
	 * Maps each shown ImageInfo to its tile box. The loader thread fills it while building the
	 * grid, and the thumbnail workers look boxes up by the same ImageInfo objects to swap in the
	 * rendered image.
	 */
	volatile Hashtable<ImageInfo, VBox> m_ImageBoxes;
	/**
	 * Image ID to decoded image for the patient being previewed. Each load creates a new map, and
	 * selectPatient and attachStudyImages read it.
	 */
	Hashtable<Integer, CDecodedImage> m_CDImages;
	/**
	 * Studies of the previewed patient. startImageLoading sets it to null at the start of each
	 * load and refills it from the server, and it is searched by study ID when a study tile is
	 * opened.
	 */
	ArrayList<CStudy> cstudies = null;
	/**
	 * True from startImageLoading until its loader ends or is cancelled. selectPatient polls it
	 * and canClose refuses to close while it is set.
	 */
	volatile boolean m_ImagesLoading = false;
	/**
	 * The current loader thread. A new startImageLoading call stops and joins it first.
	 */
	volatile Thread image_loader;
	/**
	 * Progress dialog of the current selection. A preview click sets it to null, and the thumbnail
	 * workers update it only when it is non-null.
	 */
	public static FxProgressMonitor m_ProgressMonitor;

	public static final double thumb_width = 140;
	public static final double thumb_height = 140;
	/**
	 * Cancel request for the running loader. startImageLoading and the preview close button set
	 * it, and the loader checks it between its stages.
	 */
	private boolean m_cancelImageLoadingRequested = false;
	/**
	 * Item counters shared by the thumbnail workers. current_count counts items started and
	 * added_count counts thumbnails placed in tiles.
	 */
	volatile Integer current_count;
	volatile Integer added_count;

	/**
	 * Forwards to setQRPatient, so only the QR card's fields and buttons follow the chosen
	 * patient.
	 */
	public void setPatient(CPatient cpatient)
	{
		setQRPatient(cpatient);
	}

	/**
	 * The user is stored even when it is null. A non-null user also updates the add-patient
	 * button's visibility and starts a list refresh.
	 */
	public void setUser(CUser cuser)
	{
		m_CUser = cuser;
		if(cuser != null)
		{
			m_AddPatientSG.setVisible(cuser.hasPermission(57));
			refreshPatientList();
		}
	}

	/**
	 * Update patients from database
	 */
	public void refreshPatientList()
	{
		// With auto-find off, patients are listed only through search, so a refresh request is
		// ignored.
		if(!m_AutoFind)
			return;
		// Only one refresh thread runs at a time. The flag is raised on the calling thread below,
		// before the thread starts, so a second call made right away already sees it.
		if(m_RefreshRunning)
		{
			RxLogWriter.LOG.debug("PatientPanel:refreshPatientList:previous refresh already running, do nothing...");
			return;
		}
		RxLogWriter.LOG.debug("PatientPanel:refreshPatientList:called..." + m_App.getCurrentUser());

		// The work up to the table update runs on this background thread, and only the final table
		// change is pushed to the JavaFX thread.
		Thread loader = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// Collect the latest access date and time of each patient from the user's events
					long t1 = System.nanoTime();
					// Events of type 4 for the current user are fetched, and they supply each
					// patient's last access time.
					UserEvent ue = new UserEvent();
					ue.setUserID(m_App.getCurrentUser().getUser().getUserID());
					ue.setEventType(4);
					LinkedList<UserEvent> eventList = m_App.getResourceProxy().getUserEvents(ue);
					RxLogWriter.LOG.debug("Get user events:" + (float) ((System.nanoTime() - t1) / 1e6));
					t1 = System.nanoTime();
					// Sorts events newest first, by date descending and then by time descending
					// within the same date. For dates 10 and 12 the comparator returns 12 - 10 = 2
					// > 0, so the date-12 event comes first.
					Collections.sort(eventList, new Comparator<UserEvent>()
					{
						public int compare(UserEvent e1, UserEvent e2)
						{
							if(e1.getEventDate() != e2.getEventDate())
								return e2.getEventDate() - e1.getEventDate();
							return e2.getEventTime() - e1.getEventTime();
						}
					});
					RxLogWriter.LOG.debug("Sort user events:" + (float) ((System.nanoTime() - t1) / 1e6));
					t1 = System.nanoTime();
					LinkedList<Integer> pats = new LinkedList<Integer>();
					HashMap<Integer, Integer[]> pats_hash = new HashMap<Integer, Integer[]>();
					ArrayList<Integer> patsi = new ArrayList<Integer>();
					ArrayList<Integer> patcount = new ArrayList<Integer>();

					// Keeps the latest date and time for each patient ID. Example: events (12,
					// 900), (12, 1000) and (11, 2300) for one patient leave [12, 1000], because a
					// later date always wins and an event on the same date wins only with a
					// greater time.
					for(UserEvent uev : eventList)
					{
						Integer curpatsi = uev.getPatientID();
						Integer[] stored = pats_hash.get(curpatsi);
						if(stored == null)
						{
							Integer[] date_time = new Integer[] { uev.getEventDate(), uev.getEventTime() };
							pats_hash.put(curpatsi, date_time);
						}
						else
						{
							int date = stored[0];
							if(uev.getEventDate() == date)
							{
								int time = stored[1];
								if(uev.getEventTime() > time)
								{
									Integer[] date_time = new Integer[] { uev.getEventDate(), uev.getEventTime() };
									pats_hash.put(curpatsi, date_time);
								}
							}
							else if(uev.getEventDate() > date)
							{
								Integer[] date_time = new Integer[] { uev.getEventDate(), uev.getEventTime() };
								pats_hash.put(curpatsi, date_time);
							}
						}
					}

					RxLogWriter.LOG.debug("Index user events:" + (float) ((System.nanoTime() - t1) / 1e6));
					t1 = System.nanoTime();

					int events = pats.size();
					ArrayList<CPatient> patsis = new ArrayList<CPatient>();
					ArrayList<Integer> counts = new ArrayList<Integer>();
					ArrayList<Long> times = new ArrayList<Long>();

					int oldsize = 0;
					if(m_PatientList != null)
						oldsize = m_PatientList.size();

					ArrayList<CPatient> cpatientList = null;

					// A failed patient fetch becomes an empty list, so the refresh still completes
					// and empties the table instead of aborting.
					try
					{
						cpatientList = m_App.getResourceProxy().getCPatients(0);
					}
					catch(Exception e)
					{
						cpatientList = new ArrayList<CPatient>();
					}
					RxLogWriter.LOG.debug("Get patients:" +	(float) ((System.nanoTime() - t1) / 1e6));

					t1 = System.nanoTime();

					// m_PatientList briefly holds the raw server list while providers are
					// attached. Without permission 54, patients the current user does not own are
					// removed from it, and the filled copy replaces it below.
					m_PatientList = cpatientList;

					ResTools.setProvidersToPatients(m_PatientList, m_App.getUserList(false));

					if(!m_App.getCurrentUser().hasPermission(54))
						ResTools.removeNotOwned(m_App.getCurrentUser(), cpatientList);

					// Every remaining patient is kept. Patients without an access event get -666
					// as date and time, which places them after any real access in the descending
					// date order.
					for(CPatient patient : cpatientList)
					{
						Integer[] stored = pats_hash.get(patient.getPersonID());
						if(stored != null)
						{
							patsis.add(patient);
							patient.setAccessDate(stored[0]);
							patient.setAccessTime(stored[1]);
						}
						else
						{
							patsis.add(patient);
							patient.setAccessDate(-666);
							patient.setAccessTime(-666);
						}
					}

					// First time on sorted by
					// access date
					if(oldsize == 0)
					{
						// oldsize is the list size before this refresh, so only the first
						// non-empty load is sorted here. Later refreshes keep the server order,
						// but the table re-sorts by its date column below anyway.
						Collections.sort(patsis, new Comparator<CPatient>()
						{
							public int compare(CPatient e1, CPatient e2)
							{
								int diff = e2.getAccessDate() - e1.getAccessDate();
								if(diff == 0)
									return e2.getAccessTime() - e1.getAccessTime();
								return diff;
							}
						});
					}

					m_PatientList = patsis;
					RxLogWriter.LOG.debug("Sort patients:" + (float) ((System.nanoTime() - t1) / 1e6));

					// runAndWait blocks this worker until the JavaFX thread has replaced the rows
					// and set a single descending sort on the date column. The running flag is
					// therefore cleared only after the table shows the new data.
					FxTools.runAndWait(() ->
					{
						setPatientTableData(m_PatientTableView, patsis);

						m_PatientDateCol.setSortType(TableColumn.SortType.DESCENDING);
						m_PatientTableView.getSortOrder().clear();
						m_PatientTableView.getSortOrder().add(m_PatientDateCol);
					});

					m_RefreshRunning = false;
				}
				catch(Exception ex)
				{
					RxLogWriter.LOG.error(ex);
					m_RefreshRunning = false;
				}
				finally
				{
					m_RefreshRunning = false;
				}
			}
		});
		// The flag is set before the thread starts. Setting it inside the thread would leave a
		// window in which a second call could start a second loader.
		m_RefreshRunning = true;
		loader.start();
	}

	TableColumn m_PatientDateCol;
	TableView<Person> m_PatientTableView;
	TableView<Worklist> m_WorklistTableView;
	private ChangeListener<String> m_FilterListener;

	/**
	 * Builds Person rows from CPatient records for the given table and shows them through a
	 * filtered, sorted view. Each row gets the names in the configured format, the shown ID, the
	 * access timestamp and a 48x48 avatar canvas, and a background thread then paints stored face
	 * photos over the avatars. A null list is only logged and leaves the table unchanged.
	 */
	private void setPatientTableData(TableView<Person> patientTableView, ArrayList<CPatient> patsis)
	{
		if(patsis == null)
		{
			RxLogWriter.LOG.debug("PatientPanelFx:setPatientTableData called with null patsis.");
			return;
		}
		ObservableList<Person> persons = FXCollections.observableArrayList();
		int defw = 48;
		int defh = 48;

		Hashtable<Integer, Canvas> canvases = new Hashtable<Integer, Canvas>();

		for(CPatient pat : patsis)
		{
			// dateArrFromInt yields year, month and day, and its month is one lower than
			// LocalDate.of expects, hence the + 1. If any field is out of range, LocalDate.of
			// throws and the row shows today's date instead.
			int[] dates = RxTimeTools.dateArrFromInt(pat.getAccessDate());
			LocalDate date;
			try
			{
				date = LocalDate.of(dates[0], dates[1] + 1, dates[2]);
			}
			catch(Exception e)
			{
				date = LocalDate.now();
			}

			// A time that cannot be built falls back to midnight of the chosen date.
			int[] times = RxTimeTools.timeArrFromInt(pat.getAccessTime());
			LocalDateTime dt;
			try
			{
				dt = date.atTime(times[0], times[1], times[2]);
			}
			catch(Exception e)
			{
				dt = date.atStartOfDay();
			}

			// Integer.decode reads a leading 0 as octal and 0x as hex, so "010" becomes 8 while
			// "08" throws. Any string it cannot parse, including null, leaves the age at 0.
			int age = 0;
			try
			{
				age = Integer.decode(pat.getAge());
			}
			catch(Exception e)
			{}
			String dispID;
			if(pidUsage == 0)
			{
				dispID = pat.getExternalID();
			}
			else if(pidUsage == 1)
			{
				dispID = pat.getPerson().getOtherID();
			}
			else
			{
				dispID = Integer.toString(pat.getPersonID());
			}

			String comments = pat.getAttribString(CPerson.AT_PATIENT_COMMENTS);
			if(comments == null)
				comments = "";
			String firstName = pat.getFirstName();
			String lastName = pat.getLastName();
			// Name format 2 shortens both names to an initial and a dot, and format 1 shortens
			// only the last name. First name "Ed" with last name "Lo" becomes "E." and "L." under
			// format 2, and "Ed" and "L." under format 1; empty names stay empty.
			if(RxSettings.getGN(RxSettings.KEY_GN_PATIENT_LIST_PERSON_NAME_FORMAT, 0) == 2)
			{
				if(firstName.length() > 0)
					firstName = firstName.charAt(0) + ".";
				if(lastName.length() > 0)
					lastName = lastName.charAt(0) + ".";
			}
			else if(RxSettings.getGN(RxSettings.KEY_GN_PATIENT_LIST_PERSON_NAME_FORMAT, 0) == 1)
			{
				if(lastName.length() > 0)
					lastName = lastName.charAt(0) + ".";
			}
			Person p = new Person(firstName, lastName, dispID, age, pat.getGender(), comments, dt);

			// Initials come from the unshortened names: both initials when both names are set,
			// otherwise the one that exists, and "-" when neither is.
			String initials = "-";
			if(pat.getFirstName().length() > 0 && pat.getLastName().length() > 0)
				initials = "" + pat.getFirstName().charAt(0) + pat.getLastName().charAt(0);
			else if(pat.getFirstName().length() > 0)
				initials = "" + pat.getFirstName().charAt(0);
			else if(pat.getLastName().length() > 0)
				initials = "" + pat.getLastName().charAt(0);

			// An off-screen Text at size 18 measures the initials so they can be centred. For a
			// measured width of 20 the text starts at (48 - 20) / 2 = 14, with its baseline at y
			// 30.
			Text dummy = new Text(initials);
			Font f = dummy.getFont();
			dummy.setFont(Font.font(18));
			double tw = dummy.getLayoutBounds().getWidth();

			Canvas canvas = new Canvas(defw, defh);
			canvases.put(pat.getPersonID(), canvas);
			GraphicsContext gc = canvas.getGraphicsContext2D();

			// Three blurred 96-pixel circles in freshly picked colours form the avatar background.
			// Since nextFloat() lies in [0, 1), each dx is in [-5, 5) and each dy in [-10, 0),
			// which shifts the circles slightly for every patient.
			gc.setEffect(new BoxBlur(16, 16, 3));
			double dx = ((rand.nextFloat() - 0.5f) * 10);
			double dy = ((rand.nextFloat() - 1.f) * 10);
			gc.setFill(getNextColor());
			gc.fillOval(-34 + dx, -4 + dy, 96, 96);
			dx = ((rand.nextFloat() - 0.5f) * 10);
			dy = ((rand.nextFloat() - 1.f) * 10);
			gc.setFill(getNextColor());
			gc.fillOval(14 + dx, -44 + dy, 96, 96);
			dx = ((rand.nextFloat() - 0.5f) * 10);
			dy = ((rand.nextFloat() - 1.f) * 10);
			gc.setFill(getNextColor());
			gc.fillOval(-66 + dx, -31 + dy, 96, 96);
			// The blur is removed before the text is drawn, so the initials stay sharp.
			gc.setEffect(null);
			gc.setFill(Color.WHITE);
			gc.setLineWidth(1);
			Font f2 = gc.getFont();
			gc.setFont(Font.font(18));
			gc.fillText(initials, (defw - tw) / 2., 30);
			// A circle of radius 24 centred at (24, 24) clips the canvas to a round 48-pixel
			// avatar. Later photo drawing is clipped the same way.
			Circle value = new Circle(defw / 2, defh / 2, defw / 2);
			canvas.setClip(value);
			p.setImage(canvas);
			// The row keeps the CPatient itself. Row clicks, the context menu actions and the
			// filter all read the patient from here.
			p.m_CPatient = pat;
			p.m_DisplayName = pat.getDisplayName(true);
			persons.add(p);
		}

		// Starts with a pass-all predicate, which onFilterTextChanged replaces as the user types.
		FilteredList<Person> filteredData = new FilteredList<>(persons, p -> true);

		// Only the main patient table is wired to the search field. The previous listener is
		// removed first; otherwise typing would also keep filtering the FilteredList of an earlier
		// load that is no longer shown.
		if(patientTableView == m_PatientTableView)
		{
			if(m_FilterListener != null)
				filterField.textProperty().removeListener(m_FilterListener);
			m_FilterListener = (observable, oldValue, newValue) ->
					_lambda$setPatientTableData$2(filteredData, observable, oldValue, newValue);
			filterField.textProperty().addListener(m_FilterListener);
		}

		// Binding the SortedList's comparator to the table's comparator lets header clicks and the
		// sort order set by callers reorder the rows without touching the filtered list.
		SortedList<Person> sortedData = new SortedList<>(filteredData);
		sortedData.comparatorProperty().bind(patientTableView.comparatorProperty());
		patientTableView.setItems(sortedData);

		// Load the patients' profile photos in the background and draw them over the generated avatars
		final ArrayList<CPatient> patientListCopy = new ArrayList<CPatient>(patsis);
		// The thread works on its own copy of the list, so later changes to the caller's list do
		// not affect which photos are loaded.
		Runnable load = () ->
		{
			for(CPatient pat1 : patientListCopy)
			{
				// Face photos are looked up by patient ID, photo type and face-photo subtype. Only
				// the first match is used, and a failed lookup is logged and skipped.
				ImageInfo ii = new ImageInfo();
				ii.setPatientID(pat1.getPersonID());
				ii.setImageType(CImage.TYPE_PHOTO);
				ii.setImageSubType(CImage.IST_FACE_PHOTO);
				LinkedList<ImageInfo> infos = null;
				try
				{
					infos = m_App.getImagingProxy().getImageInfos(ii);
				}
				catch(Exception ex)
				{
					RxLogWriter.LOG.error(ex);
				}
				if(infos != null && infos.size() > 0)
				{
					try
					{
						// The first getCImage call uses one pair of flags. If that decode yields
						// no display image, the image is fetched again with the flags swapped and
						// decoded anew.
						CImage cimage = m_App.getImagingProxy().getCImage(infos.getFirst(), false, true);
						CDecodedImage cdimage = new CDecodedImage(cimage);
						cdimage.decode();
						if(cdimage.getDisplayImage(true) == null)
						{
							cimage = m_App.getImagingProxy().getCImage(infos.getFirst(), true, false);
							cdimage = new CDecodedImage(cimage);
							cdimage.decode();
						}
						if(cdimage.getDisplayImage(true) != null)
						{
							// The photo is also stored on the CPatient. The scaled copy is 52x52
							// and drawn at (-2, -2), so it overhangs the 48-pixel canvas by 2
							// pixels on each side and the circular clip trims the edge.
							pat1.setPatientImage(cdimage.getDisplayImage(true));
							BufferedImage scaled = ImageTools.getCircularScaledImage(cdimage.getDisplayImage(true),
									defw + 4, defh + 4);
							// Canvases are keyed by person ID, so if the same ID appears twice
							// only the canvas of its later row gets painted. Drawing is queued
							// with runLater because the canvas may already be on screen.
							Canvas c = canvases.get(pat1.getPersonID());
							Platform.runLater(() ->
							{
								GraphicsContext gc1 = c.getGraphicsContext2D();
								gc1.drawImage(SwingFXUtils.toFXImage(scaled, null), -2, -2);
							});
						}
						else
						{
							RxLogWriter.LOG.debug("PatientPanelFx:setPatientTableData:cdimage.getImage() == null");
						}
					}
					catch(Exception ex)
					{
						RxLogWriter.LOG.error(ex);
					}
				}
			}
		};
		Thread t = new Thread(load);
		t.start();
	}

	// Picks a random colour that differs from the two most recently picked ones
	private Color getNextColor()
	{
		// m_CPoss holds the last two picked indices, newest first. The -1 placeholders match no
		// index, so any colour is allowed at the start.
		if(m_CPoss == null)
		{
			m_CPoss = new int[2];
			Arrays.fill(m_CPoss, -1);
		}
		int size = colors.length;
		int cand;
		boolean found;
		// Draws random indices until one is not among the last two picks. With four colours and a
		// history of {0, 2}, only 1 or 3 can be returned; with fewer than three colours this loop
		// could never end.
		do
		{
			float f = rand.nextFloat();
			cand = (int) (f * size);

			found = false;
			for(int j = 0; j < m_CPoss.length; j++)
			{
				if(cand == m_CPoss[j])
				{
					found = true;
					break;
				}
			}
		} while(found);
		// Shifts the history down one place and puts the new pick in front, so a history of {0, 2}
		// with pick 3 becomes {3, 0}.
		for(int j = m_CPoss.length - 1; j > 0; j--)
		{
			m_CPoss[j] = m_CPoss[j - 1];
		}
		m_CPoss[0] = cand;
		return colors[cand];
	}

  /**
   * Reads the auto-find and person-ID settings, creates all five cards, keeps the ones that
   * licences and settings allow, and places them in a Pane. onCardLayoutChanged then animates
   * their positions and sizes.
   */
  public Node createPanel(IRxApplication app, final PatientModule module)
  {
    // A setting value of 0 turns auto-find off. Any other value, including the default 1, keeps it
    // on.
    if(RxSettings.getGN(RxSettings.KEY_GN_AUTO_FIND_PATIENTS, 1) == 0)
      m_AutoFind = false;
    
    m_App = app;
    m_Module = module;
    
        pidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0); 
        module_content = new VBox(16);

        
    // labapp (feature 160) switches the layout from the search-first set of cards to the cloud
    // card alone, shown expanded.
    boolean labapp = m_App.isFeatureLicensed(160);    
    
    
    // All five cards are built even when some are not shown. createDICOMQR in particular assigns
    // the QR fields and buttons that setQRPatient writes to.
    VBox patientsearch = createPatientSearch(module_content);    
    FxTools.ShadowCard searchPatientsCard = FxTools.createMaximizableShadowCard(ResResource.L_SEARCH_PATIENTS, "ResResource.L_SEARCH_PATIENTS", patientsearch, !labapp);
    
        VBox dicomworklist = createDICOMWorklist();
    FxTools.ShadowCard dicomWorklistCard = FxTools.createMaximizableShadowCard(ResResource.L_DICOM_WORKLIST, "ResResource.L_DICOM_WORKLIST", dicomworklist, false);
    
    
    FxTools.ShadowCard findByImageCard = FxTools.createMaximizableShadowCard(ResResource.L_FIND_BY_IMAGE, "ResResource.L_FIND_BY_IMAGE", createImageSearch(), false);
    FxTools.ShadowCard dicomQRCard = FxTools.createMaximizableShadowCard(ResResource.L_DICOM_QR, "ResResource.L_DICOM_QR", createDICOMQR(), false);
    
    VBox cloudpanel = createCloudPanel();
    FxTools.ShadowCard cloudCard = FxTools.createMaximizableShadowCard(ResResource.L_CLOUD_MANAGEMENT, "ResResource.L_CLOUD_MANAGEMENT", cloudpanel, labapp);
    
      m_cloudReplyButton = new Button(ResBase.L_REPLY_TO_CASE);
    UsageTrackingTools.register(m_cloudReplyButton, "ResBase.L_REPLY_TO_CASE");

    
    m_cloudReplyButton.setVisible(false);
    // The reply button goes into the cloud card's header only without labapp. Its action hands the
    // reply to the Swing cloud panel.
    if(!labapp)
    {    
          cloudCard.m_findby.getChildren().add(m_cloudReplyButton);
          AnchorPane.setRightAnchor(m_cloudReplyButton, 70D);
        
        m_cloudReplyButton.setOnAction((ActionEvent event) -> _lambda$createPanel$5(event));
    }
    

    
    // The order of this list sets the layout: the first card keeps its initial size, later cards
    // start at the collapsed size, and non-maximized cards fill the bottom row in this order.
    ArrayList<FxTools.ShadowCard> cards = new ArrayList<>();
    if(labapp) {
      cards.add(cloudCard);
      // In the labapp layout, the second child of the cloud card's header is hidden.
      cloudCard.m_findby.getChildren().get(1).setVisible(false);
      
    } else {
      cards.add(searchPatientsCard);
      if(m_App.isFeatureLicensed(108)){
        cards.add(dicomWorklistCard);
      }
      cards.add(findByImageCard);      

      if(m_App.isFeatureLicensed(108)){
        cards.add(dicomQRCard);
      }
      // The cloud card joins the standard layout only when local setting 407 is 1 and feature 153
      // is not licensed.
      if(CLocalSettings.getIntVal(407) == 1 && !m_App.isFeatureLicensed(153)) {
              cards.add(cloudCard);
      }
    }
      
    // Let each card know the other cards it hides when it maximizes
    for (int i = 0; i < cards.size(); i++) {
      FxTools.ShadowCard card = cards.get(i);
      ArrayList<FxTools.ShadowCard> otherCards = new ArrayList<>();
      for (int j = 0; j < cards.size(); j++) {
        if (i == j) {
          continue;
        }
        otherCards.add(cards.get(j));
      }
      
      // Each card's first child holds the array of all other cards under the MaxGroup key, so that
      // card can find the siblings it collapses when it maximizes.
      card.m_Children[0].getProperties().put("Romexis.VBox.MaxGroup", otherCards.toArray(new FxTools.ShadowCard[0]));
    }    
    
    // Default size for all cards but the first one
    for (int i = 1; i < cards.size(); i++) {
        FxTools.ShadowCard card = cards.get(i);
        // Cards after the first start at 448x64; 64 is the same bottom-row height that
        // onCardLayoutChanged uses.
        card.m_ShadowGroup.setPrefWidth(448);
        card.m_ShadowGroup.setPrefHeight(64);        
        HBox.setHgrow(card.m_ShadowGroup,Priority.ALWAYS);
    }
    // Create a layout that will allocate enough height and width for all
    // components
    StackPane[] shadowGroups = cards.stream().map(c -> c.m_ShadowGroup).toArray(StackPane[]::new);
    // A plain Pane does no layout of its own, so the cards keep the positions and sizes that
    // onCardLayoutChanged animates them to.
    Pane absolute = new Pane(shadowGroups);
    
    module_content.getChildren().add(absolute);
    
    // Refresh layout to adjust sizes
    SimpleIntegerProperty ip = new SimpleIntegerProperty();
 

    
    for(FxTools.ShadowCard card : cards)
        card.m_Children[0].getProperties().put("Romexis.VBox.MaxPane", ip);
    ChangeListener<Number> absoluteSizeListener = (observable, oldValue, newValue) ->
        _lambda$createPanel$8(absolute, labapp, cards, observable, oldValue, newValue);
    ip.addListener(absoluteSizeListener);    
    absolute.widthProperty().addListener(absoluteSizeListener);
    absolute.heightProperty().addListener(absoluteSizeListener);
    
    
    VBox.setVgrow(absolute, Priority.ALWAYS);
    HBox.setHgrow(absolute, Priority.ALWAYS);
    
    return module_content;
  }

/**
 * Wraps the Swing cloud management panel in a SwingNode. The Swing panel is constructed on the
 * Swing thread and handed to the SwingNode on the JavaFX thread, and cloud connections are
 * initialized only after the panel exists.
 */
VBox createCloudPanel()
{
    final SwingNode cloud = new SwingNode();
    
    // With feature 160 the panel is built eagerly. A helper thread waits up to 15 s for the
    // application's UI latch, logs if the wait timed out, and continues in either case.
    if(m_App.isFeatureLicensed(160)) {
        Thread waiter = new Thread(()->{
            try {
                if(!m_App.isUIInitialized().await(15, TimeUnit.SECONDS)) {
                    RxLogWriter.LOG.info("createCloudPanel: Initialization latch waiting time elapsed!");
                }
            } catch (InterruptedException e) {
                RxLogWriter.LOG.error(e);
            }
            SwingUtilities.invokeLater(()->{
                m_CloudManagement = new CloudManagementTabPanel(m_App, m_App.getImagingProxy(), null);
                m_App.getCloudServices().initCloudConnections(true);
                Platform.runLater(()->{
                    cloud.setContent(m_CloudManagement);
                    m_cloudReplyButton.setVisible(true);
                });
            });
        });
        waiter.start();
    } else {

        // Without feature 160 the panel is created when the SwingNode's scene changes while
        // m_CloudManagement is still null. The reply button's visibility then follows whether the
        // node currently has a scene.
        cloud.sceneProperty().addListener(new ChangeListener<Object>() {
            @Override
            public void changed(final ObservableValue observable, final Object oldValue, final Object newValue) {
                if (m_CloudManagement == null) {
                    SwingUtilities.invokeLater(()->{
                        m_CloudManagement = new CloudManagementTabPanel(m_App, m_App.getImagingProxy(), null);
                        Platform.runLater(()->{
                            cloud.setContent(m_CloudManagement);
                            SwingUtilities.invokeLater(()->
                                    m_App.getCloudServices().initCloudConnections(true)
                                );
                        });
                    });
                }
                if(newValue != null)
                    m_cloudReplyButton.setVisible(true);
                else
                    m_cloudReplyButton.setVisible(false);
            }
        });
    }
    VBox.setVgrow(cloud,Priority.ALWAYS);
    HBox.setHgrow(cloud,Priority.ALWAYS);
    VBox wl = new VBox(0,cloud);
    return wl;    
}

  /**
   * Builds the find-by-image card: image-type radio buttons, a comments field, an exposure date
   * range and Find/Clear buttons above a results table of its own. The search itself is done by
   * onImageSearchClicked.
   */
  VBox createImageSearch()
  {
    // Radio buttons
    Label column_title_left = FxTools.getColumnTitle(RxText.L_IMAGE_TYPE); 
    
        int itypes[] = new int[]
        {
          0,
          1,
          2,          
          3,
          4,
          5
        };
                
        String labels[] = new String[]
        {         
          RxText.L_ANY,
          RxText.L_PANORAMIC,
          RxText.L_CEPHALOMETRIC,
          RxText.L_INTRAORAL,
          RxText.L_PHOTO,
          RxText.L_CBCT  
        };    
        
        String trackLabels[] = new String[]
        {         
          "RxText.L_ANY",
          "RxText.L_PANORAMIC",
          "RxText.L_CEPHALOMETRIC",
          "RxText.L_INTRAORAL",
          "RxText.L_PHOTO",
          "RxText.L_CBCT"  
        };  
        
        ToggleGroup tg = new ToggleGroup();
        RadioButton buttons[] = new RadioButton[labels.length];
        VBox types = new VBox(2,column_title_left);
        column_title_left.setPadding(new Insets(0,0,16,0));
          
        // Each radio button stores its position 0 to 5 as user data, and onImageSearchClicked
        // passes that index on as the image type. Reordering the labels therefore changes which
        // type is searched.
        int c = 0;    
        for(String label : labels)
        {
          RadioButton b = new RadioButton(label);          
          UsageTrackingTools.register(b, trackLabels[c]);         
          b.setToggleGroup(tg);         
          b.setUserData(c);
          types.getChildren().add(b);          
          buttons[c++] = b;
        }
        
        buttons[0].setSelected(true);
    
    // Comments TextField
    Label column_title_comments = FxTools.getColumnTitle(ResImg.L_COMMENTS);
    final TextField comments = new TextField();    
    UsageTrackingTools.setOnlyIdForRobot(comments, "ResImg.L_COMMENTS");
    
    // From to   
    Label column_title_exposure = FxTools.getColumnTitle(ResResource.L_EXPOSURE_DATE);   
    Label from = new Label(ResResource.L_FROM);
    Label to = new Label(ResResource.L_TO);
    
    VBox left = new VBox(28, from, to);    

    final DatePicker fromd = new DatePicker();
    UsageTrackingTools.setOnlyIdForRobot(fromd, "ResResource.L_FROM");
    // Both pickers start at today's date. A picker the user has cleared holds null, and then the
    // find panel's own date is left unchanged.
    fromd.setValue(LocalDate.now());
    final DatePicker tod = new DatePicker();
    UsageTrackingTools.setOnlyIdForRobot(tod, "ResResource.L_TO");
    tod.setValue(LocalDate.now());
    VBox right = new VBox(16, fromd, tod);
    
    HBox lr = new HBox(16,left,right);
    
    
    VBox comdate = new VBox(24, column_title_comments, comments, column_title_exposure, lr);
    
    // Find Button
    Node open[] = FxTools.createActionButton(RxText.L_FIND);
    UsageTrackingTools.register((Button)open[1], "RxText.L_FIND");
    
    // Clear button
    Button clear = new Button(RxText.L_CLEAR);
    UsageTrackingTools.register(clear, "RxText.L_CLEAR");
    ((Button)open[1]).setPrefWidth(104);
    clear.setPrefWidth(104);
    VBox fbuttons = new VBox(14, open[0], clear);
    
    // Result Table
    final TableView<Person> imagePatientTableView = createPatientTable();
    
  
    // Actions
    ((Button)open[1]).setOnAction((ActionEvent event) 
              -> _lambda$createImageSearch$14(fromd, tod, tg, comments, imagePatientTableView, event));
    
    // Clear button action
    clear.setOnAction((ActionEvent event) 
              -> _lambda$createImageSearch$15(imagePatientTableView, event));
        
    HBox patient_row = new HBox(96, types, comdate, fbuttons);
    
    
    
    VBox card = new VBox(16, patient_row, imagePatientTableView);
    
    return card;
  }

  // Replaces or adds the given patient in the patient list and refreshes the table
  public boolean updatePatient(CPatient patient)
  {
    // Nothing happens until a list has been loaded. The method returns false on both paths.
    if(m_PatientList != null)
    {
      CPatient foundp = null;
      for(CPatient pat : m_PatientList)
      if(pat.getPersonID() == patient.getPersonID())
      {
        foundp = pat;
        break;
      }
      // An existing entry with the same person ID is removed and the new object is appended at the
      // end. A new patient with no access date gets the current date and time, so it sorts to the
      // top of the date column.
      if(foundp != null)
        m_PatientList.remove(foundp);
      else
      {
      	if(patient.getAccessDate() <= 0) {
	        patient.setAccessDate(RxTimeTools.getDateInt());
	        patient.setAccessTime(RxTimeTools.getTimeInt());
      	}
      }
      m_PatientList.add(patient);
      // The JavaFX thread builds the rows from a copy, so later edits to m_PatientList do not
      // change the rows being built.
      final ArrayList<CPatient> patsis = new ArrayList<>(m_PatientList);
      Platform.runLater(() -> 
      {
          setPatientTableData(m_PatientTableView, patsis);
      });

      return false;
    }
    return false;
  }

  /**
   * Builds the search card: the add-patient button, the search field and a refresh or find button
   * above the main patient table. The field is also stored as filterField for the filter listener
   * and for server searches.
   */
  VBox createPatientSearch(final VBox module_content)
  {
    Node pop1[] = FxTools.createActionButton(ResResource.L_ADD_PATIENT);
    m_AddPatientSG = pop1[0];
    m_AddPatient = (Button)pop1[1];
    UsageTrackingTools.register(m_AddPatient, "ResResource.L_ADD_PATIENT");

    // The add-patient button opens the person editor popup, anchored to the module content.
    m_AddPatient.setOnAction((ActionEvent event) -> _lambda$createPatientSearch$17(module_content, event));

    Node open[] = FxTools.createActionButton(AdmText.L_SEARCH);
    open[0].setFocusTraversable(false);
    open[1].setFocusTraversable(false);
    TextField searchTF = new TextField();
    UsageTrackingTools.setOnlyIdForRobot(searchTF, "Search_TextField");
    filterField = searchTF;
    searchTF.setPromptText(ResBase.L_TYPE_IN_ID_OR_NAME);
    searchTF.setStyle("-fx-border-color:transparent;-fx-background-color:transparent;");
    m_PatientTableView = createPatientTable();
    // Index 7 is the date column in the order createPatientTable adds columns (photo, last name,
    // first name, ID, age, gender, comments, date). refreshPatientList and search sort by it
    // through this field.
    m_PatientDateCol = (TableColumn)m_PatientTableView.getColumns().get(7);
    Button buttonSearch = FxTools.createImageButton("i_search_primary.png", "i_search_selected.png");
    searchTF.setAlignment(Pos.CENTER_LEFT);
    HBox patient_search_box = new HBox(0, searchTF, buttonSearch);
    patient_search_box.setPadding(new Insets(0,8,0,0));
    patient_search_box.setAlignment(Pos.CENTER);
    searchTF.setPrefWidth(288);
    Button buttonRefresh = new Button(RxText.L_REFRESH);
    buttonRefresh.setOnAction((ActionEvent event) -> _lambda$createPatientSearch$18(event));
    UsageTrackingTools.register(buttonRefresh, "RxText.L_REFRESH", " patient_management");
    // With auto-find, rows are filtered locally as the user types and only Refresh is shown.
    // Without it, the search icon, the Find button and Enter in the field each run a server search
    // with the field's text.
    if(m_AutoFind)
    {
      open[0].setVisible(false);
    }
    else
    {
      buttonRefresh.setVisible(false);
      buttonSearch.setOnAction((ActionEvent event) -> _lambda$createPatientSearch$19(event));
      ((Button)open[1]).setOnAction((ActionEvent event) -> _lambda$createPatientSearch$20(event));
      filterField.setOnAction((ActionEvent event) -> _lambda$createPatientSearch$21(event));
    }

        // The same flag chooses the third element of the row: Refresh with auto-find, the Find
        // button without.
        HBox patient_row = new HBox(32, pop1[0], patient_search_box, m_AutoFind ? buttonRefresh : open[0]);
		patient_search_box.setStyle("-fx-border-color:dark-54;-fx-border-radius:2;");
        patient_search_box.setMinHeight(34);
        patient_search_box.setPrefHeight(34);
        patient_search_box.setMaxHeight(34);
        VBox card = new VBox(16, patient_row, m_PatientTableView);
        return card;
  }

/**
 * Runs a server patient search on a worker thread and fills the main table with the result, newest
 * update first. A call made while another search runs is ignored, and the wait cursor is reset
 * once the table has been filled.
 */
private void search(final String findstring)
{
  if(m_FindRunning)
  {
    RxLogWriter.LOG.debug("PatientPanelFx:search:previous find already running, do nothing...");
    return;
  }
  module_content.setCursor(Cursor.WAIT);
  Thread loader = new Thread(new Runnable() {
    @Override
    public void run()
    {
      try
      {
        // When the warning setting is 1, an empty string, "%" or "%%" first asks for confirmation.
        // Any answer other than Yes (0) empties the table and ends the search.
        boolean warnForSelectAll = RxSettings.getGN(RxSettings.KEY_GN_PATIENT_SELECT_ALL_WARNING, 0) == 1;
        if(warnForSelectAll && (findstring == null || findstring.length() == 0 || findstring.equals("%") || findstring.equals("%%")))
        {
          int opt = JOptionPane.showConfirmDialog(m_App.getMainFrame(), ResResource.MSG_FETCH_ALL, ResResource.L_FIND_PATIENTS, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);            
          if(opt != 0) {              
            final ArrayList<CPatient> patsis = new ArrayList<>();
            m_PatientList = patsis;
            setPatientTableData(m_PatientTableView, patsis);
              m_PatientDateCol.setSortType(TableColumn.SortType.DESCENDING);
              m_PatientTableView.getSortOrder().clear();
              m_PatientTableView.getSortOrder().add(m_PatientDateCol);
              module_content.setCursor(Cursor.DEFAULT);
            m_FindRunning = false;
            return;
          }  
        }
        // The result is capped at the configured maximum, 200 by default. A result size equal to
        // the cap shows a warning, so exactly 200 hits also warn.
        final int max = RxSettings.getGN(RxSettings.KEY_GN_PATIENTS_SEARCH_MAX, 200);
          long t1;
          t1 = System.currentTimeMillis();
          
          
          try {
            m_PatientList = m_App.getResourceProxy().selectCPatient(findstring, max);
          } catch (Exception e) {
            RxLogWriter.LOG.error(e);
            m_PatientList = null;
            
          }
          // A failed query leaves an empty table rather than the previous result.
          if(m_PatientList == null) {
            final ArrayList<CPatient> patsis = new ArrayList<CPatient>();
            m_PatientList = patsis;
            FxTools.runAndWait(()->{
              setPatientTableData(m_PatientTableView, patsis);
              module_content.setCursor(Cursor.DEFAULT);
            });
            m_FindRunning = false; 
            return;
          }
          if(max > 0)
          {
            if(m_PatientList.size() >= max)
            {
              String msg = String.format(ResResource.E_TOO_MANY_PATIENTS, max);
              JOptionPane.showMessageDialog(m_App.getMainFrame(), msg, ResResource.L_FIND_PATIENTS, JOptionPane.WARNING_MESSAGE);              
            }
          }
          RxLogWriter.LOG.debug("PatientPanelFx:search:FOUND:" + m_PatientList.size() + ":took:" + (float) ((System.currentTimeMillis() - t1) / 1000.0) + "s");
          
          ResTools.setProvidersToPatients(m_PatientList, m_App.getUserList(false));
          
          if(!m_App.getCurrentUser().hasPermission(54))
          {
            ResTools.removeNotOwned(m_App.getCurrentUser(), m_PatientList);
          }
      // Search results have no access events, so each patient's access date and time are taken
      // from the person's last update. The list is then sorted on that value, newest first.
      final ArrayList<CPatient> patsis = new ArrayList<>();
        for(CPatient patient : m_PatientList) {
            patsis.add(patient);
            patient.setAccessDate(patient.getPerson().getUpdatedDate());
             patient.setAccessTime(patient.getPerson().getUpdatedTime());
        }
      Collections.sort(patsis, new Comparator<CPatient>() {
        @Override
        public int compare(CPatient e1, CPatient e2) {
          int diff = e2.getAccessDate() - e1.getAccessDate();
            if(diff == 0) {
                return e2.getAccessTime() - e1.getAccessTime();
            }
          return diff;
        }
      });
          m_PatientList = patsis;
          RxLogWriter.LOG.debug("Sort patients:" + (float) ((System.nanoTime() - t1) / 1e6));
          FxTools.runAndWait(()->{
            setPatientTableData(m_PatientTableView, patsis);
            m_PatientDateCol.setSortType(TableColumn.SortType.DESCENDING);
            m_PatientTableView.getSortOrder().clear();
            m_PatientTableView.getSortOrder().add(m_PatientDateCol);
            module_content.setCursor(Cursor.DEFAULT);
          });
          
          
      }
      catch (Exception ex)
      {
        RxLogWriter.LOG.error(ex);        
      }
      // Cleared after a normal run or a caught exception. The early returns above clear the flag
      // themselves.
      m_FindRunning = false;
    }
  });
  // Raised on the calling thread before the worker starts, so a second call made right away is
  // rejected.
  m_FindRunning = true;
  loader.start();
}
	/**
	 * A mutable flag that lambdas and anonymous classes can change through a final reference. It
	 * carries the access-reason cancel in selectPatient and the thumbnail stop request in
	 * startImageLoading.
	 */
	private class BooleanWrapper
	{
		boolean value = false;
	}

	/**
	 * Builds a patient table of eight columns bound to Person's getters. Column widths are
	 * fractions of the table width, the ID comparator is chosen by a setting, and a row factory
	 * adds the context menu and click handling. Both the main list and the find-by-image results
	 * use it.
	 */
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
		
		// The sorting setting is read once, when the table is created, so a later change applies
		// only to tables created after it.
		int pidSorting = RxSettings.getGN(RxSettings.KEY_GN_PATIENT_ID_SORTING, 0);
		//0 compares the PIDs as integers
		//1 compares the shown ids lexically
		//2 compares the shown ids as integers
		//3 compares the shown ids with their prefix

		personIdCol.setComparator((sv1, sv2) -> 
		{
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

		// The column order here fixes index 7 for the date column, which createPatientSearch
		// relies on.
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
		
		// The fractions add up to 0.99 of the table width, so at 1000 px the comments column gets
		// 420 px and the photo column 70 px. With the unconstrained policy the user can still drag
		// columns wider or narrower.
		photoCol.prefWidthProperty().bind(patientTableView.widthProperty().multiply(0.07d));
		lastNameCol.prefWidthProperty().bind(patientTableView.widthProperty().multiply(0.1d));
		firstNameCol.prefWidthProperty().bind(patientTableView.widthProperty().multiply(0.1d));
		personIdCol.prefWidthProperty().bind(patientTableView.widthProperty().multiply(0.1d));
		ageCol.prefWidthProperty().bind(patientTableView.widthProperty().multiply(0.05d));
		genderCol.prefWidthProperty().bind(patientTableView.widthProperty().multiply(0.05d));
		commentsCol.prefWidthProperty().bind(patientTableView.widthProperty().multiply(0.42d));
		m_PatientDateCol.prefWidthProperty().bind(patientTableView.widthProperty().multiply(0.10d));

		// PropertyValueFactory names map to Person getters: "image" to getImage, "personId" to
		// getPersonId, and so on.
		photoCol.setCellValueFactory(new PropertyValueFactory<>("image"));
		firstNameCol.setCellValueFactory(new PropertyValueFactory<>("firstName"));
		lastNameCol.setCellValueFactory(new PropertyValueFactory<>("lastName"));
		personIdCol.setCellValueFactory(new PropertyValueFactory<>("personId"));
		ageCol.setCellValueFactory(new PropertyValueFactory<>("age"));
		genderCol.setCellValueFactory(new PropertyValueFactory<>("gender"));
		commentsCol.setCellValueFactory(new PropertyValueFactory<>("comments"));
		// The date column shows only the SHORT localized date, but the cell value is still a
		// LocalDateTime, so sorting also orders rows of the same day by time.
		m_PatientDateCol.setCellValueFactory(new PropertyValueFactory<>("date"));


		//only the shown id is displayed
		personIdCol.setCellFactory((FxTools.AbstractConvertCellFactory<Person, String[]>) value -> value[0]);

		//for the date column, always be in SHORT format
		m_PatientDateCol.setCellFactory((FxTools.AbstractConvertCellFactory<Object, LocalDateTime>) value -> value.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)));

		VBox.setVgrow(patientTableView, Priority.ALWAYS);

		new SimpleObjectProperty<Person>();
		
		// Each row comes from the factory method that attaches the context menu and the click
		// handler.
		patientTableView.setRowFactory(tableView -> _lambda$createPatientTable$46(patientTableView, tableView));
		
		return patientTableView;
	}

	/**
	 * Refuses to close while thumbnails are loading. Otherwise it hides an open preview popup on
	 * the JavaFX thread and allows closing.
	 */
	@Override
	public boolean canClose() 
	{
		if (m_ImagesLoading)
		{
			return false;
		}
		else
		{
			if (preview_popup != null && preview_popup.isShowing())
			{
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
		// The flag is set here on the calling thread, before the worker starts, so a double click
		// and the preview's select button cannot start two selections. The cancel path and the
		// final Swing step clear it.
		if (m_PatientSelection)
		{
			RxLogWriter.LOG.debug("PatientPanelFx:selectPatient:patient selection already ongoing, do nothing...");
			return;
		}

		m_PatientSelection = true;
		
		Scene scene = module_content.getScene();
		
		// The monitor runs from 0 to 100 and pops up at once. The thumbnail workers of a running
		// load write their progress into it while this selection waits.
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
				// When the selection comes from the preview popup, the popup shows a wait cursor
				// and the monitor is kept above it.
				if (preview_popup != null && preview_popup.isShowing())
				{
					Platform.runLater(() -> {
						preview_popup.getScene().setCursor(Cursor.WAIT);
						m_ProgressMonitor.setAlwaysOnTop(true);
					});
				}

				
			    BooleanWrapper userCancelled = new BooleanWrapper();
			    
				// Access reasons are handled only when switching to a different patient object.
				// Selecting the current patient again skips them.
				if (m_App.getCurrentPatient() != p)
				{
					if (RxSettings.getGN(RxSettings.KEY_GN_PATIENT_ACCESS_REASON_REQUIRED, 0) == 1)
					{
						//a record updated on another day than today defaults to reason 5, otherwise to reason 1
						int initialAccessReason = p.getAccessReason() > 0 ? p.getAccessReason() :
							((p.getPerson().getUpdatedDate() == 0x00) || (p.getPerson().getUpdatedDate() == RxTimeTools.getRxDateTime().m_Date)) ? 
									1 : 5;

						// invokeAndWait blocks this worker until the modal dialog on the Swing
						// thread has closed. A return value of 0 stores the chosen reason, and any
						// other value marks the selection as cancelled; an interruption or dialog
						// exception is ignored and the selection goes on.
						try
						{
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
						// Without the dialog requirement, a patient with no reason yet gets 1 if
						// its record was never updated (date 0) or was updated today, and 5
						// otherwise.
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
				
				
				// After a cancel the monitor and popup are closed and the flag is released, and
				// the patient is not activated.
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
					// Polls every 50 ms with no time limit, until the loader clears
					// m_ImagesLoading.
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

				// The rest runs on the Swing thread. The patient becomes active, the flag is
				// released, the access time becomes now, and the table is rebuilt from
				// m_PatientList so the date column shows the visit.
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
						// A negative image ID stands for a study: study entries carry the study ID
						// negated, so image ID -42 looks up study 42 in cstudies.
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
							
							// The condition groups as (licensed and not standalone and a smile
							// photo) or an intra photo. An intra photo therefore goes to
							// SmileDesign even without the licence.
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
						
						// A failed open shows an error and skips andThen. andThen runs on the
						// JavaFX thread only after a successful open.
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
		/**
		 * Builds the DICOM worklist card: patient, DICOM and procedure criteria, Find/Select/Clear
		 * buttons and a result table. It also loads this client's worklist AE (type 172) to
		 * prefill the AE titles and the modality.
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

			// The calling AE title defaults to this client's AE title. The scheduled station AE
			// title comes from local setting 405, with the same default.
			String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(m_App.getClientWorkstation().getDeviceID());
			caetitler.setText(clientAeTitle);

			String scheduledAeTitle = CLocalSettings.getStringVal(405,clientAeTitle);
			saetitler.setText(scheduledAeTitle);

			// When the scheduled AE field loses focus, its text is saved as setting 405 for this
			// workstation.
			saetitler.focusedProperty().addListener((observable, oldValue, newValue) ->
				_lambda$createDICOMWorklist$48(saetitler, observable, oldValue, newValue));

			ComboBox<String> modalityd = new ComboBox<String>();
			UsageTrackingTools.setOnlyIdForRobot(modalityd,"RxText.L_MODALITY");
			// The Find handler sends a modality only for list index 1 and above, so index 0 and
			// the empty prompt both mean no modality filter.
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
			// The prefills are queued with runLater. A positive attribute 300 replaces the calling
			// AE title with the server SCU title from settings, and attribute 302 names a default
			// modality to select.
			if (m_CDicomAe != null) {
				Platform.runLater(() -> waetitler.setText(m_CDicomAe.getAe().getAeTitle()));

				if (m_CDicomAe.getIntAttrib(300) > 0) {
					String serverAeTitle = RxSettings.getGS(RxSettings.KEY_GS_DICOM_SERVER_SCU_AE, "ROMEXIS_SCU");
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
					// A local entry that has a stored record is deleted on the server first and
					// stays in the table if that fails or throws. Other entries are only removed
					// from the table.
					Worklist selected = m_WorklistTableView.getSelectionModel().getSelectedItem();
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
			// The delete menu opens on a secondary click, and only when the selected row is a
			// local entry.
			m_WorklistTableView.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent t) {
					if (t.getButton() == MouseButton.SECONDARY) {
						Worklist selected = m_WorklistTableView.getSelectionModel().getSelectedItem();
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

			// The capitalised names resolve to the Worklist getters, such as getFirstName and
			// getAENumber.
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

			// Dates of birth are shown in the SHORT localized style.
			FxTools.AbstractConvertCellFactory<Worklist, LocalDate> ld = new FxTools.AbstractConvertCellFactory<Worklist, LocalDate>() {

				@Override
				public String convert(LocalDate t) {
					return t.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT));
				}
			};

			dobCol.setCellFactory(ld);

			VBox.setVgrow(m_WorklistTableView, Priority.ALWAYS);

			VBox wl = new VBox(28, columns, m_WorklistTableView);
			return wl;
		}

		/**
		 * Sends a worklist C-FIND for the given criteria through the configured worklist AE,
		 * records the exchange as a DICOM activity, and shows the entries in the worklist table.
		 * Dates are ints built by TimeTools.getDateInt, and 0 means not given.
		 */
		protected void onMakeWorklistQuery(String firstName, String lastName, String pid, int dob, String scheduled,
			String accession, String modality, int startDateFrom, int startDateTo, String callingAeTitle) {

			// Permission 150 is required; without it an error alert is shown and no query is sent.
			if (m_App.getPermissionService().checkPermission(150) == false) {
				Alert alert = new Alert(Alert.AlertType.ERROR, ResImg.M_NO_APPROVAL);
				alert.showAndWait();
				return;
			}

			DcmWorklistScu worklistScu = new DcmWorklistScu();
			IRomexisProxy proxy = null;
			IRomexisProxy loggingProxy = null;
			// Log messages and the activity go through the DICOM proxy when there is one, and
			// otherwise through the imaging proxy.
			if (m_App.getDicomProxy() != null)
				loggingProxy = m_App.getDicomProxy();
			else
				loggingProxy = m_App.getImagingProxy();

			if (m_CDicomAe == null) {
				RxDBLogWriter.writeLogMsg(loggingProxy, ResImg.MSG_WORKLIST_NOT_CONFIGURED, 4, null, null);
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(m_App.getMainFrame(),
					ResImg.MSG_WORKLIST_NOT_CONFIGURED, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE));
				return;
			}

			solmetra.typesg.Person person = new solmetra.typesg.Person();
			// use wildcards for the names unless both are empty
			if (firstName == null || firstName.length() != 0 || lastName == null || lastName.length() != 0) {
				// The name block is skipped only when both names are empty strings. First name
				// "Ed" with an empty last name sends "Ed" and "*", and a null name also becomes
				// "*".
				if (firstName != null && firstName.length() > 0)
					person.setFirstName(firstName);
				else
					person.setFirstName("*");

				if (lastName != null && lastName.length() > 0)
					person.setLastName(lastName);
				else
					person.setLastName("*");
			}

			// Values of 1000 or less, such as the 0 from an empty picker, add no birth-date
			// criterion.
			if (dob > 1000)
				person.setDateOfBirth(dob);

			// This local pidUsage hides the static field and re-reads the setting. 0 sends the ID
			// as external ID, 1 as other ID, and any other value leaves the ID out of the query.
			int pidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);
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
				worklistEntry.setModality(modality);
			}


			// The end date is set on the entry as its start date, while startDateFrom is passed
			// separately to the query call.
			if (startDateTo > 1000)
				worklistEntry.setStartDate(startDateTo);

			CDicomActivity activity = null;

			try {
				LinkedList<CWorklistEntry> worklist = null;
				IDicomResponseLogger logger = null;

				// The activity is inserted before the query so that log messages can refer to it.
				// It is finished with status 8 on success and 9 on failure.
				activity = DcmImage.createDicomActivity("C-FIND", callingAeTitle, m_CDicomAe, "127.0.0.1", 0,
					1, null, null, 1);
				activity = DcmImage.insertDicomActivity(activity, loggingProxy);

				RxDBLogWriter.writeLogMsg(loggingProxy,
					"Sending worklist call (C-FIND) to " + m_CDicomAe.getAe().getAeTitle() + ".",
					2, activity, null);


				// A positive attribute 300 on the AE routes the query through the DICOM proxy.
				// Otherwise the local DcmWorklistScu queries the AE directly with the calling AE
				// title.
				if (m_App.getDicomProxy() != null && m_CDicomAe != null && m_CDicomAe.getIntAttrib(300) > 0) {
					worklist = m_App.getDicomProxy().doWorklistQuery(m_CDicomAe, startDateFrom, worklistEntry, logger);
				}else if (m_CDicomAe != null) {
					worklist = worklistScu.makeWorklistQuery(m_CDicomAe, callingAeTitle, startDateFrom, worklistEntry);
				}

				// No results clear the table and show an information message. Results replace only
				// the remote rows, through setWorklistEntries with local set to false.
				if (worklist == null || worklist.isEmpty()) {
					SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(m_App.getMainFrame(),
						ResImg.MSG_WORKLIST_QUERY_NO_RESULTS, ResImg.ERR_WORKLIST_QUERY_NO_RESULTS,
						JOptionPane.INFORMATION_MESSAGE));
					m_WorklistTableView.setItems(FXCollections.observableArrayList());
				}else{
					setWorklistEntries(worklist, false); // entries from the query are not local
				}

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
				// Any Throwable, including errors from the proxies, is logged, written to the
				// activity log and shown in a dialog on the Swing thread.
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
   /**
    * Loads the worklist entries stored for this station's scheduled AE title and shows them in the
    * table, each linked to its patient from m_PatientList. Any exception is swallowed.
    */
   private void pollLocalWorklistEntries()
   {
	   MWLQueryIdentifierDataset identifier = new MWLQueryIdentifierDataset();
	   
	   String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(m_App.getClientWorkstation().getDeviceID());
	   String scheduledStationAeTitle = CLocalSettings.getStringVal(405, clientAeTitle);
	   // An empty setting 405 falls back to the client AE title, provided that title is not empty
	   // too.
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
			   // Polls the refresh flag every 100 ms, 300 times at most. If auto-find is off no
			   // refresh starts, so unless one is already running the loop ends at once.
			   for (int t = 0; m_RefreshRunning && t < 300; t++) Thread.sleep(100);
		   }
		   
		   for (WorklistEntry entry : localEntries)
		   {
			   CWorklistEntry centry = new CWorklistEntry(entry);
			   if (centry != null)
			   {
				   // Entries whose patient is still missing from m_PatientList are left out.
				   Optional<CPatient> tmppatient = m_PatientList.stream().filter(p -> entry.getPatientID() == p.getPersonID()).findFirst();
				   if (tmppatient.isPresent())
				   {
					   centry.setCPatient(tmppatient.get());
					   centry.setLocal(true);
					   worklistEntries.add(centry);
				   }
			   }
		   }
		   
		   setWorklistEntries(worklistEntries, true);
	   }
	   catch (Exception e)
	   {
	   }
   }

   /**
    * Replaces one kind of row and keeps the other. local true keeps the current remote rows and
    * appends the given entries, and local false keeps the current local rows; for example, 2 local
    * and 3 remote rows plus a remote result of 4 leaves the 2 local rows and the 4 new ones.
    */
   private void setWorklistEntries(List<CWorklistEntry> worklist, boolean local)
   {	
	   int m_NameOrder = RxSettings.getGN(RxSettings.KEY_GN_PERSON_NAME_DISPLAY_ORDER, 0);

	   List<Worklist> nonLocalWl = (m_WorklistTableView.getItems() != null? m_WorklistTableView.getItems().stream().filter(p -> !p.m_WorklistEntry.isLocal()).collect(Collectors.toList()): null);
	   List<Worklist> localWl = (m_WorklistTableView.getItems() != null? m_WorklistTableView.getItems().stream().filter(p -> p.m_WorklistEntry.isLocal()).collect(Collectors.toList()): null);
	   
	   ObservableList<Worklist> list = FXCollections.observableArrayList();
	   if (local && nonLocalWl != null)
		   list.addAll(nonLocalWl);
	   else
	   {
		   if (localWl != null)
			   list.addAll(localWl);
	   }
	   
	   for (CWorklistEntry we : worklist)
	   {
       // An empty age string gives 0. Otherwise Integer.decode parses it, so a non-numeric age
       // throws out of this method.
       int age = !we.getCPatient().getAge().isEmpty()?Integer.decode(we.getCPatient().getAge()):0;
 		  String gender = UITools.getTextForCode(we.getPerson().getGender(),
 	   			ResResource.GENDER_CODES,
 	   			ResResource.GENDER_STRINGS);
 		  
	 	  // The referring physician's name is parsed as a DICOM person name and formatted again in
	 	  // the configured name order.
	 	  String provider = we.getReferringPhysiciansName();
 		  
	 	  if (provider != null)
	 	  {
 	 	  	  solmetra.typesg.Person fperson = new solmetra.typesg.Person();
 	 	  	  StorageMsgIn.parsePersonName(provider, fperson);
 	 	  	  provider = CPatient.getName(fperson, m_NameOrder); 
	 	  }

 		 // The requested procedure description is preferred, with the scheduled step description
 		 // as fallback.
 		 String desc = we.getRequestedProcedureDescription();
 		 if (desc == null) // MWL
 			 desc = we.getScheduledProcedureStepDescription();
 		 
 		  LocalDate date = null;
 		  try
 		  {
 			  // A birth date of 0 or less, or one that cannot be converted, leaves the date cell
 			  // empty.
 			  int cdob = we.getCPatient().getBirthDateAsInt();
 			  
 			  if (cdob > 0)
 			  {
 				  int[] dates = RxTimeTools.dateArrFromInt(cdob);
 				  date = LocalDate.of(dates[0], dates[1] + 1, dates[2]);
 			  }
 		  }
 		  catch (Exception e)
 		  {
 			  
 		  }
 	   
 	   		Worklist wl = new Worklist(we.getPerson().getLastName(), we.getPerson().getFirstName(),
 	   			we.getPerson().getExternalID(), age, gender,
 	   			we.getModality(), provider, desc, we.getAccessionNumber(), date, we.isLocal()?RxText.L_LOCAL:RxText.L_REMOTE);
 	   		
 	   		wl.m_WorklistEntry = we;
 	   		list.add(wl);
 	   }
		
	   m_WorklistTableView.setItems(list);
   }

   /**
    * Builds the query/retrieve card: patient ID and last name fields, read-only AE title fields
    * set through a dialog, Query/Retrieve/Study buttons, a result table and a log area that
    * mirrors the Swing QR panel.
    */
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
	dobCol.setCellFactory((FxTools.AbstractConvertCellFactory<QREntry, LocalDate>) value -> value.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)));

    VBox.setVgrow(m_QRTableView, Priority.ALWAYS);
	   
 	  String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(m_App.getClientWorkstation().getDeviceID());
 	  
 	  caetitler.setText(clientAeTitle);
 	  
 	  // The buttons are kept in fields so setQRPatient and onQRAeChanged can enable or disable
 	  // them.
 	  m_QRQueryButton = ((Button)open[1]);
 	  m_QRRetrieveButton = retrieve;
 	  m_QRStudyButton = study;
 	  
		// 173: query/retrieve AE type
		m_QRCDicomAe = DbTools.getDicomAE(m_App.getImagingProxy(), null, 173, ResResource.L_DICOM_QR, false);
  	   if (m_QRCDicomAe != null)
  	   {
  		   // onQRAeChanged runs while m_QRIDTF is still empty, so with attribute 402 the three
  		   // buttons start out disabled.
  		   onQRAeChanged();
  		   qraetitler.setText(m_QRCDicomAe.getAe().getAeTitle());
  		   // A positive attribute 401 uses the server SCU AE title as the calling AE; otherwise
  		   // the client AE title is used.
  		   if (m_QRCDicomAe.getIntAttrib(401) > 0)
  		   {
  			   String serverAeTitle = RxSettings.getGS(RxSettings.KEY_GS_DICOM_SERVER_SCU_AE, "ROMEXIS_SCU");
  			   caetitler.setText(serverAeTitle);
  		   }
  		   else
  			   caetitler.setText(clientAeTitle);
  	   }
  	   
	   // Both AE fields are read-only; they change only through the "..." selection dialog.
	   qraetitler.setEditable(false);
 	   caetitler.setEditable(false);
 	   
 	   selecteae.setOnAction((ActionEvent event) -> _lambda$createDICOMQR$70(qraetitler, caetitler, clientAeTitle, event));
		((Button)open[1]).setOnAction((ActionEvent event) -> _lambda$createDICOMQR$72(event));
		retrieve.setOnAction((ActionEvent event) -> _lambda$createDICOMQR$75(event));
		study.setOnAction((ActionEvent event) -> _lambda$createDICOMQR$78(event));
		
		m_DicomQRLogArea = new TextArea();
		
	    VBox wl = new VBox(28, columns, m_QRTableView, m_DicomQRLogArea);

  	// The Swing QR panel is created when the card is first attached. The listener fires on every
  	// parent change, and createDICOMQRPanel builds the panel once but passes the AE and user again
  	// on each call.
  	wl.parentProperty().addListener((observable, oldValue, newValue) -> _lambda$createDICOMQR$79(observable, oldValue, newValue));
  	
		return wl;
   }

   /**
    * Copies the patient's external ID and last name into the QR fields, or clears both for null,
    * then applies the AE's flags. Attribute 402 enables the three buttons only when a patient is
    * given, and attribute 403 in bridge mode starts an automatic retrieve for licensed
    * installations.
    */
   public void setQRPatient(CPatient cpatient)
   {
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
				   // An automatic retrieve needs the Swing QR panel, so the panel is created or
				   // refreshed first.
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

   /**
    * With attribute 402 the ID and name fields are locked, since the patient comes from
    * setQRPatient, and the buttons are disabled while no ID is entered. Without it the fields are
    * editable. The buttons are not re-enabled here.
    */
   private void onQRAeChanged()
   {
	   if (m_QRCDicomAe != null)
	   {
		   // Query & Retrieve
		   if (m_QRCDicomAe.getIntAttrib(402) > 0)
		   {
			   if (m_QRIDTF.getText().isEmpty())
			   {
				   m_QRQueryButton.setDisable(true);
				   m_QRRetrieveButton.setDisable(true);
				   m_QRStudyButton.setDisable(true);
			   }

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

   /**
    * Creates the Swing QR panel once and mirrors every insert, removal or change in its log area
    * into the JavaFX log area. Each call then passes the current QR AE, if set, and the current
    * user to the panel.
    */
   private void createDICOMQRPanel()
   {
		   if (m_DicomQRPanel == null)
		   {
			   m_DicomQRPanel = new DicomQRPanel(m_App, m_App.getBaseProxy(),
					   m_App.getResourceProxy(), m_App.getImagingProxy(), m_App.getDicomProxy(), m_Module, null);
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
		   
		   if (m_QRCDicomAe != null)
		   {
		   		m_DicomQRPanel.onSelectAe(m_QRCDicomAe);
		   }
		   
		   m_DicomQRPanel.setUser(m_App.getCurrentUser());
	   }
	/**
	 * Loads a patient's images into a thumbnail grid inside parent and returns the loader thread.
	 * A running loader is asked to stop and joined first, so only one load runs at a time. The
	 * loader fetches and sorts the image records, builds a placeholder tile per shown image, then
	 * runs a second stage that renders thumbnails in parallel and swaps them into the tiles.
	 * m_ImagesLoading stays true until the loader ends or is cancelled.
	 */
	@Override
	public synchronized Thread startImageLoading(Pane parent, CPatient patient) 
	{

		RxLogWriter.LOG.info("PatientPanelFx.startImageLoading called");

		if(image_loader!=null && image_loader.isAlive())
		{
			m_cancelImageLoadingRequested = true;
			try 
			{
				RxLogWriter.LOG.info("Wait image loader thread to die..");
				image_loader.join();
				RxLogWriter.LOG.info("..image loader thread died");
			}
			catch (InterruptedException ex) 
			{
				RxLogWriter.LOG.error(ex.getMessage());
			}
		}

		// The cancel request is cleared only after the previous loader has died, so the new loader
		// does not see the old request.
		m_cancelImageLoadingRequested = false;

		if(parent!=null)
		{
			// parent is emptied at once. It is filled later on the JavaFX thread, either with the
			// grid or with a message label.
			parent.getChildren().clear();
		}

		// Set before the loader starts, so a selectPatient call right after this one already
		// waits.
		m_ImagesLoading = true;

		Runnable task = ()->{

			// The second stage's own stop flag, which cancelThumbnailLoaderThread sets when the
			// loader sees m_cancelImageLoadingRequested.
			final BooleanWrapper cancelThumbnailLoadingRequested = new BooleanWrapper();
			// Filled by the first stage and read by the second. Its elements are single
			// CDecodedImage objects or ArrayList stacks of them.
			final ArrayList<Object> stackedImages = new ArrayList<>();

			Runnable load = () -> {

				// A new map for each run, so selectPatient and attachStudyImages see only the
				// images of the patient being loaded.
				m_CDImages = new Hashtable();
				Hashtable<Integer, CDecodedImage> allCDImages = new Hashtable();

				ArrayList<Object> remove = new ArrayList<>();

				ArrayList<Object> thumbList = new ArrayList<>();

				for(Object entry : stackedImages)
				{
					CDecodedImage cdi = null;
					if(cancelThumbnailLoadingRequested.value)
					{
						return;
					}
					if(entry instanceof CDecodedImage)
					{
						cdi = (CDecodedImage)entry;
						allCDImages.put(cdi.getImageInfo().getImageID(), cdi);
						m_CDImages.put(cdi.getImageID(), cdi);
					}
					else
					if(entry instanceof ArrayList)
					{
						ArrayList<CDecodedImage> stackList = (ArrayList<CDecodedImage>)entry;
						for(CDecodedImage cd : stackList)
						{
							allCDImages.put(cd.getImageInfo().getImageID(), cd);
							m_CDImages.put(cd.getImageID(), cd);
						}
						// A stack is represented by its middle member, so a stack of 5 uses index
						// 2.
						cdi = stackList.get(stackList.size()/2);
					}
					else
					{
						continue;
					}

					final ImageInfo imageInfo = cdi.getImageInfo();
					final int type = imageInfo.getImageType();


					// Study entries (type 9999) get their template images attached and their tooth
					// mask set. They are then moved out of the main list so that they come last.
					if(type==9999 && cstudies!=null) 
					{
						remove.add(entry);

						CStudy cstudy = null;
						for(CStudy st : cstudies)
						{
							if(st.getStudyID()==-imageInfo.getImageID()) 
							{
								cstudy = st;
								break;
							}
						}

						final int studymask = attachStudyImages(cstudy);
						imageInfo.setToothMask(studymask);
						continue;
					}
					thumbList.add(entry);
				}


				final boolean hasStudies = !remove.isEmpty();

				if(hasStudies)
				{
					RxLogWriter.LOG.debug("PatientPanelFx:startImageLoading:load:repositioning studies:"+remove.size());
					thumbList.addAll(remove);
				}

				final int thumbCount = thumbList.size();

				if(thumbCount > 0)
				{
					final int processors = Runtime.getRuntime().availableProcessors();

					// Non-study items are split over one list per available processor, and studies
					// get one extra list. With 4 processors, 10 items give lists of 2, 2, 2 and 4,
					// the last taking the remainder; 3 items give lists of 1, 1 and 1, and the
					// loop stops early, so the study list lands at index 3 and the last slot stays
					// null.
					final ArrayList<Object> subLists[] = new ArrayList[hasStudies==true ? processors+1 : processors];

					final int max = thumbCount-remove.size();

					final int psize = max/processors;
					int max1 = psize;

					// max1 is at least 1, so with fewer items than processors each filled list
					// gets one item.
					if(max1<1)
					{
						max1 = 1;
					}

					// Spread the non-study items over one list per processor; the studies get a list of their own
					int filled = 0, i=0;
					if(max>0)
					{
						for(;i<processors;i++)
						{
							subLists[i] = new ArrayList<>();

							int max2 = max1;

							if(i==(processors-1))
							{
								max2 = max-filled;
							}

							for(int j=0;j<max2;j++)
							{
								subLists[i].add(thumbList.get(filled++));
							}
							if(filled>=max)
							{
								i++;
								break;
							}
						}
					}

					if(hasStudies)
					{
						subLists[i] = new ArrayList<>();
						subLists[i].addAll(remove);
					}
					// The study list's index is the slot right after the last filled list; for a
					// patient with only studies it is 0.
					final int studyThread = i;

					Thread[] threads = new Thread[hasStudies==true ? processors+1 : processors];

					i = 0;
					current_count = new Integer(0);
					added_count = new Integer(0);
					Platform.runLater(()->{
						if(preview_progress!=null)
							preview_progress.setVisible(true);
					});

					// The fair one-permit semaphore lets only one volume thumbnail be generated at
					// a time across all workers.
					final Semaphore volumeThumbnailSemaphore = new Semaphore(1, true);

					for(ArrayList<Object> subList : subLists)
					{
						final int threadIndex = i;

						if(subList!=null)
						{
							threads[i] = new Thread(()->{

								RxLogWriter.LOG.debug("PatientPanelFx:startImageLoading:Thread:"+threadIndex+":started:"+subList.size());


								for(Object item : subList)
								{

									// Each worker checks the stop flag before every item and
									// returns as soon as it is set.
									if(cancelThumbnailLoadingRequested.value)
									{
										return;
									}

									if(m_ProgressMonitor!=null)
									{
										Platform.runLater(()->{
											m_ProgressMonitor.setNote(ResImg.L_LOADING_IMAGES+" "+current_count+"/"+thumbList.size()+"...");
											// The percentage uses integer arithmetic: 3 of 8 items
											// gives 3 * 100 / 8 = 37.
											m_ProgressMonitor.setProgress(((current_count)*100)/(thumbList.size()));
										});
									}

									synchronized(current_count)
									{
										current_count++;
									}

									CDecodedImage decoded = null;
									if(item instanceof CDecodedImage)
									{
										decoded = (CDecodedImage)item;
									}
									else
									if(item instanceof ArrayList)
									{
										// For a stack only the middle member is rendered here. The
										// other members get thumbnails on a separate thread, which
										// is started and not joined, using the middle member's
										// sort type and with the stack marker turned off.
										final ArrayList<CDecodedImage> stack =(ArrayList<CDecodedImage>)item;

										final int midpoint = stack.size()/2;

										decoded = stack.get(midpoint);

										final int imageSortType = decoded.getImageSortType();

										Thread stackThumber = new Thread(()->{

											int index = 0;
											for(CDecodedImage member : stack)
											{
												if(index!=midpoint)
												{
													member.setShowStackFigure(false);
													member.setImageSortType(imageSortType);
													ImageTools.generateImageThumbnail(m_App.getImagingProxy(), member, null, allCDImages);
												}
												index++;
											}
										});
										stackThumber.start();
									}
									else
									{
										continue;
									}

									final ImageInfo itemInfo = decoded.getImageInfo();
									final int itemType = itemInfo.getImageType();
									final CImage itemImage = decoded.getCImage();

									CStudy itemStudy = null;

									// In standalone SmileDesign mode only photos (type 4) get
									// thumbnails.
									if ((!UITools.isSmileDesignStandalone()) || (UITools.isSmileDesignStandalone() && (decoded.getImageType() == 4))) 
									{
										try
										{
											// Subtypes 150 and 152 get no thumbnail.
											if ((itemInfo.getImageSubType() != 150) && itemInfo.getImageSubType() != 152) 
											{

												// A study missing from cstudies skips the item. The
												// comment becomes template description plus study
												// comment, with a repeated description dropped from
												// the front of the comment. Template "Ortho" with
												// comment "Ortho follow" gives "Ortho follow", and a
												// comment equal to "Ortho" gives "Ortho " with a
												// trailing space.
												if(itemType==9999 && cstudies!=null)
												{
													for(CStudy std :  cstudies)
													{
														if(-itemInfo.getImageID()==std.getStudyID())
														{
															itemStudy = std;
															break;
														}
													}

													if(itemStudy==null)
													{
														RxLogWriter.LOG.debug("PatientPanelFx:startImageLoading:load:study not found in list of studies:"+itemInfo.getImageID());
														continue;
													} 

													String scom = null;
													String tem = itemStudy.getCTemplate().getTemplate().getDescription();
													if(tem!=null)
													{
														scom = tem;
													} 

													String com = itemStudy.getStudy().getStudyComment();
													if(com!=null)
													{
														if(scom!=null)
														{
															if(com.startsWith(tem+" ") || com.equals(tem))
															{
																com = com.substring(Math.min(tem.length()+1, com.length()));
															}
															scom = scom + " " + com;
														}
														else
														{
															scom = com;
														}
													}

													if(scom!=null)
													{
														itemImage.replaceAttribute(CImage.AT_IMAGE_COMMENTS,scom);
													}
												} 


												VBox pos = null;

												// Every shown type has a tile except attachments
												// that are not CAD/CAM (type 9 other than subtype
												// 130), so only those skip the wait. The wait is
												// bounded at 100 polls of 50 ms, about 5 seconds;
												// after that the thumbnail is generated but not
												// shown.
												if(itemInfo.getImageType()!=9 || itemInfo.getImageSubType()==130)
												{
													// Wait until the image box for this item has been created
													int wcount = 0;
													while(true)
													{
														if(cancelThumbnailLoadingRequested.value)
														{
															return;
														}
														pos = m_ImageBoxes.get(itemInfo);
														if(pos==null)
														{
															RxLogWriter.LOG.debug("PatientPanelFx:startImageLoading:load thread:waiting for thumbnail for:"+itemInfo.getImageID());
															try 
															{
																Thread.sleep(50);
															} 
															catch (Throwable tt) 
															{
																return;
															}
														}
														wcount++;
														if(pos!=null || wcount>=100)
														{
															break;
														}
													}
												}



												boolean needsNewVolumeThumbnail = false;

												// A volume (type 5, subtype 1) needs a new thumbnail
												// when its stored thumbnail path is missing or the
												// file is absent on the server. Only then is the
												// semaphore taken, and the finally block releases it
												// even if generation throws.
												if(itemInfo.getImageType()==5 && itemInfo.getImageSubType()==1)
												{
													String thumbPath = decoded.getCImage().getStringAttrib(CImage.AT_THUMBNAIL_PATH);
													if(thumbPath!=null)
													{
														if(m_App.getBaseProxy().serverFileExists(thumbPath))
														{
															needsNewVolumeThumbnail = false;
														}
														else
														{
															needsNewVolumeThumbnail = true;
														}
													}
													else
													{
														needsNewVolumeThumbnail = true;
													}
													if(needsNewVolumeThumbnail)
													{
														volumeThumbnailSemaphore.acquire();
													}
												}
												else
												{
													needsNewVolumeThumbnail = false;
												}

												try
												{
													ImageTools.generateImageThumbnail(m_App.getImagingProxy(), decoded, itemStudy, allCDImages);
												}
												finally
												{
													if(needsNewVolumeThumbnail)
													{
														volumeThumbnailSemaphore.release();
													}
												}

												// On the JavaFX thread the placeholder canvas at
												// index 0 is replaced by the thumbnail, fitted into
												// 140x140 with its aspect ratio kept, and the tile's
												// width follows the image width.
												if(decoded.getImageThumbnailFx()!=null && pos!=null)
												{
													ImageView thumbView = decoded.getImageThumbnailFx();
													thumbView.setFitWidth(140); 
													thumbView.setFitHeight(140);
													thumbView.setPreserveRatio(true);

													Image thumbImage = thumbView.getImage();	

													VBox ppos = pos;
													Platform.runLater(()->{

														ppos.getChildren().remove(0);
														ppos.getChildren().add(thumbView);

														ppos.setPrefWidth(thumbImage.getWidth());
														ppos.setMaxWidth(thumbImage.getWidth());
														if(preview_progress!=null)
														{
															// thumb_progress is items started over the total, so
															// 3 of 8 gives 0.375.
															thumb_progress = ((double)current_count)/((double)thumbList.size());
															preview_progress.setProgress(thumb_progress);
														}
														synchronized(added_count)
														{
															added_count++;
														}
													});
												} 
												else 
												{
													if (pos == null) 
													{
														RxLogWriter.LOG.debug("PatientPanelFx:image not shown in quick preview:"+itemInfo.getImageID());
														continue;
													} 		

													if (itemImage == null) 
													{
														RxLogWriter.LOG.debug("CIMAGE NULL I:" + itemInfo.getImageID());
														continue;
													} 

													RxLogWriter.LOG.debug("I:" + itemInfo.getImageID()+":"+itemInfo.getImageType()+":"+itemInfo.getImageSubType());
												}
											}
										} 
										catch (Throwable ex) 
										{
											// A failure on one item is logged, and the worker
											// moves on to the next item.
											String msg = ResImg.E_GET_IMAGE_FROM_SERVER+" image id: "+itemInfo.getImageID()+":t:"+itemInfo.getImageType()+":s:"+itemInfo.getImageSubType()+"\n\n"+ex;
											RxLogWriter.LOG.error(msg, true);
										}
									}
								}
							});

							// The study thread is started only after all other threads have finished
							if(hasStudies && i!=studyThread || ! hasStudies)
							{
								threads[i].start();
							}
						}
						i++;
					}

					// Joining a thread that was never started returns at once, so the unstarted
					// study worker does not block this loop. It is then started and joined on its
					// own.
					for(Thread t : threads)
					{
						if(t!=null)
						{
							try
							{
								t.join();
							}
							catch(InterruptedException es)
							{

							}
						}
					}


					if(hasStudies)
					{
						threads[studyThread].start();
						try
						{
							threads[studyThread].join();
						}
						catch(InterruptedException es)
						{

						}
					}

				}

				Platform.runLater(()->{
					if(preview_progress!=null)
						preview_progress.setVisible(false);
				});

				// Once all workers have ended, by finishing or by cancel, the decoded-image map is
				// stored on the patient and m_ImagesLoading is cleared.
				patient.setCDImageList(m_CDImages);

				m_ImagesLoading = false;
			};


			// The second stage is created here but started only after the grid of tiles exists. A
			// cancel before that point goes through cancelThumbnailLoaderThread, whose join
			// returns at once for the unstarted thread.
			Thread thumbnailLoader = new Thread(load);


			ImageInfo info = new ImageInfo();
			info.setPatientID(patient.getPersonID());

			Study study = new Study();
			study.setPatientID(patient.getPersonID());

			// cstudies is reset before fetching, so an error leaves no studies from a previous
			// patient.
			cstudies = null;
			LinkedList<ImageInfo> infos = null;
			LinkedList<CImage> cimages= null;
			ArrayList<CDecodedImage> cdimages = null;
			String msg = "No Images";

			try
			{
				infos = m_App.getImagingProxy().getImageInfos(info);
				cdimages = new ArrayList<>();

				int size = infos.size();

				if(m_cancelImageLoadingRequested)
				{
					cancelThumbnailLoaderThread(thumbnailLoader, cancelThumbnailLoadingRequested);
					m_ImagesLoading = false;
					return;
				}

				Iterator iter = infos.iterator();
				while(iter.hasNext())
				{
					ImageInfo imInfo = (ImageInfo)iter.next();
					// Subtypes 150 and 152 are removed before sorting, so they never reach the
					// grid.
					if(imInfo.getImageSubType() == 150 || imInfo.getImageSubType() == 152)
						iter.remove();
				}

				// Sorts newest first by date, then by time.
				infos.sort((ii1, ii2)->{
					int dd = ii2.getImageDate()-ii1.getImageDate();
					if(dd==0)
					{
						return ii2.getImageTime()-ii1.getImageTime();
					}
					return dd;
				});

				cimages = m_App.getImagingProxy().getCImagesForImageInfos(infos);


				size = cimages.size();

				int prms = 0;
				int atrs = 0;

				for(CImage ci : cimages)
				{
					prms += ci.getImageParams().size();
					atrs += ci.getAttributes().size();
				}

				for(CImage cimage : cimages) 
				{
					CDecodedImage cdi = new CDecodedImage(cimage);
					cdimages.add(cdi);
				} 

				if(m_cancelImageLoadingRequested)
				{
					cancelThumbnailLoaderThread(thumbnailLoader, cancelThumbnailLoadingRequested);
					m_ImagesLoading = false;
					return;
				}


				// Studies are fetched after the images. convertStudiesToImageInfos and
				// stackSmartPanAndReslicerImages then fill stackedImages from the studies and
				// decoded images.
				cstudies = m_App.getImagingProxy().selectCStudies(study);

				ImgLoader.convertStudiesToImageInfos(cstudies,infos,cdimages);

				ImgOverviewPanel2.stackSmartPanAndReslicerImages(cdimages, stackedImages);

			}
			catch(Exception ex)
			{
				// A failure only replaces the message shown when nothing can be displayed. The
				// loader continues with whatever was fetched.
				msg = ex.getMessage();
			}

			if(m_cancelImageLoadingRequested)
			{
				cancelThumbnailLoaderThread(thumbnailLoader, cancelThumbnailLoadingRequested);
				m_ImagesLoading = false;
				return;
			}

			patient.setImageList(infos);


			final LinkedList<ImageInfo> infol = infos;
			final String msgl = msg;

			// A new tile map for each run. The second stage looks tiles up by the same ImageInfo
			// objects that are used as keys here.
			m_ImageBoxes = new Hashtable<>();

			if(infol!=null && !infol.isEmpty() && stackedImages!=null && !stackedImages.isEmpty()) 
			{ 

				LinkedList<CDecodedImage> final_list = new LinkedList<>();

				for(Object stackEntry : stackedImages)
				{
					CDecodedImage cdi = null;
					if(stackEntry instanceof CDecodedImage)
					{
						cdi = (CDecodedImage)stackEntry;
					}
					else
					if(stackEntry instanceof ArrayList)
					{
						ArrayList<CDecodedImage> stackList = (ArrayList<CDecodedImage>)stackEntry;
						RxLogWriter.LOG.debug("Stack:"+stackList.size());

						for(CDecodedImage stackMember : stackList)
						{
							// Every stack member is marked as a thumbnail. Volume stacks (type 5)
							// are ordered by slice and the others by layer, and after sorting the
							// middle member represents the stack and carries the whole list.
							stackMember.getCImage().setIsThumbnail(true);
						}

						if(stackList.get(0).getImageType()==5)
						{
							stackList.sort(new ReslicerSliceComparator());
						}
						else
						{
							stackList.sort(new SmartPanLayerComparator());
						}

						cdi = stackList.get(stackList.size()/2);
						cdi.setStackedImages(stackList);
					}
					else
					{
						RxLogWriter.LOG.debug("Unknown:"+stackEntry.getClass());
						continue;
					}

					final_list.add(cdi);
				}

				// The grid is ordered newest first by the representatives' dates and times.
				final_list.sort((cd1,cd2)->{
					int dd = cd2.getImageInfo().getImageDate()-cd1.getImageInfo().getImageDate();
					if(dd==0)
					{
						return cd2.getImageInfo().getImageTime()-cd1.getImageInfo().getImageTime();
					}
					return dd;
				});

				if(m_cancelImageLoadingRequested)
				{
					cancelThumbnailLoaderThread(thumbnailLoader, cancelThumbnailLoadingRequested);
					m_ImagesLoading = false;
					return;
				}

				final GridPane pane = new GridPane(); 
				pane.setHgap(4.0);
				pane.setVgap(2.0);
				int row = 0;
				int col = 0;

				int count = 0;

				for(CDecodedImage cdi : final_list)
				{
					final int fcount = ++count;

					if(m_cancelImageLoadingRequested)
					{
						cancelThumbnailLoaderThread(thumbnailLoader, cancelThumbnailLoadingRequested);
						m_ImagesLoading = false;
						return;
					}

					if(!UITools.isSmileDesignStandalone()||(UITools.isSmileDesignStandalone()&&(cdi.getImageType()==4)))
					{

						ImageInfo i = cdi.getImageInfo();

						String text = "Image";

						// The switch sets the tile label and a sort type from 0 to 11 on the
						// image. Types not listed keep the label "Image".
						switch(i.getImageType()) 
						{
							case 1:text = RxText.L_PANORAMIC;cdi.setImageSortType(1);break;
							case 2:text = RxText.L_CEPHALOMETRIC;cdi.setImageSortType(2);break;
							case 3:text = RxText.L_INTRAORAL;cdi.setImageSortType(3);break;
							case 4:text = RxText.L_PHOTO;cdi.setImageSortType(4);break;
							case 5:
								if(i.getImageSubType()==2)
								{
									text = RxText.L_CBCT +" 2D";
									cdi.setImageSortType(5);
								}
								else
								{
									text = RxText.L_CBCT +" 3D";
									cdi.setImageSortType(6);
								}
								break;
							case 8:
								text = RxText.L_SURF;
								cdi.setImageSortType(7);
								if(!cdi.getCImage().getCSurfaceOverlays().isEmpty())
								{
									if(cdi.getCImage().getCSurfaceOverlays().getFirst().getType() == 8)
									{
										text = "ProFace";
										cdi.setImageSortType(8);
									}
								}
								break;
							case 9:
								if(i.getImageSubType()==130)
								{
									text = "CAD/CAM Case";
									cdi.setImageSortType(9);
								}
								else
								{
									text = ResImg.L_ATTACH+":"+cdi.getCImage().getStringAttrib(CImage.AT_ATTACHMENT_ORIG_TYPE);
									cdi.setImageSortType(11);
								}
								break;
							case 12: text = ResApp.T_ORTHO; cdi.setImageSortType(10);
								break;
							case 9999: text = ResImg.L_STUDY;cdi.setImageSortType(0);break;
						}

						// Non-CAD/CAM attachments and subtypes 150 and 152 get no tile, so the
						// image map can hold images that have no tile.
						if( (i.getImageType()==9 && i.getImageSubType()!=130) || i.getImageSubType()==150 || 
								i.getImageSubType()==152)
							continue;
						else
						{
							final double lbl_height = 132.0;
							Canvas canvas  = new Canvas(140.0,lbl_height);
							GraphicsContext gc = canvas.getGraphicsContext2D();
							gc.setFill(Color.BLACK);
							gc.setStroke(Color.BLACK);
							gc.setLineWidth(1);

							// The placeholder is a black rounded rectangle with the type label in
							// white. The label is centred on 132 px, so a 60 px label starts at x
							// 36.
							gc.fillRoundRect(6,2,128,lbl_height-4,8,8);

							Text theText = new Text(text);
							double width = theText.getBoundsInLocal().getWidth();
							gc.setFill(Color.WHITE);
							gc.fillText(text,(lbl_height-width)/2, 30);

							Label datetime = new Label(RxTimeTools.formatDate(i.getImageDate())+" "+RxTimeTools.formatTime(i.getImageTime()));
							datetime.setStyle("-fx-font-size:10;");
							datetime.setAlignment(Pos.BASELINE_CENTER);

							final VBox shadow = new VBox(canvas);
							shadow.setStyle("-fx-background-insets:8 8 2 8;-fx-background-color:transparent; -fx-effect: dropshadow(two-pass-box , rgba(0,0,0,0.64), 6, 0.0 , 0, 1);");

							// The tile's shadow box is registered under this ImageInfo, and the
							// second stage replaces its canvas child with the rendered thumbnail.
							m_ImageBoxes.put(i, shadow);
							final VBox image = new VBox(0.0, shadow,datetime);      

							image.setPrefHeight(164.0);
							image.setPrefWidth(150.0);
							image.setMaxHeight(164.0);
							image.setMaxWidth(150.0);
							image.setMinHeight(164.0);
							image.setMinWidth(150.0);

							image.setAlignment(Pos.BASELINE_CENTER);
							image.setPadding(new Insets(6));

							// Hovering scales the tile up to 105 % and back. A click selects the
							// patient and opens this image.
							image.setOnMouseEntered(e->_lambda$null$89(image, e));    
							image.setOnMouseExited(e->_lambda$null$90(image, e));  

							image.setOnMouseClicked(e->{_lambda$null$91(patient,i,e);});      
							image.setStyle(" -fx-background-color: transparent;");

							pane.add(image, col, row);

							col++;

							// Four tiles per row, with col running from 0 to 3: 6 images fill row
							// 0 and the first two columns of row 1.
							if(col>3)
							{
								col = 0;
								row++;
							}

						}
					}
				}

				// The grid and its ScrollPane are built on this loader thread and added to parent
				// on the JavaFX thread.
				if(parent!=null)
				{
					ScrollPane scroll = new ScrollPane(pane); 
					scroll.setStyle(" -fx-background-color: transparent;");
					pane.setStyle(" -fx-background-color: transparent;");
					pane.setPadding(new Insets(0,0,4,0));
					Platform.runLater(()->parent.getChildren().add(scroll));
				}
			}
			else
			{
				if(parent!=null)
				{
					// With no images, or after a fetch error, a label shows msg ("No Images" or
					// the exception message) instead.
					Label msg_label = new Label(msgl);
					msg_label.setAlignment(Pos.CENTER);
					Platform.runLater(()->parent.getChildren().add(msg_label));
				}
			}

			if(m_cancelImageLoadingRequested)
			{
				cancelThumbnailLoaderThread(thumbnailLoader, cancelThumbnailLoadingRequested);
				m_ImagesLoading = false;
				return;
			}

			thumbnailLoader.start();

			// The loader waits for the second stage in 200 ms steps so it can pass on a cancel
			// request. After passing it on, the join inside cancelThumbnailLoaderThread waits for
			// the end.
			while(thumbnailLoader.isAlive())
			{
				if(m_cancelImageLoadingRequested)
				{
					cancelThumbnailLoaderThread(thumbnailLoader, cancelThumbnailLoadingRequested);
				}
				else
				{
					try
					{
						thumbnailLoader.join(200);
					}
					catch(InterruptedException esp)
					{
					}
				}
			}

			m_ImagesLoading = false;
		};

		// startImageLoading and onPreviewCloseClicked check this thread to find out whether a load
		// is still running.
		image_loader = new Thread(task);
		image_loader.start();

		return image_loader;

	}
    /**
     * Sets the second stage's stop flag and waits for that stage to end. For a thread that was
     * never started, the join returns at once.
     */
    private static void cancelThumbnailLoaderThread(Thread thumbnailLoader, BooleanWrapper cancellationRequest) {
        cancellationRequest.value = true;
        try {
            RxLogWriter.LOG.info("Wait thumbnail loader thread to die..");
            thumbnailLoader.join();
            RxLogWriter.LOG.info("..thumbnail loader thread died");
        } catch (InterruptedException e) {
            RxLogWriter.LOG.error(e.getMessage());
        }
    }

    /**
     * Fetch template's images and attach to CStudy
     *
     * @param cstudy
     * @return tooth mask
     */
    protected int attachStudyImages(CStudy cstudy) {
        CTemplate ctemplate = cstudy.getCTemplate();
        LinkedList<CTemplateImage> ctemplateImages = ctemplate.getCTemplateImages();
        if (ctemplateImages == null) {
            // no study images
            return 0;
        }
        // The returned mask is the OR of all attached images' tooth masks, so 0b0011 and 0b0100
        // give 0b0111.
        int mask = 0;
        // iterate imagetypes
        for (CTemplateImage ctimage : ctemplateImages) {
            LinkedList<CStudyImage> cstudyImages = ctimage.getCStudyImages();
            for (CStudyImage csimage : cstudyImages) {

                // get one imageref for each imageid
                StudyImage simage = csimage.getStudyImage();

                int id = simage.getImageID();

                ctimage.getImageType();

                // Images already decoded for this patient are reused from m_CDImages. Others are
                // fetched from the server as thumbnails, and a failed fetch is logged and that
                // image is skipped.
                CDecodedImage cdimage = m_CDImages.get(id);
                // if not yet in the m_CDImage, fetch from server
                if (cdimage == null) {
                    try {
                        ImageInfo im = new ImageInfo();
                        im.setImageID(id);
                        boolean getImageAsThumbnail = true;
                        CImage cim = m_App.getImagingProxy().getCImage(im, false, getImageAsThumbnail);
                        cdimage = new CDecodedImage(cim);
                    } catch (Exception e) {
                        RxLogWriter.LOG.error("Error fetching study image from server " + id);
                    }
                }
                if (cdimage != null) {
                    RxLogWriter.LOG.debug("PatientPanelFx:attachStudyImages:attaching:" + id + ":to:" + cstudy.getStudyID() + ":" + cstudy.getCTemplate().getTemplate().getDescription());
                    // assign image back
                    csimage.setCDecodedImage(cdimage);
                    // pick tooth mask
                    mask |= cdimage.getImageInfo().getToothMask();
                }
            }
        }

        return mask;
    }

    // The event handlers set up with lambdas call these by the names their lambdas were given;
    // each hands on to the handler method that holds the code.

    private static void _lambda$setPatientTableData$2(FilteredList<Person> filteredData, ObservableValue observable, String oldValue, String newValue) {
        onFilterTextChanged(filteredData, observable, oldValue, newValue);
    }

    private void _lambda$createPanel$5(ActionEvent event) {
        onReplyToCaseClicked(event);
    }

    private static void _lambda$createPanel$8(Pane absolute, boolean labapp, ArrayList cards, ObservableValue observable, Number oldValue, Number newValue) {
        onCardLayoutChanged(absolute, labapp, cards, observable, oldValue, newValue);
    }

    private void _lambda$createImageSearch$14(DatePicker fromd, DatePicker tod, ToggleGroup tg, TextField comments, TableView imagePatientTableView, ActionEvent event) {
        onImageSearchClicked(fromd, tod, tg, comments, imagePatientTableView, event);
    }

    private void _lambda$createImageSearch$15(TableView imagePatientTableView, ActionEvent event) {
        onClearImageSearch(imagePatientTableView, event);
    }

    private void _lambda$createPatientSearch$17(VBox module_content, ActionEvent event) {
        onAddPatientClicked(module_content, event);
    }

    private void _lambda$createPatientSearch$18(ActionEvent event) {
        onRefreshAction(event);
    }

    private void _lambda$createPatientSearch$19(ActionEvent event) {
        onSearchButtonAction(event);
    }

    private void _lambda$createPatientSearch$20(ActionEvent event) {
        onSearchIconAction(event);
    }

    private void _lambda$createPatientSearch$21(ActionEvent event) {
        onSearchFieldAction(event);
    }

    private void _lambda$null$26(TableRow row, ActionEvent event) {
        onInactivatePatientClicked(row, event);
    }

    private void _lambda$null$27(TableRow row, ActionEvent event) {
        onOpenPatientClicked(row, event);
    }

    private void _lambda$null$29(TableRow row, ActionEvent event) {
        onAssignPatientClicked(row, event);
    }

    private void _lambda$null$31(TableRow row, String[] labels, ActionEvent event) {
        onTwoDeeCaptureClicked(row, labels, event);
    }

    private void _lambda$null$33(TableRow row, FilesPanelFx.ButtonIngredients bi, ActionEvent event) {
        onCommandButtonClicked(row, bi, event);
    }

    private void _lambda$null$35(TableRow row, String[] labels, ActionEvent event) {
        onCadcamCaptureClicked(row, labels, event);
    }

    private void _lambda$null$37(TableRow row, String[] labels, ActionEvent event) {
        onModelsCaptureClicked(row, labels, event);
    }

    private void _lambda$null$45(TableRow row, TableView patientTableView, MouseEvent event) {
        onPatientRowClicked(row, patientTableView, event);
    }

    /**
     * A tile click selects the patient, switches module and opens the clicked image through
     * selectPatient.
     */
    private void _lambda$null$91(CPatient patient, ImageInfo info, MouseEvent me) {
        selectPatient(patient, info, true, null);
    }

    /**
     * Leaving a tile animates it back to full size in 50 ms.
     */
    private static void _lambda$null$90(VBox image, MouseEvent me) {
        Timeline timeline = new Timeline();
        KeyFrame key = new KeyFrame(
                Duration.millis(50),
                new KeyValue[]{
                    new KeyValue(
                            image.scaleXProperty(),
                            1.00,
                            Interpolator.EASE_IN),
                    new KeyValue(
                            image.scaleYProperty(),
                            1.00,
                            Interpolator.EASE_IN)});
        timeline.getKeyFrames().add(key);
        timeline.play();
    }

    /**
     * Entering a tile scales it to 105 % in 50 ms. Both animations target absolute scale values,
     * so quick enter/exit sequences never add up.
     */
    private static void _lambda$null$89(VBox image, MouseEvent me) {
        Timeline timeline = new Timeline();
        KeyFrame key = new KeyFrame(
                Duration.millis(50),
                new KeyValue[]{
                    new KeyValue(
                            image.scaleXProperty(),
                            1.05,
                            Interpolator.EASE_IN),
                    new KeyValue(
                            image.scaleYProperty(),
                            1.05,
                            Interpolator.EASE_IN)});
        timeline.getKeyFrames().add(key);
        timeline.play();
    }

    private void _lambda$createDICOMQR$79(ObservableValue observable, Parent oldValue, Parent newValue) {
        // we init dicom panels on demand
        RxLogWriter.LOG.debug("PatientPanelFx:createDICOMQR:Shown first time, creating panels");
        createDICOMQRPanel();
    }

    /**
     * Study button. The dialog for the selected result runs on the Swing thread after the current
     * user is set on the QR panel; without a selection the user is asked to pick a row.
     */
    private void _lambda$createDICOMQR$78(ActionEvent ae) {
        // show QR edit dialog for selected entry
        QREntry sel = m_QRTableView.getSelectionModel().getSelectedItem();
        if (sel != null) {
            SwingUtilities.invokeLater(() -> {
                m_DicomQRPanel.setUser(m_App.getCurrentUser());
                m_DicomQRPanel.doStudyDlg(sel.m_QREntry);
            });
        } else {
            SwingUtilities.invokeLater(() -> {
                JOptionPane.showMessageDialog(m_App.getMainFrame(),
                        ResResource.MSG_PLEASE_SELECT_ROW, null, // The title of the dialog
                        JOptionPane.PLAIN_MESSAGE
                );
            });
        }
    }

    /**
     * Retrieve button. The selected result is retrieved through the Swing QR panel, which is
     * created first if needed.
     */
    private void _lambda$createDICOMQR$75(ActionEvent ae) {
        QREntry sel = m_QRTableView.getSelectionModel().getSelectedItem();
        if (sel != null) {
            SwingUtilities.invokeLater(() -> {
                createDICOMQRPanel();
                m_DicomQRPanel.doRetrieve(sel.m_QREntry);
            });
        } else {
            SwingUtilities.invokeLater(() -> {
                JOptionPane.showMessageDialog(m_App.getMainFrame(),
                        ResResource.MSG_PLEASE_SELECT_ROW, null, // The title of the dialog
                        JOptionPane.PLAIN_MESSAGE
                );
            });
        }
    }

    /**
     * Query button, guarded by permission 152. The field values are copied into the Swing panel
     * and its query runs on the Swing thread, then the result rows are set on the JavaFX thread;
     * an empty or null result clears the table.
     */
    private void _lambda$createDICOMQR$72(ActionEvent ae) {
        if (!m_App.getPermissionService().checkPermission(152)) {
            Alert alert = new Alert(
                    Alert.AlertType.ERROR,
                    ResImg.M_NO_APPROVAL,
                    new ButtonType[0]);
            alert.showAndWait();
            return;
        }
        createDICOMQRPanel();
        SwingUtilities.invokeLater(() -> {
            // complete our qr panel fields, and then search
            m_DicomQRPanel.m_LastNameField.setText(m_QRLastNameTF.getText());
            m_DicomQRPanel.m_PersonIdField.setText(m_QRIDTF.getText());
            ArrayList<CQREntry> qrEntries = m_DicomQRPanel.doQuery();
            // check result..
            if (qrEntries != null && qrEntries.size() > 0) {
                ObservableList<QREntry> list = FXCollections.observableArrayList();
                for (CQREntry qr : qrEntries) {
                    // Results without a patient are skipped.
                    if (qr.getCPatient() == null) continue;
                    // dob
                    LocalDate date = null;
                    try {
                        int cdob = qr.getCPatient().getBirthDateAsInt();
                        if (cdob > 0) {
                            int[] dates = RxTimeTools.dateArrFromInt(cdob);
                            date = LocalDate.of(dates[0], dates[1] + 1, dates[2]);
                        }
                    } catch (Exception e) {
                    }
                    // numstudies, from the tag or else calculated
                    String numbOfStudies = qr.getNumberOfStudiesFromTag();
                    if (numbOfStudies == null || numbOfStudies.length() <= 0) {
                        numbOfStudies = ((Integer) qr.getCalculatedNumberOfStudies()).toString();
                    }

                    // The shown ID comes from getDispID(0). The original result is kept in
                    // m_QREntry, where Retrieve and Study read it.
                    QREntry e = new QREntry(qr.getCPatient().getDispID(0), qr.getCPatient().getLastName(), qr.getCPatient().getFirstName(), date, numbOfStudies, qr.getImageStatus() ? ResResource.L_AVAILABLE : ResResource.L_NOT_AVAILABLE);
                    // keep ptr
                    e.m_QREntry = qr;
                    list.add(e);
                }
                synchronized (m_QRTableView) {
                    Platform.runLater(() -> m_QRTableView.setItems(list));
                }
            } else {
                synchronized (m_QRTableView) {
                    Platform.runLater(() -> m_QRTableView.setItems(FXCollections.observableArrayList()));
                }
            }
        }
        );
    }

    /**
     * QR AE button. A modal selection dialog runs on the Swing thread. On OK with a choice, the
     * new AE is applied on the JavaFX thread, attribute 300 picks the calling AE title, and the
     * Swing panel is updated.
     */
    private void _lambda$createDICOMQR$70(TextField qraetitler, TextField caetitler, String clientAeTitle, ActionEvent ae) {
        SwingUtilities.invokeLater(() -> {
            ArrayList<CDicomAe> aeList = null;
            DicomAeSelectionDlg aeDlg = new DicomAeSelectionDlg(
                    m_App.getMainFrame(),
                    null,
                    ResResource.MSG_SELECT_WORKLIST,
                    m_App.getBaseProxy(),
                    m_App.getImagingProxy(),
                    aeList,
                    m_QRCDicomAe);
            aeDlg.setVisible(true);
            if (aeDlg.getReturnValue() == JOptionPane.OK_OPTION) {
                Platform.runLater(() -> {
                    CDicomAe cae = aeDlg.getSelectedAe();
                    if (cae != null) {
                        m_QRCDicomAe = cae;
                        // treat selection
                        onQRAeChanged();
                        qraetitler.setText(m_QRCDicomAe.getAe().getAeTitle());
                        // check for linkedAE
                        if (m_QRCDicomAe.getIntAttrib(300) > 0) {
                            // take from settings
                            String serverAeTitle = RxSettings.getGS(RxSettings.KEY_GS_DICOM_SERVER_SCU_AE, "ROMEXIS_SCU");
                            caetitler.setText(serverAeTitle);
                        } else {
                            caetitler.setText(clientAeTitle);
                        }
                        // edit panel from new AETs
                        createDICOMQRPanel();
                    }
                });
            }
        });
    }

    /**
     * Find button of the worklist card. Picker values become date ints, 0 when empty, and the
     * modality choice becomes a string or null; the query then runs on the JavaFX thread.
     */
    private void _lambda$createDICOMWorklist$54(DatePicker dobr, DatePicker startfromr, DatePicker starttor, ComboBox modalityd, TextField firstr, TextField lastr, TextField idr, TextField saetitler, TextField accessionr, TextField caetitler, ActionEvent ae) {
                // capture fields
                LocalDate ld;

                // dob
                ld = dobr.getValue();
                int dob = 0;
                if (ld != null) {
                    dob = TimeTools.getDateInt(ld.getYear(), ld.getMonthValue(), ld.getDayOfMonth());
                }
                // startfrom
                ld = startfromr.getValue();
                int start = 0;
                if (ld != null) {
                    start = TimeTools.getDateInt(ld.getYear(), ld.getMonthValue(), ld.getDayOfMonth());
                }
                // startto
                ld = starttor.getValue();
                int stop = 0;
                if (ld != null) {
                    stop = TimeTools.getDateInt(ld.getYear(), ld.getMonthValue(), ld.getDayOfMonth());
                }
                // modality
                String mod = null;
                // index
                int index = modalityd.getSelectionModel().getSelectedIndex();
                // Index 0, or -1 with nothing selected, sends no modality.
                if (index > 0) {
                    mod = (String) modalityd.getValue();
                }

                // issue query, use fields from above
                onMakeWorklistQuery(
                        firstr.getText(),
                        lastr.getText(),
                        idr.getText(),
                        dob,
                        saetitler.getText(),
                        accessionr.getText(),
                        mod,
                        start,
                        stop,
                        caetitler.getText());
    }

    /**
     * Select button. A positive attribute 301 on the worklist AE makes the selection hide
     * conflicts; with no row selected nothing happens.
     */
    private void _lambda$createDICOMWorklist$53(ActionEvent ae) {
        // retrieve row from worklist and hand it over for selection
        Worklist wl = m_WorklistTableView.getSelectionModel().getSelectedItem();
        if (wl != null) {
            CWorklistEntry cwl = wl.m_WorklistEntry;
            boolean hideConflict = false;
            if (m_CDicomAe.getIntAttrib(301) > 0) {
                // hide conflicts flag
                hideConflict = true;
            }
            WorklistPanel.onSelectWorklistEntry(
                    m_App,
                    m_App.getMainFrame(),
                    cwl,
                    hideConflict);
        }
    }

    /**
     * Clear empties only the result table; the criteria fields keep their values.
     */
    private void _lambda$createDICOMWorklist$52(ActionEvent ae) {
        // keep dialog active, just clear the current result
        m_WorklistTableView.setItems(FXCollections.observableArrayList());
    }

    /**
     * Worklist AE button. After a choice is confirmed, the AE title, the calling AE title (chosen
     * by attribute 300) and the default modality (attribute 302) are applied on the JavaFX thread.
     */
    private void _lambda$createDICOMWorklist$51(TextField waetitler, TextField caetitler, String clientAeTitle, ComboBox modalityd, ActionEvent ae) {
        SwingUtilities.invokeLater(() -> {
            ArrayList<CDicomAe> aeList = null;
            DicomAeSelectionDlg aeDlg = new DicomAeSelectionDlg(
                    m_App.getMainFrame(),
                    null,
                    ResResource.MSG_SELECT_WORKLIST,
                    m_App.getBaseProxy(),
                    m_App.getImagingProxy(),
                    aeList,
                    m_CDicomAe);
            aeDlg.setVisible(true);
            if (aeDlg.getReturnValue() == JOptionPane.OK_OPTION) {
                Platform.runLater(() -> {
                    CDicomAe cae = aeDlg.getSelectedAe();
                    if (cae != null) {
                        m_CDicomAe = cae;
                        waetitler.setText(m_CDicomAe.getAe().getAeTitle());
                        // check for linkedAE
                        if (m_CDicomAe.getIntAttrib(300) > 0) {
                            // take from settings
                            String serverAeTitle = RxSettings.getGS(RxSettings.KEY_GS_DICOM_SERVER_SCU_AE, "ROMEXIS_SCU");
                            caetitler.setText(serverAeTitle);
                        } else {
                            caetitler.setText(clientAeTitle);
                        }
                        // default modality
                        String defaultModality = m_CDicomAe.getStringAttrib(302);
                        if (defaultModality != null && modalityd != null) {
                            // update widget as well
                            UITools.setComboBoxSelection(modalityd, DcmConstants.QUERY_MODALITIES, defaultModality);
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs on every focus change of the scheduled AE field. Only losing focus (newValue false)
     * saves, with the current user recorded as the one who updated it, and failures are logged.
     */
    private void _lambda$createDICOMWorklist$48(TextField saetitler, ObservableValue observable, Boolean oldValue, Boolean newValue) {
        // update local settings
        if (!newValue.booleanValue()) {
            RxLogWriter.LOG.debug("PatientPanelFx:createDICOMWorklist:ScheduledAeField:focusLost:update local setting");
            LocalSetting newSetting = new LocalSetting();
            newSetting.setUpdatedBy(m_App.getCurrentUser().getPersonID());
            newSetting.setStringValue(saetitler.getText());
            try {
                DbTools.updateSetting(m_App.getBaseProxy(), 405, m_App.getClientWorkstation().getDeviceID(), newSetting);
            } catch (Throwable e) {
                RxLogWriter.LOG.catching(e);
            }
        }
    }

    /**
     * Creates each table row with a context menu and the click handler. The menu has go to, assign
     * and inactivate, plus a capture submenu outside standalone SmileDesign mode.
     */
    private TableRow _lambda$createPatientTable$46(TableView patientTableView, TableView tableView) {
        final TableRow<Person> row = new TableRow();
        final ContextMenu rowMenu = new ContextMenu();
        MenuItem removeItem = new MenuItem(RxText.L_INACTIVATE);
        UsageTrackingTools.register(removeItem, "RxText.L_INACTIVATE");
        removeItem.setOnAction(event -> {
            _lambda$null$26(row, event);
        }
        );
        MenuItem gotoItem = new MenuItem(ResImg.L_GO_TO_PATIENT);
        UsageTrackingTools.register(gotoItem, "Go to patient");
        gotoItem.setOnAction(event -> {
            _lambda$null$27(row, event);
        }
        );
        MenuItem assignItem = new MenuItem(ResPermission.ASSIGN_PATIENTS);
        UsageTrackingTools.register(assignItem, "ResPermission.ASSIGN_PATIENTS");
        assignItem.setOnAction(event -> {
            _lambda$null$29(row, event);
        }
        );

        // 2D/3D capture
        Menu captureItem = new Menu(ResImg.L_TB_H_G0);
        UsageTrackingTools.register(captureItem, "ResImg.L_TB_H_G0");

        // for the show/hide effect that appears like the menu is populated on demand, we add a dummy entry
        Label dummy_l = new Label("2D");
        dummy_l.setStyle("-fx-text-fill:magenta-r;");
        CustomMenuItem dummy_label = new CustomMenuItem(dummy_l);
        dummy_label.setHideOnClick(false);
        captureItem.getItems().add(dummy_label);

        // when the menu is shown, assemble the list of capture buttons
        captureItem.setOnShowing(showEvent -> {
            // The submenu is rebuilt on every opening, so its capture entries follow the current
            // configuration. Each entry keeps a reference to the row and reads the row's item only
            // when clicked.
            captureItem.getItems().clear();

            // SD
            if (!UITools.isSmileDesignStandalone()) {
                // get templates
                LinkedList<String[]> twodeebuttons = FilesPanelFx.getTwoDeeCaptureButtons(m_App);
                if (twodeebuttons.isEmpty() == false) {
                    // add a labeled separator and then all of the buttons
                    Label twodeecap_l = new Label("2D");
                    twodeecap_l.setStyle("-fx-text-fill:magenta-r;");
                    CustomMenuItem twodeecap_label = new CustomMenuItem(twodeecap_l);
                    twodeecap_label.setHideOnClick(false);
                    captureItem.getItems().add(twodeecap_label);
                    for (final String[] labels : twodeebuttons) {
                        MenuItem twodee_cap = new MenuItem(labels[3]);
                        UsageTrackingTools.register(twodee_cap, labels[4]);
                        captureItem.getItems().add(twodee_cap);
                        // define action
                        twodee_cap.setOnAction(Event -> {
                            _lambda$null$31(row, labels, Event);
                        }
                        );
                    }
                }

                // get templates
                LinkedList<FilesPanelFx.ButtonIngredients> threedeebuttons = FilesPanelFx.getThreeDeeCaptureButtons(m_App);
                if (threedeebuttons.isEmpty() == false) {
                    // add a labeled separator and then all of the buttons
                    Label threedeecap_l = new Label("3D");
                    threedeecap_l.setStyle("-fx-text-fill:magenta-r;");
                    CustomMenuItem threedeecap_label = new CustomMenuItem(threedeecap_l);
                    threedeecap_label.setHideOnClick(false);
                    captureItem.getItems().add(threedeecap_label);
                    for (final FilesPanelFx.ButtonIngredients bi : threedeebuttons) {
                        MenuItem threedee_cap = new MenuItem(bi.getTextTitle());
                        UsageTrackingTools.register(threedee_cap, bi.getTextForTracking());
                        captureItem.getItems().add(threedee_cap);
                        // define action
                        threedee_cap.setOnAction(Event -> {
                            _lambda$null$33(row, bi, Event);
                        }
                        );
                    }
                }

                // get templates
                LinkedList<String[]> cadcambuttons = FilesPanelFx.getCadCamCaptureButtons(m_App);
                if (cadcambuttons.isEmpty() == false) {
                    // add a labeled separator and then all of the buttons
                    Label cadcamcap_l = new Label(ResApp.T_CADCAM);
                    cadcamcap_l.setStyle("-fx-text-fill:magenta-r;");
                    CustomMenuItem cadcamcap_label = new CustomMenuItem(cadcamcap_l);
                    cadcamcap_label.setHideOnClick(false);
                    captureItem.getItems().add(cadcamcap_label);
                    for (final String[] labels : cadcambuttons) {
                        MenuItem cadcam_cap = new MenuItem(labels[3]);
                        UsageTrackingTools.register(cadcam_cap, labels[4]);
                        captureItem.getItems().add(cadcam_cap);
                        // define action
                        cadcam_cap.setOnAction(Event -> {
                            _lambda$null$35(row, labels, Event);
                        }
                        );
                    }
                }

                // get models
                LinkedList<String[]> modelsbuttons = FilesPanelFx.getModelsCaptureButtons(m_App);
                if (modelsbuttons.isEmpty() == false) {
                    // add a labeled separator and then all of the buttons
                    Label modelscap_l = new Label(ResApp.T_ORTHO_SHORT);
                    modelscap_l.setStyle("-fx-text-fill:magenta-r;");
                    CustomMenuItem modelscap_label = new CustomMenuItem(modelscap_l);
                    modelscap_label.setHideOnClick(false);
                    captureItem.getItems().add(modelscap_label);
                    for (final String[] labels : modelsbuttons) {
                        MenuItem models_cap = new MenuItem(labels[3]);
                        UsageTrackingTools.register(models_cap, labels[4]);
                        captureItem.getItems().add(models_cap);
                        // define action
                        models_cap.setOnAction(Event -> {
                            _lambda$null$37(row, labels, Event);
                        }
                        );
                    }
                }
            }
        }
        );

        final SeparatorMenuItem sep = new SeparatorMenuItem();
        if (!UITools.isSmileDesignStandalone()) {
            rowMenu.getItems().addAll(gotoItem, assignItem, removeItem, sep, captureItem);
        } else {
            rowMenu.getItems().addAll(gotoItem, assignItem, removeItem);
        }
        // only display context menu for non-null items:
        row.contextMenuProperty().bind(
                Bindings.when(Bindings.isNotNull(row.itemProperty())).then(rowMenu).otherwise((ContextMenu) null)
        );
        // Clicks on the row go to onPatientRowClicked together with the owning table.
        row.setOnMouseClicked(event -> {
            _lambda$null$45(row, patientTableView, event);
        }
        );
        return row;
    }
	/**
	 * A primary double click selects the patient, and a primary single click opens or toggles the
	 * preview popup. A double click delivers a single click first, so the popup opens before the
	 * selection starts.
	 */
	private void onPatientRowClicked(TableRow row, TableView patientTableView, MouseEvent me)
	{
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
				// The popup stores its Person under "RxPerson", so clicking the same row again
				// only hides the popup.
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
			// Any other popup is hidden before a new one is built, and rows without an item stop
			// here.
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
			// The position set just before is overwritten. The popup's final top-left is the row's
			// screen x plus half the row width, and 125 px above the row's screen y.
			preview_popup.setX(loca.getX() + bounds.getWidth() / 4 * 2);
			preview_popup.setY(loca.getY() - 125);
			// The animation starts the popup shifted toward its centre by half its size minus an
			// eighth: x + 344 - 86 = x + 258 and y + 322 - 80.5 = y + 241.5. Over 100 ms it moves
			// to the final corner while opacity goes from 0 to 1 and the content grows from
			// 172x161 to 688x644.
			double popupCenterXini = preview_popup.getX() + pop_width / 2 - pop_width / 8;
			double popupCenterYini = preview_popup.getY() + pop_height / 2 - pop_height / 8;
			double popupCenterX = preview_popup.getX();
			double popupCenterY = preview_popup.getY();
			preview_popup.getContent().add(content);
			content.setStyle("-fx-padding:24;-fx-background-color:white;-fx-background-radius:4;-fx-border-color:cta-blue;-fx-border-radius:4;-fx-effect: dropshadow(two-pass-box, rgba(57, 93, 157, 0.19), 21, 0.0, 7, 6);");
			preview_popup.show(patientTableView, loca.getX() + bounds.getWidth() / 4 * 2, loca.getY() - 125);
			preview_popup.getProperties().put("RxPerson", row.getItem());
			preview_popup.setOpacity(0);
			// Clearing m_ProgressMonitor stops the thumbnail workers from updating a monitor left
			// over from an earlier selection.
			m_ProgressMonitor = null;
			startImageLoading(images, ((Person) row.getItem()).m_CPatient);
			// A popup's position is not a property, so two helper properties are animated and
			// their listeners move the popup.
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

	/**
	 * After growing, the popup window is resized to fit its content.
	 */
	private void onPreviewAnimationFinished(ActionEvent ae)
	{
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

	/**
	 * Closing hides the popup. During a selection the load is left running because selectPatient
	 * waits on it; otherwise a cancel is requested and m_ImagesLoading is cleared at once so
	 * closing is not blocked.
	 */
	private void onPreviewCloseClicked(ActionEvent ae)
	{
		if ( preview_popup != null )
		{
			preview_popup.hide();
		}
		if ( m_PatientSelection )
		{
			return;
		}
		if ( image_loader != null && image_loader.isAlive() )
		{
			try
			{
				RxLogWriter.LOG.debug("PatientPanelFx:createPatientTable:preview close:stopping image loader thread...");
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

	/**
	 * Capture actions load the patient's images into a box that is never shown, then select the
	 * patient without changing module. The capture runs as andThen, only after the selection,
	 * which waits for the loading to end.
	 */
	private void onModelsCaptureClicked(TableRow row, String[] labels, ActionEvent e)
	{
		Label load_label = new Label(ResImg.L_IMPORT_LOADING_PREVIEW);
		VBox images = new VBox(load_label);
		startImageLoading(images, ((Person) row.getItem()).m_CPatient);
		selectPatient(((Person) row.getItem()).m_CPatient, null, false,
				() -> FilesPanelFx.modelsCapture(m_App, labels[3]));
	}

	/**
	 * Same sequence as the models capture, with the CAD/CAM capture for the entry's label text
	 * (labels[3]).
	 */
	private void onCadcamCaptureClicked(TableRow row, String[] labels, ActionEvent e)
	{
		Label load_label = new Label(ResImg.L_IMPORT_LOADING_PREVIEW);
		VBox images = new VBox(load_label);
		startImageLoading(images, ((Person) row.getItem()).m_CPatient);
		selectPatient(((Person) row.getItem()).m_CPatient, null, false,
				() -> FilesPanelFx.cadcamCapture(m_App, labels[3]));
	}

	/**
	 * Same sequence, running the commands of the chosen 3D capture entry.
	 */
	private void onCommandButtonClicked(TableRow row, FilesPanelFx.ButtonIngredients bi, ActionEvent e)
	{
		Label load_label = new Label(ResImg.L_IMPORT_LOADING_PREVIEW);
		VBox images = new VBox(load_label);
		startImageLoading(images, ((Person) row.getItem()).m_CPatient);
		selectPatient(((Person) row.getItem()).m_CPatient, null, false,
				() -> RxCommandExecutor.execute(bi.getCommands()));
	}

	/**
	 * Same sequence, with the 2D capture for the entry's label text.
	 */
	private void onTwoDeeCaptureClicked(TableRow row, String[] labels, ActionEvent e)
	{
		Label load_label = new Label(ResImg.L_IMPORT_LOADING_PREVIEW);
		VBox images = new VBox(load_label);
		startImageLoading(images, ((Person) row.getItem()).m_CPatient);
		selectPatient(((Person) row.getItem()).m_CPatient, null, false,
				() -> FilesPanelFx.twoDeeAction(m_App, labels[3], true));
	}

	/**
	 * Needs permission 50 on the user passed to setUser, and the assign dialog runs on the Swing
	 * thread. Otherwise an error alert is shown.
	 */
	private void onAssignPatientClicked(TableRow row, ActionEvent e)
	{
		if ( m_CUser != null && m_CUser.hasPermission(50) )
		{
			CPatient cpatient = ((Person) row.getItem()).m_CPatient;
			SwingUtilities.invokeLater(() -> PatientSelectionPanel.onAssignPatient(m_App.getMainFrame(),
					m_App.getResourceProxy(), cpatient, m_App.getCurrentUser(), m_App.getUserList(true)));
			return;
		}
		Alert alert = new Alert(Alert.AlertType.ERROR, ResApp.MSG_CANT_PERFORM_ACTION_DUE_TO_GROUP_RESTRICTION);
		alert.showAndWait();
	}

	/**
	 * Go to patient: starts the image load and selects the patient with a module change, like a
	 * double click.
	 */
	private void onOpenPatientClicked(TableRow row, ActionEvent e)
	{
		Label load_label = new Label(ResImg.L_IMPORT_LOADING_PREVIEW);
		VBox images = new VBox(load_label);
		startImageLoading(images, ((Person) row.getItem()).m_CPatient);
		selectPatient(((Person) row.getItem()).m_CPatient, null, true, null);
	}

	/**
	 * Needs permission 58. The popup is hidden first; then, on the Swing thread, the patient is
	 * closed if it is the active one, inactivated, and the list is refreshed.
	 */
	private void onInactivatePatientClicked(TableRow row, ActionEvent e)
	{
		if ( m_CUser != null && m_CUser.hasPermission(58) )
		{
			if ( preview_popup != null && preview_popup.isShowing() )
			{
				preview_popup.hide();
			}
			SwingUtilities.invokeLater(() -> {
				if ( m_App.getCurrentPatient() != null
						&& m_App.getCurrentPatient() == ((Person) row.getItem()).m_CPatient )
				{
					m_App.closePatient();
				}
				PatientSelectionPanel.onInactivate(m_App, ((Person) row.getItem()).m_CPatient, false);
				refreshPatientList();
			});
			return;
		}
		Alert alert = new Alert(Alert.AlertType.ERROR, ResApp.MSG_CANT_PERFORM_ACTION_DUE_TO_GROUP_RESTRICTION);
		alert.showAndWait();
	}

	/**
	 * The search icon, the Find button and Enter in the field all send the current field text to
	 * search.
	 */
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

	/**
	 * Refresh is still subject to the auto-find and already-running checks in refreshPatientList.
	 */
	private void onRefreshAction(ActionEvent ae)
	{
		refreshPatientList();
	}

	/**
	 * A new add-patient popup is created only when none is showing, so repeated clicks do not
	 * stack popups. It opens 300 px right of and 100 px below the module's top-left corner on
	 * screen.
	 */
	private void onAddPatientClicked(VBox module_content, ActionEvent ae)
	{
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

	/**
	 * Clearing sets an empty list, which also starts a photo thread with nothing to load.
	 */
	private void onClearImageSearch(TableView imagePatientTableView, ActionEvent ae)
	{
		ArrayList<CPatient> persus = new ArrayList<CPatient>();
		setPatientTableData(imagePatientTableView, persus );
		
	}

	/**
	 * Needs permission 151. A new Swing find panel is created on the Swing thread for each search
	 * and given the dates (only if set), the chosen type index and the comments; its
	 * onFindPatients result fills the results table on the JavaFX thread.
	 */
	private void onImageSearchClicked(DatePicker fromd, DatePicker tod, ToggleGroup tg, TextField comments, TableView imagePatientTableView, ActionEvent ae)
	{
		if ( this.m_CUser != null && this.m_CUser.hasPermission(151) )
		{
			SwingUtilities.invokeLater(() -> {
				IFiles fileService = m_App.getServiceProvider(IFiles.class);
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
				
				if(m_FindByImagePanel.m_PatientList != null)
				{
					for(CPatient pat : m_FindByImagePanel.m_PatientList)
					{
						persus.add(pat);
						dates.add(pat.getAttribInt(CPerson.AT_LAST_IMAGE_DATE, 0));
						// The access reason is reset to 0 so that a later selectPatient derives it
						// again.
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
	 * Positions the cards in the Pane, animated over 150 ms. A maximized card takes the area above
	 * the bottom row, and the others share the 64 px bottom row from left to right. Widths or
	 * heights of 0 or less, or of 9999 or more, leave the layout as it is.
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
		// Example: width 1000, height 600, four cards, labapp false. The active area is 1000 x
		// (600 - 64 - 16 - 8) = 512 at the origin, and the three bottom slots are (1000 - 2 x 16)
		// / 3 = 322.67 wide at x 0, 338.67 and 677.33, y 528, height 64.
		double[][] lowerpos = new double[cards.size() - 1][4];
		double wl = (w - (lowerpos.length - 1) * spring) / lowerpos.length;
		for ( int i = 0; i < lowerpos.length; i++ )
		{
			lowerpos[i][0] = i * (wl + spring);
			lowerpos[i][1] = h - 64 - 8;
			lowerpos[i][2] = wl;
			lowerpos[i][3] = 64;
		}
		
		int lowerc = 0;
		for ( Iterator it = cards.iterator(); it.hasNext(); )
		{
			FxTools.ShadowCard card = (FxTools.ShadowCard) it.next();
			// Each card must carry a Boolean under the Maximized key, since a missing value cannot
			// be unboxed. Every maximized card gets the full active area; the other cards take
			// bottom slots in list order, and cards beyond the slot count are not moved.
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

	/**
	 * The reply runs on the Swing thread against the cloud panel.
	 */
	private void onReplyToCaseClicked(ActionEvent ae)
	{
		RxLogWriter.LOG.debug("replyToSelectedCase clicked");
		SwingUtilities.invokeLater(() -> {
			m_CloudManagement.replyToSelectedCase();
		});
	}

	/**
	 * Matches case-insensitively by substring against the full first and last names of the
	 * CPatient and against the shown ID. "lo" therefore matches last name "Lo" even when the
	 * column shows only "L.", and an empty or null filter shows every row.
	 */
	private static void onFilterTextChanged(FilteredList<Person> filteredData, ObservableValue observable, String oldValue, String newValue)
	{
		// match the filter text against first name, last name and person id
		filteredData.setPredicate(person -> {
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
	/******************************************************************************************************************/
	/* Internal Types */
	/******************************************************************************************************************/
	// Query Result
	public static class QREntry {

		/**
		 * The query result this row came from, which Retrieve and Study pass to the Swing panel.
		 */
		public CQREntry m_QREntry;

		private final SimpleStringProperty personId;
		private final SimpleStringProperty lastName;
		private final SimpleStringProperty firstName;
		private final ObjectProperty<LocalDate> dateOfBirth;
		private final SimpleStringProperty numberOfStudies;
		private final SimpleStringProperty status;


		/**
		 * The property fields match the PropertyValueFactory names used by the QR table, such as
		 * personId and dateOfBirth. Rows are built only inside PatientPanelFx.
		 */
		private QREntry(String id, String lName, String fName, LocalDate dob, String numberOfStudies, String status) {
			personId = new SimpleStringProperty(id);
			lastName = new SimpleStringProperty(lName);
			firstName = new SimpleStringProperty(fName);
			dateOfBirth = new SimpleObjectProperty<LocalDate>(this, "dateOfBirth", dob);
			this.numberOfStudies = new SimpleStringProperty(numberOfStudies);
			this.status = new SimpleStringProperty(status);
		}

		public String getFirstName() {
			return firstName.get();
		}

		public void setFirstName(String fName) {
			firstName.set(fName);
		}

		public String getLastName() {
			return lastName.get();
		}

		public void setLastName(String lName) {
			lastName.set(lName);
		}
		
		public String getPersonId() {
			return personId.get();
		}

		public void setPersonId(String fName) {
			personId.set(fName);
		}
		
		public String getNumberOfStudies() {
			return numberOfStudies.get();
		}

		public void setNumberOfStudies(String nrOfStudies) {
			numberOfStudies.set(nrOfStudies);
		}
		
		public String getStatus() {
			return status.get();
		}

		public void setStatus(String fName) {
			status.set(fName);
		}

		public LocalDate getDateOfBirth() {
			return dateOfBirth.get();
		}

		public void setDateOfBirth(LocalDate dob) {
			dateOfBirth.set(dob);
		}
	}

	public static class Worklist {
		/**
		 * Row model of the worklist table. m_WorklistEntry is used for selection and deletion, and
		 * its isLocal flag, not the text of the local column, decides local or remote handling.
		 */
		public CWorklistEntry m_WorklistEntry;
		private final SimpleStringProperty lastName;
		private final SimpleStringProperty firstName;
		private final SimpleStringProperty personId;
		private final SimpleIntegerProperty age;
		private final SimpleStringProperty gender;
		private final SimpleStringProperty modality;
		private final SimpleStringProperty provider;
		private final SimpleStringProperty description;
		private final SimpleStringProperty aenumber;
		private final SimpleStringProperty local;
		
		private final ObjectProperty<LocalDate> dob;
		
		private Worklist(String lName, String fName, String id, Integer age, String gender, String modality, String provider, String description, String aenumber, LocalDate dob, String local) {
			this.firstName = new SimpleStringProperty(fName);
			this.lastName = new SimpleStringProperty(lName);
			this.personId = new SimpleStringProperty(id);
			// age may be null, in which case getAge returns null.
			this.age = (age == null?null:new SimpleIntegerProperty(age));
			this.gender = new SimpleStringProperty(gender);
			this.modality = new SimpleStringProperty(modality);
			this.provider = new SimpleStringProperty(provider);
			this.description = new SimpleStringProperty(description);
			this.aenumber = new SimpleStringProperty(aenumber);
			this.dob = new SimpleObjectProperty<LocalDate>(this, "dob", dob);
			this.local = new SimpleStringProperty(local);
		}
		
		public String getFirstName() {
			return firstName.get();
		}

		public void setFirstName(String fName) {
			firstName.set(fName);
		}

		public String getLastName() {
			return lastName.get();
		}

		public void setLastName(String lName) {
			lastName.set(lName);
		}
		
		public String getPersonId() {
			return personId.get();
		}

		public void setPersonId(String fName) {
			personId.set(fName);
		}
		
		public Integer getAge() {
			return (age==null?null:age.get());
		}

		public void setAge(Integer agePar) {
			age.set(agePar);
		}
		
		public String getGender() {
			return gender.get();
		}

		public void setGender(String fName) {
			gender.set(fName);
		}

		public String getModality() {
			return modality.get();
		}

		public void setModality(String fName) {
			modality.set(fName);
		}
		
		public String getProvider() {
			return provider.get();
		}

		public void setProvider(String fName) {
			provider.set(fName);
		}
		
		public String getDescription() {
			return description.get();
		}

		public void setDescription(String fName) {
			description.set(fName);
		}
		
		public String getAENumber() {
			return aenumber.get();
		}

		public void setAENumber(String fName) {
			aenumber.set(fName);
		}
		
		public LocalDate getDob() {
			return dob.get();
		}

		public void setDob(LocalDate fName) {
			dob.set(fName);
		}
		
		public String getLocal() {
			return local.get();
		}

		public void setLocal(String fName) {
			local.set(fName);
		}
	}

	/**
	 * Row model of the patient tables. image is a live Canvas node, which the photo thread can
	 * paint on after the row is shown.
	 */
	public static class Person {
		private Canvas image; 
		private final SimpleStringProperty lastName;
		private final SimpleStringProperty firstName;
		private final SimpleStringProperty personId;
		private final SimpleIntegerProperty age;
		private final SimpleStringProperty gender;
		private final SimpleStringProperty comments;
		private final ObjectProperty<LocalDateTime> date;
		
		/**
		 * age is unboxed into its property, so a null value would throw; setPatientTableData
		 * passes an int.
		 */
		private Person(String fName, String lName, String id, Integer age, String gender, String comments, LocalDateTime date) {
			this.firstName = new SimpleStringProperty(fName);
			this.lastName = new SimpleStringProperty(lName);
			this.personId = new SimpleStringProperty(id);
			this.age = new SimpleIntegerProperty(age);
			this.gender = new SimpleStringProperty(gender);
			this.comments = new SimpleStringProperty(comments);
			this.date = new SimpleObjectProperty<LocalDateTime>(this, "date", date);
		}
		
		public void setImage(Canvas value) {
			image = value;
		}
		
		public Canvas getImage() {
			return image;
		}
		
		public String getFirstName() {
			return firstName.get();
		}

		public void setFirstName(String fName) {
			firstName.set(fName);
		}

		public String getLastName() {
			return lastName.get();
		}

		public void setLastName(String lName) {
			lastName.set(lName);
		}
		
		/**
		 * Returns a new pair on each call: the shown ID and the internal person ID as text.
		 * m_CPatient must be set before the table reads this column, as setPatientTableData does
		 * right after construction.
		 */
		public String[] getPersonId() {
			return new String[] {personId.get(), "" + m_CPatient.getPersonID()};
		}

		public void setPersonId(String fName) {
			personId.set(fName);
		}
		
		public Integer getAge() {
			return age.get();
		}

		public void setAged(Integer fName) {
			age.set(fName);
		}
		
		public String getGender() {
			return gender.get();
		}

		public void setGender(String fName) {
			gender.set(fName);
		}
		
		public String getComments() {
			return comments.get();
		}

		public void setComments(String fName) {
			comments.set(fName);
		}
		
		public LocalDateTime getDate() {
			return date.get();
		}

		public void setDate(LocalDateTime fName) {
			date.set(fName);
		}
		
		/**
		 * Set by setPatientTableData. Row clicks, the context menu and the filter read the patient
		 * from here, and m_DisplayName titles the preview popup.
		 */
		public CPatient m_CPatient;
		public String m_DisplayName;
	}
}
