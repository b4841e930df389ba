package sytavio.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import belsatec.imodule.IRxApplication;
import belsatec.ui.ImgOverviewPanel2;

import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IDRImagingServices;
import sellemex.iclient.IImagingServices;

import solmetra.types.CPatient;
import solmetra.types.CUser;

import vallanix.tools.LoginDialog;

import evronia.iserver.IDentalRecordProxy;
import evronia.typesg.PlanAttr;
import evronia.typesg.TreatmentPlan;

import sytavio.enums.ToothSiteType;
import sytavio.materials.MaterialsMgr;
import sytavio.medicalhistory.MedHistManager;
import sytavio.menueditor.FeeGuide;
import sytavio.menueditor.RootDesc;
import sytavio.menus.DentalRecordServices;
import sytavio.model.Mouth;
import sytavio.module.DRModule;
import sytavio.notes.DentalNotesMgr;
import sytavio.radiology.RadiologyController;
import sytavio.txplan.TreatmentPlanPanel;
import sytavio.view.View;

/**
 * The dental record of one patient at a time: loads the clinical content (the tabs, buttons and
 * menus charted from), reads the patient's notes through the dental record proxy and replays
 * them onto the mouth model, the case history and the treatment plan, and lays out the content
 * tabs, the opened menu, the dental chart, the status tabs and the case history. In stand-alone
 * mode (the clinical content editor's Test tab) nothing is read from or written to a server.
 */
public class DentalRecord
{
	/** Name of the clinical content resource read when no content is given. */
	private static final String CONTENT_RESOURCE = "/romexis-clinical-content.xml";

	/** Name of the fee guide resource the content's fee rules refer to. */
	private static final String FEE_GUIDE_RESOURCE = "/feeguide.txt";

	/** Width of the menu column. */
	public static int m_MW = 330;

	/** Whether the perio entry shows the large buttons. */
	public static boolean m_ShowLargePerio = false;

	/** Perio measurement types offered. */
	public static boolean m_2PointEnabled = true;
	public static boolean m_4PointEnabled = true;
	public static boolean m_6PointEnabled = true;

	/** Whether printing or exporting an image writes a case history note. */
	public static boolean m_CreatePrintoutNote = true;
	public static boolean m_CreateExportNote = true;

	/** Whether closing the record warns about the user's unapproved notes. */
	public static boolean m_UnapprovedNotesWarningEnabled = true;

	/** FDI numbers of the permanent teeth, by site. */
	public static final Hashtable<ToothSiteType, String> m_ToothToFDI = new Hashtable<ToothSiteType, String>();

	/** FDI numbers of the primary teeth, by the site of the permanent tooth that follows them. */
	public static final Hashtable<ToothSiteType, String> m_ToothToFDIPrimary = new Hashtable<ToothSiteType, String>();

	static
	{
		for (int i = 0; i < ToothSiteType.size; i++)
		{
			ToothSiteType site = ToothSiteType.fromInt(i);
			int fdi = site.toFDIInt();
			m_ToothToFDI.put(site, Integer.toString(fdi));
			// Only positions 1 to 5 of a quadrant have a primary tooth. Adding 40 moves quadrants
			// 1 to 4 to 5 to 8, so 11 gives 51 and 45 gives 85.
			if (fdi % 10 <= 5)
				m_ToothToFDIPrimary.put(site, Integer.toString(fdi + 40));
		}
	}

	/** The module hosting the record; null in stand-alone mode. */
	public final DRModule m_Module;

	/** The status tabs above the chart (alerts, chief concerns). */
	public StatusTextPane m_StatusTextPane;

	private final boolean m_Standalone;
	private final RootDesc m_ClinicalContent;
	private final IRxApplication m_App;
	private final LinkedList<IPatientChangeListener> m_PatientChangeListeners = new LinkedList<IPatientChangeListener>();
	private final DentalNotesMgr m_DentalNotesMgr;
	private final Mouth m_Model;
	private final MedHistManager m_MedHistMgr;
	private DentalRecordServices m_DentalRecordServices;

	private CPatient m_CPatient;
	private CUser m_CUser;
	private int m_CurrentTreatmentPlanID;

	private Frame m_MainFrame;
	private JPanel m_MainPanel;
	private JPanel m_MenuButtonsPanel;
	private MenuPanel m_MenuPanel;
	private CaseHistoryPanel m_CaseHistoryPanel;
	private JTabbedPane m_BottomPanel;
	private TreatmentPlanPanel m_TreatmentPlanPanel;
	private LoginDialog m_ApproveDialog;
	private JSplitPane m_ImagingSplit;
	private JSplitPane m_RecordSplit;
	private ImgOverviewPanel2 m_Overview;
	private boolean m_VerticalExpanded;

