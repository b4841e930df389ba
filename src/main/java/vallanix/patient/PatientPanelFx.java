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
import solmetra.types.CUser;
import solmetra.typesg.UserEvent;

public class PatientPanelFx
	implements
		IPatientPanelFx
{
	Button m_cloudReplyButton = null;
	Popup preview_popup;
	ProgressBar preview_progress;
	double thumb_progress = 0.0;
	Button m_AddPatient;
	Node m_AddPatientSG;
	TextField filterField;
	boolean m_AutoFind = true;
	boolean m_RefreshRunning = false;
	IRxApplication m_App;
	PatientModule m_Module;
	ArrayList<CPatient> m_PatientList;
	private CUser m_CUser;
	TableView<QREntry> m_QRTableView;
	static int pidUsage;
	Random rand = new Random();
	Color[] colors = new Color[] { Color.web("#0074e8"), Color.web("#ff55a9"), Color.web("#d9017a"),
			Color.web("#23408f") };
	int[] m_CPoss = null;
	VBox module_content;
	CloudManagementTabPanel m_CloudManagement;
	Popup m_AddPatientPopup;
	private volatile boolean m_FindRunning = false;
	private volatile boolean m_PatientSelection = false;
	CDicomAe m_CDicomAe;
	CDicomAe m_QRCDicomAe;
	DicomQRPanel m_DicomQRPanel;
	TextArea m_DicomQRLogArea;
	TextField m_QRIDTF;
	TextField m_QRLastNameTF;
	Button m_QRQueryButton;
	Button m_QRRetrieveButton;
	Button m_QRStudyButton;
	volatile Hashtable<ImageInfo, VBox> m_ImageBoxes;
	Hashtable<Integer, CDecodedImage> m_CDImages;
	ArrayList<CStudy> cstudies = null;
	volatile boolean m_ImagesLoading = false;
	volatile Thread image_loader;
	public static FxProgressMonitor m_ProgressMonitor;

	public static final double thumb_width = 140;
	public static final double thumb_height = 140;
	private boolean m_cancelImageLoadingRequested = false;
	volatile Integer current_count;
	volatile Integer added_count;

	public void setPatient(CPatient cpatient)
	{
		setQRPatient(cpatient);
	}

	public void setUser(CUser cuser)
	{
		m_CUser = cuser;
		if(cuser != null)
		{
			// The add-patient control is shown only when the user holds permission 57.
			m_AddPatientSG.setVisible(cuser.hasPermission(57));
			refreshPatientList();
		}
	}

	/**
	 * Update patients from database
	 */
	public void refreshPatientList()
	{
		// With auto-find off, the list is not reloaded here.
		if(!m_AutoFind)
			return;
		if(m_RefreshRunning)
		{
			RxLogWriter.LOG.debug("PatientPanel:refreshPatientList:previous refresh already running, do nothing...");
			return;
		}
		RxLogWriter.LOG.debug("PatientPanel:refreshPatientList:called..." + m_App.getCurrentUser());

		Thread loader = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// Collect the latest access date and time of each patient from the user's events
					long t1 = System.nanoTime();
					UserEvent ue = new UserEvent();
					ue.setUserID(m_App.getCurrentUser().getUser().getUserID());
					ue.setEventType(4);
					LinkedList<UserEvent> eventList = m_App.getResourceProxy().getUserEvents(ue);
					RxLogWriter.LOG.debug("Get user events:" + (float) ((System.nanoTime() - t1) / 1e6));
					t1 = System.nanoTime();
					// Newest first: by event date, then by time when dates match. The result is
					// descending, so later code can put a patient's first-seen event in as the
					// latest.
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

					// Keeps one entry per patient ID holding the latest date and time. A later
					// event replaces the stored one only if its date is later, or its date matches
					// and its time is later.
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

					try
					{
						cpatientList = m_App.getResourceProxy().getCPatients(0);
					}
					catch(Exception e)
					{}
					RxLogWriter.LOG.debug("Get patients:" +	(float) ((System.nanoTime() - t1) / 1e6));

					t1 = System.nanoTime();

					m_PatientList = cpatientList;

					ResTools.setProvidersToPatients(m_PatientList, m_App.getUserList(false));

					// Without permission 54, ResTools.removeNotOwned narrows the list for the
					// current user.
					if(!m_App.getCurrentUser().hasPermission(54))
						ResTools.removeNotOwned(m_App.getCurrentUser(), cpatientList);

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
							// -666 marks patients with no access event. In the descending sort
							// below they come after every real access date.
							patient.setAccessDate(-666);
							patient.setAccessTime(-666);
						}
					}

					// First time on sorted by
					// access date
					if(oldsize == 0)
					{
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

					// Table updates must run on the FX thread. runAndWait blocks the loader until
					// they are done, so the running flag is cleared only after the table holds the
					// new data.
					FxTools.runAndWait(() ->
					{
						setPatientTableData(m_PatientTableView, patsis);

						// Makes the date column the only sort key, descending, so the most
						// recently accessed patients show first.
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
		// Set before the thread starts, so a call made while this loader runs returns early. The
		// finally block clears it on every exit path.
		m_RefreshRunning = true;
		loader.start();
	}

	TableColumn m_PatientDateCol;
	TableView<Person> m_PatientTableView;
	TableView<Worklist> m_WorklistTableView;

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
			int[] dates = RxTimeTools.dateArrFromInt(pat.getAccessDate());
			LocalDate date;
			try
			{
				// LocalDate counts months from 1, so the month from dateArrFromInt is shifted by
				// one. An invalid date, such as the -666 marker, falls back to today.
				date = LocalDate.of(dates[0], dates[1] + 1, dates[2]);
			}
			catch(Exception e)
			{
				date = LocalDate.now();
			}

			int[] times = RxTimeTools.timeArrFromInt(pat.getAccessTime());
			LocalDateTime dt;
			try
			{
				// An invalid time falls back to midnight of the date above.
				dt = date.atTime(times[0], times[1], times[2]);
			}
			catch(Exception e)
			{
				dt = date.atStartOfDay();
			}

			// Stays 0 if the age string cannot be decoded.
			int age = 0;
			try
			{
				age = Integer.decode(pat.getAge());
			}
			catch(Exception e)
			{}
			String dispID;
			// 0 shows the external ID, 1 the other ID, and any other value the numeric person ID.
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

			String comments = pat.getAttribString(31);
			if(comments == null)
				comments = "";
			String firstName = pat.getFirstName();
			String lastName = pat.getLastName();
			// Setting 59: 2 cuts both names to their first letter and a dot, 1 cuts only the last
			// name.
			if(RxSettings.getGN(59, 0) == 2)
			{
				if(firstName.length() > 0)
					firstName = firstName.charAt(0) + ".";
				if(lastName.length() > 0)
					lastName = lastName.charAt(0) + ".";
			}
			else if(RxSettings.getGN(59, 0) == 1)
			{
				if(lastName.length() > 0)
					lastName = lastName.charAt(0) + ".";
			}
			Person p = new Person(firstName, lastName, dispID, age, pat.getGender(), comments, dt);

			// Built from the unshortened names. It is "-" when both names are empty.
			String initials = "-";
			if(pat.getFirstName().length() > 0 && pat.getLastName().length() > 0)
				initials = "" + pat.getFirstName().charAt(0) + pat.getLastName().charAt(0);
			else if(pat.getFirstName().length() > 0)
				initials = "" + pat.getFirstName().charAt(0);
			else if(pat.getLastName().length() > 0)
				initials = "" + pat.getLastName().charAt(0);

			// Measured in the same size-18 font used for drawing, so the text centres at (48 - tw)
			// / 2.
			Text dummy = new Text(initials);
			Font f = dummy.getFont();
			dummy.setFont(Font.font(18));
			double tw = dummy.getLayoutBounds().getWidth();

			Canvas canvas = new Canvas(defw, defh);
			// Keyed by person ID so the photo loader can find each avatar. A later patient with
			// the same ID replaces the earlier canvas.
			canvases.put(pat.getPersonID(), canvas);
			GraphicsContext gc = canvas.getGraphicsContext2D();

			// Three blurred 96-pixel ovals, offset so only parts fall on the 48x48 canvas. dx
			// ranges over -5..5 and dy over -10..0, so each avatar differs.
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
			gc.setEffect(null);
			gc.setFill(Color.WHITE);
			gc.setLineWidth(1);
			Font f2 = gc.getFont();
			gc.setFont(Font.font(18));
			gc.fillText(initials, (defw - tw) / 2., 30);
			// Clips the avatar to a circle of radius 24 centred on the canvas.
			Circle value = new Circle(defw / 2, defh / 2, defw / 2);
			canvas.setClip(value);
			p.setImage(canvas);
			p.m_CPatient = pat;
			p.m_DisplayName = pat.getDisplayName(true);
			persons.add(p);
		}

		FilteredList<Person> filteredData = new FilteredList<>(persons, p -> true);

		filterField.textProperty().addListener((observable, oldValue, newValue) ->
				_lambda$setPatientTableData$2(filteredData, observable, oldValue, newValue));

		SortedList<Person> sortedData = new SortedList<>(filteredData);
		// Binding to the table's comparator lets header clicks sort the filtered view.
		sortedData.comparatorProperty().bind(patientTableView.comparatorProperty());
		patientTableView.setItems(sortedData);

		// Load the patients' profile photos in the background and draw them over the generated avatars
		final ArrayList<CPatient> patientListCopy = new ArrayList<CPatient>(patsis);
		Runnable load = () ->
		{
			for(CPatient pat1 : patientListCopy)
			{
				ImageInfo ii = new ImageInfo();
				ii.setPatientID(pat1.getPersonID());
				ii.setImageType(4);
				ii.setImageSubType(10);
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
						CImage cimage = m_App.getImagingProxy().getCImage(infos.getFirst(), false, true);
						CDecodedImage cdimage = new CDecodedImage(cimage);
						cdimage.decode();
						if(cdimage.getDisplayImage(true) == null)
						{
							// Retried with the other flag pair when the first fetch gives no
							// display image.
							cimage = m_App.getImagingProxy().getCImage(infos.getFirst(), true, false);
							cdimage = new CDecodedImage(cimage);
							cdimage.decode();
						}
						if(cdimage.getDisplayImage(true) != null)
						{
							pat1.setPatientImage(cdimage.getDisplayImage(true));
							// Scaled to 52x52 and drawn at -2,-2, so it overhangs each side by 2
							// pixels and fully covers the avatar inside the circular clip.
							BufferedImage scaled = ImageTools.getCircularScaledImage(cdimage.getDisplayImage(true),
									defw + 4, defh + 4);
							Canvas c = canvases.get(pat1.getPersonID());
							GraphicsContext gc1 = c.getGraphicsContext2D();
							gc1.drawImage(SwingFXUtils.toFXImage(scaled, null), -2, -2);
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
		if(m_CPoss == null)
		{
			m_CPoss = new int[2];
			Arrays.fill(m_CPoss, -1);
		}
		int size = colors.length;
		int cand;
		boolean found;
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
		// Shifts the history so index 0 always holds the newest pick.
		for(int j = m_CPoss.length - 1; j > 0; j--)
		{
			m_CPoss[j] = m_CPoss[j - 1];
		}
		m_CPoss[0] = cand;
		return colors[cand];
	}

}
