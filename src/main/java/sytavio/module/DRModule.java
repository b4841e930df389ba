package sytavio.module;

import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JPanel;

import ralradex.tools.RxLogWriter;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.tools.RxHelp;
import belsatec.ui.ImgOverviewPanel2;

import renvitec.module.DRImagingModule;

import sellemex.iclient.IDRImagingServices;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;

import evronia.iclient.IDentalRecordServices;

import sytavio.menueditor.PopupDesc;
import sytavio.menus.DentalRecordServices;
import sytavio.ui.DentalRecord;
import sytavio.ui.InputDialog;

/**
 * The "Dental Record" module inside the imaging module that hosts it (DRImagingModule): offers
 * the dental record services to the other modules, makes the dental record when its UI is first
 * needed and passes the patient and user on to it.
 */
public class DRModule
{
	private static final int HELP_CODE = RxHelp.DR_IMAGING_MODULE;

	private final DRImagingModule m_Host;
	private IRxApplication m_App;
	/**
	 * The services object exists before initModule, so loadServices can register it as soon as the
	 * application is known.
	 */
	private final DentalRecordServices m_DentalRecordServices = new DentalRecordServices(null);
	private DentalRecord m_DR;
	private CPatient m_CPatient;
	private CUser m_CUser;
	private DRAdminModule m_AdminModule;

	public DRModule(DRImagingModule host)
	{
		m_Host = host;
		// The services are linked back to this module before anything can call them; createUILazy
		// is reached through this link.
		m_DentalRecordServices.setDRModule(this);
	}

	public void initModule(IRxApplication app)
	{
		m_App = app;
	}

	/** Registers the dental record services, through which the imaging modules reach the record. */
	public void loadServices()
	{
		// Called before initModule, this registers nothing.
		if (m_App != null)
			m_App.registerService(IDentalRecordServices.class, m_DentalRecordServices);
	}

	public IRxApplication getApp()
	{
		return m_App;
	}

	public DentalRecordServices getDentalRecordServices()
	{
		return m_DentalRecordServices;
	}

	/** Makes the dental record and its UI (once). */
	public void createUI()
	{
		// Calling createUI again does nothing, so createUILazy and the host can both call it
		// without making a second record.
		if (m_DR != null)
			return;
		m_DR = new DentalRecord(false, null, this);
		m_DentalRecordServices.setDR(m_DR);
		// The record gets the main window only when that window is a JFrame, otherwise null.
		m_DR.createUI(m_App != null && m_App.getMainFrame() instanceof javax.swing.JFrame
				? (javax.swing.JFrame) m_App.getMainFrame() : null);
		// A user or patient set before the record existed is passed on now. A null user is passed
		// on too, but a null patient is not.
		m_DR.setUser(m_CUser);
		if (m_CPatient != null)
			m_DR.setPatient(m_CPatient);
	}

	/** Makes the record when a service asks for it before the module was shown. */
	public void createUILazy()
	{
		try
		{
			// A failure here is logged and swallowed so the calling service does not fail.
			// getMainPanel then stays null.
			createUI();
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
	}

	/** Puts the host's image panel and overview into the record's layout. */
	public void addImagingComponent(JPanel imgPanel, ImgOverviewPanel2 overview)
	{
		if (m_DR != null)
			m_DR.addImagingComponent(imgPanel, overview);
	}

	public JComponent getMainPanel()
	{
		return m_DR == null ? null : m_DR.getMainPanel();
	}

	public void setPatient(CPatient patient)
	{
		m_CPatient = patient;
		// The abbreviations are reset on every patient change, even before the record exists.
		m_DentalRecordServices.resetAbbreviations();
		if (m_DR != null)
			m_DR.setPatient(patient);
	}

	public void setUser(CUser user)
	{
		m_CUser = user;
		if (m_DR != null)
			m_DR.setUser(user);
	}

	/** Brings the record back into view with the record's own menus and case history. */
	public void setSelected()
	{
		if (m_DR == null)
			return;
		sytavio.radiology.RadiologyController ctrl = sytavio.radiology.RadiologyController.getInstance();
		// The controller is told about the switch only when it has an instance.
		if (ctrl != null)
			ctrl.moduleChanged("record");
		if (m_DR.getMainPanel() != null)
			m_DR.getMainPanel().revalidate();
	}

	/** Closes the dialogs that float beside the record when the main window moves. */
	public void frameMoved()
	{
		PopupDesc.closePopup();
		InputDialog.closeNonModal();
	}

	public void exitModule()
	{
		if (m_DR != null)
		{
			// Unsaved notes are written while the record still holds its patient; clearing the
			// patient first would leave them unsaved.
			if (m_DR.getDentalNotesMgr().notesAreDirty())
				m_DR.getDentalNotesMgr().updateDatabase();
			m_DR.setPatient(null);
		}
	}

	/** Whether the record lets the program close (asks about the user's unapproved notes). */
	public boolean canClose()
	{
		return m_DR == null || m_DR.canClose();
	}

	public int getHelpCode()
	{
		return HELP_CODE;
	}

	/** The record's page in the administration panel: the materials catalogue. */
	public IAdminModule getAdminModule()
	{
		// Made on the first call. Until initModule has run, this gives null.
		if (m_AdminModule == null && m_App != null)
			m_AdminModule = new DRAdminModule(m_App);
		return m_AdminModule;
	}

	/** The patient's images, as the hosting module serves them. */
	@SuppressWarnings("unchecked")
	public LinkedList<ImageInfo> getPatientImages()
	{
		if (m_App == null || m_CPatient == null)
			return new LinkedList<ImageInfo>();
		IDRImagingServices s = m_App.getServiceProvider(IDRImagingServices.class);
		Object infos = s == null ? null : s.getImageInfos(m_CPatient);
		// A null result or any result that is not a LinkedList gives a new empty list, so callers
		// never get null.
		return infos instanceof LinkedList ? (LinkedList<ImageInfo>) infos : new LinkedList<ImageInfo>();
	}
}