	/** Plans kept here when there is no server (stand-alone mode). */
	private final LinkedList<TreatmentPlan> m_LocalPlans = new LinkedList<TreatmentPlan>();
	private final LinkedList<PlanAttr> m_LocalPlanAttrs = new LinkedList<PlanAttr>();
	private int m_NextLocalID = 1;

	/**
	 * @param standalone true: no server (the content editor's test)
	 * @param clinicalContent the content to chart from; null reads the shipped content
	 * @param module the hosting module, null in stand-alone mode
	 */
	public DentalRecord(boolean standalone, RootDesc clinicalContent, DRModule module)
	{
		m_Standalone = standalone;
		m_Module = module;
		m_App = module == null ? null : module.getApp();
		// This can still be null when the shipped content cannot be read. Layout then builds no
		// content tabs or buttons.
		m_ClinicalContent = clinicalContent != null ? clinicalContent : loadClinicalContent();

		m_Model = new Mouth();
		m_DentalNotesMgr = new DentalNotesMgr(standalone, this);
		if (m_App != null)
			m_DentalNotesMgr.connectViaProxy(m_App.getDentalRecordProxy(), m_App.getResourceProxy());
		// The mouth listens to the notes, so replayed notes change the chart model.
		m_DentalNotesMgr.addDentalNoteListener(m_Model);
		m_MedHistMgr = new MedHistManager(this);
		if (module != null)
		{
			// The module's services are bound to this record. Without them,
			// getDentalRecordServices makes its own on first use.
			m_DentalRecordServices = module.getDentalRecordServices();
			if (m_DentalRecordServices != null)
				m_DentalRecordServices.setDR(this);
		}
		if (m_App != null)
			m_CUser = m_App.getCurrentUser();
	}

	/**
	 * Reads the shipped clinical content (plain XML) from the class path, and with it the fee
	 * guide (as the content editor does), which the plans' cost estimates are taken from.
	 * @return the content, or null when it cannot be read
	 */
	static RootDesc loadClinicalContent()
	{
		// The fee guide is read before the content whose fee rules refer to it. A missing or
		// unreadable guide is only logged, and the content is still read.
		try (InputStream in = DentalRecord.class.getResourceAsStream(FEE_GUIDE_RESOURCE))
		{
			if (in != null)
				FeeGuide.readFeeGuide(in.readAllBytes());
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
		try (InputStream in = DentalRecord.class.getResourceAsStream(CONTENT_RESOURCE))
		{
			if (in == null)
			{
				RxLogWriter.LOG.error("DentalRecord: no clinical content " + CONTENT_RESOURCE);
				return null;
			}
			return RootDesc.readFromStream(in);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
			return null;
		}
	}

	// ------------------------------------------------------------------ layout

	/**
	 * Lays the record out: the content's tabs and buttons over the opened menu on the left, the
	 * status tabs and the chart over the case history (and the plan and ergonomics tabs) on the
	 * right.
	 */
	public void createUI(JFrame frame)
	{
		m_MainFrame = frame;
		m_StatusTextPane = new StatusTextPane();
		m_MenuButtonsPanel = new JPanel(new BorderLayout());
		m_MenuButtonsPanel.setOpaque(false);
		m_MenuPanel = new MenuPanel(this);
		m_CaseHistoryPanel = new CaseHistoryPanel(this);

		if (m_ClinicalContent != null)
		{
			try
			{
				// A failure here is logged and the layout goes on with the buttons panel as built
				// so far.
				m_ClinicalContent.createUserInterface(this, m_ClinicalContent, m_MenuButtonsPanel, false);
			}
			catch (Exception e)
			{
				RxLogWriter.LOG.catching(e);
			}
		}

		ConfigurableRootPane menuPane = new ConfigurableRootPane();
		menuPane.setComponent(m_MenuPanel);
		ConfigurableRootPane casePane = new ConfigurableRootPane();
		casePane.setComponent(m_CaseHistoryPanel.getPanel());

		JSplitPane left = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_MenuButtonsPanel, menuPane);
		// The buttons get 45% of any extra height and the opened menu gets the rest.
		left.setResizeWeight(0.45);
		left.setPreferredSize(new Dimension(m_MW, 700));
		left.setMinimumSize(new Dimension(m_MW, 300));

		JPanel chart;
		try
		{
			// If the chart cannot be built, an empty panel takes its place so the rest of the
			// record is still laid out.
			chart = new ToothGraphicsPanel(this, new View(m_Model), m_Model);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
			chart = new JPanel();
		}
		chart.setPreferredSize(new Dimension(606, 293));
		JPanel top = new JPanel(new BorderLayout());
		top.add(chart, BorderLayout.CENTER);
		// The status tabs are shown only when the pane has any. Their height matches the chart's
		// 293.
		if (m_StatusTextPane.getTabCount() > 0)
		{
			m_StatusTextPane.setPreferredSize(new Dimension(240, 293));
			top.add(m_StatusTextPane, BorderLayout.EAST);
		}

		m_BottomPanel = new JTabbedPane();
		m_BottomPanel.addTab("Case History", casePane);
		if (!m_Standalone)
		{
			try
			{
				m_TreatmentPlanPanel = new TreatmentPlanPanel(this);
				// The plan panel is both a patient listener and a note listener, so it takes part
				// in canClose and follows new notes.
				addPatientChangeListener(m_TreatmentPlanPanel);
				m_DentalNotesMgr.addDentalNoteListener(m_TreatmentPlanPanel);
				m_BottomPanel.addTab("Treatment Plan", m_TreatmentPlanPanel);
			}
			catch (Exception e)
			{
				RxLogWriter.LOG.catching(e);
			}
			// the ergonomics timeline reads the clinic's dental unit events
			if (m_App != null && m_App.getClinicProxy() != null)
			{
				try
				{
					ErgoPanel ergo = new ErgoPanel(this, m_App);
					addPatientChangeListener(ergo);
					m_BottomPanel.addTab("Ergo", ergo);
				}
				catch (Exception e)
				{
					RxLogWriter.LOG.catching(e);
				}
			}
		}
		else
			TreatmentPlanPanel.hidePlanTabs(this);

		m_RecordSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, m_BottomPanel);
		m_RecordSplit.setResizeWeight(0.55);
		// The imaging side stays null until addImagingComponent. A weight of 1.0 gives all extra
		// width to the record.
		m_ImagingSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_RecordSplit, null);
		m_ImagingSplit.setResizeWeight(1.0);

		m_MainPanel = new JPanel(new BorderLayout());
		m_MainPanel.add(left, BorderLayout.WEST);
		m_MainPanel.add(m_ImagingSplit, BorderLayout.CENTER);

		RadiologyController ctrl = RadiologyController.getInstance();
		// The controller is made only when none exists, so the panels passed in are those of the
		// first record laid out. Later records only register their panes.
		if (ctrl == null)
		{
			RadiologyController.createController(this, m_MenuPanel, m_CaseHistoryPanel);
			ctrl = RadiologyController.getInstance();
		}
		if (ctrl != null)
		{
			ctrl.registerRootPane(RadiologyController.ROOT_PANE_DR_MENU, menuPane);
			ctrl.registerRootPane(RadiologyController.ROOT_PANE_DR_CASE_HISTORY, casePane);
			// the images selected in the hosting module's overview are those findings are charted on
			final RadiologyController radiology = ctrl;
			if (getDRImaginServices() != null)
				getDRImaginServices().addImageSelectionListener(images -> radiology.setSelectedImages("record", images));
		}
	}

	/**
	 * Shows the imaging module's image panel and overview beside the record (collapsed until an
	 * image is opened).
	 */
	public void addImagingComponent(JPanel imgPanel, ImgOverviewPanel2 overview)
	{
		m_Overview = overview;
		JPanel imaging = new JPanel(new BorderLayout());
		if (overview != null)
			imaging.add(overview, BorderLayout.NORTH);
		if (imgPanel != null)
			imaging.add(imgPanel, BorderLayout.CENTER);
		// the split is not laid out yet, so the collapse below cannot place its divider: the
		// imaging side is laid out collapsed by its sizes
		imaging.setMinimumSize(new Dimension(0, 0));
		imaging.setPreferredSize(new Dimension(0, 0));
		m_ImagingSplit.setRightComponent(imaging);
		collapseHorizontal();
	}

	/** The image overview of the hosting module, null when there is none. */
	ImgOverviewPanel2 getOverview()
	{
		return m_Overview;
	}

	/** Gives the imaging side most of the width. */
	public void expandHorizontal()
	{
		if (m_ImagingSplit != null && m_ImagingSplit.getRightComponent() != null)
			m_ImagingSplit.setDividerLocation(0.3);
	}

	/** Gives the record all of the width. */
	public void collapseHorizontal()
	{
		if (m_ImagingSplit != null)
			m_ImagingSplit.setDividerLocation(1.0);
	}

	/** Hides the lower part (case history...), so the chart and images get the height. */
	public void expandVertical()
	{
		// The flag is set even before layout, so toggling still alternates.
		m_VerticalExpanded = true;
		if (m_RecordSplit != null)
			m_RecordSplit.setDividerLocation(1.0);
	}

	/**
	 * Gives the lower part back its share: 0.55, the same as the split's resize weight.
	 */
	public void collapseVertical()
	{
		m_VerticalExpanded = false;
		if (m_RecordSplit != null)
			m_RecordSplit.setDividerLocation(0.55);
	}

	public void toggleExpandCollapseVertical()
	{
		if (m_VerticalExpanded)
			collapseVertical();
		else
			expandVertical();
	}

	public boolean isVerticalExpanded()
	{
		return m_VerticalExpanded;
	}

	// ------------------------------------------------------------------ patient and user

	public void addPatientChangeListener(IPatientChangeListener l)
	{
		// Null and duplicate listeners are ignored. Listeners are told in the order they were
		// added.
		if (l != null && !m_PatientChangeListeners.contains(l))
			m_PatientChangeListeners.add(l);
	}

	/**
	 * Opens the record of another patient (null: none): every listener is told (the notes are
	 * read and replayed onto the chart and the case history).
	 */
	public void setPatient(CPatient patient)
	{
		// The patient is stored before the listeners are told, so they read the new one through
		// getCPatient. The current plan is reset.
		m_CPatient = patient;
		m_CurrentTreatmentPlanID = 0;
		// the notes replayed name their materials from the catalogue
		if (patient != null && m_App != null && m_App.getDentalRecordProxy() != null)
			MaterialsMgr.loadMaterials(m_App.getDentalRecordProxy());
		if (m_MenuPanel != null)
			m_MenuPanel.deactivateAllMenus();
		if (m_Model != null)
			m_Model.clearSelection();
		// A copy is iterated, so a listener may add listeners while being told. A failing listener
		// is logged and the rest are still told.
		for (IPatientChangeListener l : new LinkedList<IPatientChangeListener>(m_PatientChangeListeners))
		{
			try
			{
				l.setPatient(patient);
			}
			catch (Exception e)
			{
				RxLogWriter.LOG.catching(e);
			}
		}
		if (patient == null)
			m_DentalNotesMgr.replayNotes(null);
		// the alert tab shows the alerts of this patient's medical history
		if (m_StatusTextPane != null && m_StatusTextPane.m_AlertTab != null)
			m_MedHistMgr.replayAlerts(m_StatusTextPane.m_AlertTab);
		if (m_Model != null)
			m_Model.invalidate();
		if (m_MainPanel != null)
			SwingUtilities.invokeLater(m_MainPanel::repaint);
	}

	/**
	 * @return whether every part of the record lets it close (the notes manager asks about the
	 *         user's unapproved notes, the plan waits for a running save)
	 */
	public boolean canClose()
	{
		// The first listener that refuses ends the check, and later ones are not asked.
		for (IPatientChangeListener l : new LinkedList<IPatientChangeListener>(m_PatientChangeListeners))
			if (!l.canClose())
				return false;
		return true;
	}

	public void setUser(CUser user)
	{
		m_CUser = user;
	}

	public CPatient getCPatient()
	{
		return m_CPatient;
	}

	public CUser getCUser()
	{
		// The application's current user is returned without being stored.
		if (m_CUser == null && m_App != null)
			return m_App.getCurrentUser();
		return m_CUser;
	}

	public boolean inStandAloneMode()
	{
		return m_Standalone;
	}

	// ------------------------------------------------------------------ parts

	public RootDesc getClinicalContent()
	{
		return m_ClinicalContent;
	}

	public Mouth getModel()
	{
		return m_Model;
	}

	public DentalNotesMgr getDentalNotesMgr()
	{
		return m_DentalNotesMgr;
	}

	public MedHistManager getMedicalHistoryMgr()
	{
		return m_MedHistMgr;
	}

	public MenuPanel getMenuPanel()
	{
		return m_MenuPanel;
	}

	public JPanel getMenuButtonsPanel()
	{
		return m_MenuButtonsPanel;
	}

	public JPanel getMainPanel()
	{
		return m_MainPanel;
	}

	public JTabbedPane getBottomPanel()
	{
		return m_BottomPanel;
	}

	public CaseHistoryPanel getCaseHistoryPanel()
	{
		return m_CaseHistoryPanel;
	}

	/** The panel showing the details of new notes (the case history). */
	public CaseHistoryPanel getStatusTextPanel()
	{
		// This is the same panel as getCaseHistoryPanel.
		return m_CaseHistoryPanel;
	}

	TreatmentPlanPanel getTreatmentPlanPanel()
	{
		return m_TreatmentPlanPanel;
	}

	public Frame getMainFrame()
	{
		if (m_MainFrame != null)
			return m_MainFrame;
		return m_App == null ? null : m_App.getMainFrame();
	}

	public IRxApplication getApp()
	{
		return m_App;
	}

	/** The dialog a user approves with (made on first use). */
	public LoginDialog getApproveDialog()
	{
		// Made once. The main frame at the first call stays its owner.
		if (m_ApproveDialog == null)
			m_ApproveDialog = new LoginDialog(getMainFrame(), m_App == null ? null : m_App.getResourceProxy(), true,
					true, "Approve", "Approval failed", true, false, true);
		return m_ApproveDialog;
	}

	public DentalRecordServices getDentalRecordServices()
	{
		// Made here only when the module supplied no services.
		if (m_DentalRecordServices == null)
			m_DentalRecordServices = new DentalRecordServices(this);
		return m_DentalRecordServices;
	}

	public IDentalRecordProxy getDentalRecordProxy()
	{
		return m_App == null ? null : m_App.getDentalRecordProxy();
	}

	public IImagingServices getImaginServices()
	{
		return m_App == null ? null : m_App.getServiceProvider(IImagingServices.class);
	}

	public IDRImagingServices getDRImaginServices()
	{
		return m_App == null ? null : m_App.getServiceProvider(IDRImagingServices.class);
	}

	public I3DImagingServices get3DImaginServices()
	{
		return m_App == null ? null : m_App.getServiceProvider(I3DImagingServices.class);
	}

	/** The server's clock (the local one without a server). */
	public RxDateTime getServerTime()
	{
		if (m_App != null && m_App.getBaseProxy() != null)
		{
			try
			{
				return m_App.getBaseProxy().getServerTime();
			}
			catch (Exception e)
			{
				// A failing server clock is only logged at debug level, and the local clock is
				// used.
				RxLogWriter.LOG.debug("DentalRecord:getServerTime:" + e);
			}
		}
		return new RxDateTime(RxTimeTools.getDateInt(), RxTimeTools.getTimeInt(), System.currentTimeMillis());
	}

	// ------------------------------------------------------------------ treatment plans

	public int getCurrentTreatmentPlanID()
	{
		return m_CurrentTreatmentPlanID;
	}

	public void setCurrentTreatmetPlanID(int id)
	{
		m_CurrentTreatmentPlanID = id;
	}

	private IDentalRecordProxy planProxy()
	{
		// Stand-alone mode uses no proxy even with an application, so plans and attributes live
		// only in this record's local lists.
		return m_Standalone ? null : getDentalRecordProxy();
	}

	/** The patient's plans (every version), oldest first. */
	public LinkedList<TreatmentPlan> getPlans()
	{
		LinkedList<TreatmentPlan> plans = new LinkedList<TreatmentPlan>();
		if (m_CPatient == null)
			return plans;
		int patientID = m_CPatient.getPerson().getPersonID();
		IDentalRecordProxy proxy = planProxy();
		try
		{
			LinkedList<TreatmentPlan> all = proxy == null ? m_LocalPlans : proxy.selectTreatmentPlans(patientID);
			if (all != null)
				for (TreatmentPlan p : all)
					if (p.getPatientID() == patientID && p.getStatus() != 0)
						plans.add(p);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
		// Oldest first holds as long as newer plans get higher IDs.
		plans.sort(Comparator.comparingInt(TreatmentPlan::getPlanID));
		return plans;
	}

	/**
	 * The versions of a plan: the plan it refers to (or itself when it refers to none) and every
	 * plan referring to that one, oldest first.
	 */
	public LinkedList<TreatmentPlan> getPlanHistory(TreatmentPlan plan)
	{
		LinkedList<TreatmentPlan> history = new LinkedList<TreatmentPlan>();
		if (plan == null)
			return history;
		// Only one level is followed. If plan 7 refers to 3, the history is 3 and every plan
		// referring to 3, but not a plan referring to 7.
		int root = plan.getPlanRef() == 0 ? plan.getPlanID() : plan.getPlanRef();
		for (TreatmentPlan p : getPlans())
			if (p.getPlanID() == root || p.getPlanRef() == root)
				history.add(p);
		return history;
	}

	/**
	 * Stores a new plan for the patient.
	 * @param ref the plan this one is a version of (0: none)
	 * @return the stored plan, null when storing failed
	 */
	public TreatmentPlan createTreatmentPlan(String title, int patientID, int ref)
	{
		TreatmentPlan plan = new TreatmentPlan();
		plan.setPlanTitle(title);
		plan.setPatientID(patientID);
		plan.setPlanRef(ref);
		// Status 1 marks a plan that stands. deleteTreatmentPlan sets 0.
		plan.setStatus(1);
		stamp(plan);
		IDentalRecordProxy proxy = planProxy();
		try
		{
			if (proxy == null)
			{
				// Local IDs start at 1 for each record object and are never reused within it.
				plan.setPlanID(m_NextLocalID++);
				m_LocalPlans.add(plan);
				return plan;
			}
			// The caller gets the plan the proxy returns, not the one built here.
			return proxy.insertTreatmentPlan(plan);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
			return null;
		}
	}

	private void stamp(TreatmentPlan plan)
	{
		RxDateTime now = getServerTime();
		plan.setUpdatedDate(now.m_Date);
		plan.setUpdatedTime(now.m_Time);
		if (getCUser() != null)
			plan.setUpdatedBy(getCUser().getPersonID());
	}

	/**
	 * Stores the changed plan.
	 * @param touch whether the plan is marked as updated now by the user
	 */
	public void updateTreatmentPlan(TreatmentPlan plan, boolean touch)
	{
		if (plan == null)
			return;
		// The copy is taken before the stamp, so with touch set the old and the new plan differ at
		// least in update date, time and user.
		TreatmentPlan old = new TreatmentPlan(plan);
		if (touch)
			stamp(plan);
		IDentalRecordProxy proxy = planProxy();
		try
		{
			// Without a proxy nothing is sent. A local plan is the same object as the one in the
			// local list, so it is already changed.
			if (proxy != null)
				proxy.updateTreatmentPlan(old, plan);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
	}

	/** Marks the plan deleted (status 0). */
	public void deleteTreatmentPlan(TreatmentPlan plan)
	{
		if (plan == null)
			return;
		plan.setStatus(0);
		updateTreatmentPlan(plan, true);
		// This does nothing for a plan read from the server.
		m_LocalPlans.remove(plan);
	}

	/** The stored attributes of a plan. */
	public LinkedList<PlanAttr> getPlanAttrs(TreatmentPlan plan)
	{
		LinkedList<PlanAttr> attrs = new LinkedList<PlanAttr>();
		if (plan == null)
			return attrs;
		IDentalRecordProxy proxy = planProxy();
		try
		{
			LinkedList<PlanAttr> all = proxy == null ? m_LocalPlanAttrs : proxy.selectPlanAttrs(plan.getPlanID());
			if (all != null)
				for (PlanAttr a : all)
					if (a.getPlanID() == plan.getPlanID() && a.getStatus() != 0)
						attrs.add(a);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
		return attrs;
	}

	/**
	 * Stores plan attributes.
	 * @return the attributes as stored (with their IDs); those that failed are left out
	 */
	public LinkedList<PlanAttr> instertPlanAttrs(LinkedList<PlanAttr> attrs)
	{
		LinkedList<PlanAttr> stored = new LinkedList<PlanAttr>();
		if (attrs == null)
			return stored;
		IDentalRecordProxy proxy = planProxy();
		for (PlanAttr a : attrs)
		{
			try
			{
				if (proxy == null)
				{
					// Local attributes are kept as given, without IDs being set.
					m_LocalPlanAttrs.add(a);
					stored.add(a);
				}
				else
				{
					PlanAttr s = proxy.insertPlanAttr(a);
					// A null result is left out. A failure is logged, and the remaining attributes
					// are still stored.
					if (s != null)
						stored.add(s);
				}
			}
			catch (Exception e)
			{
				RxLogWriter.LOG.catching(e);
			}
		}
		return stored;
	}
}
