/*
 * Adapts one shared SmileDesignUI to the application's module interface and registers itself as
 * the smile design service. The UI lives in a static field and is created at most once by
 * createUI, under this object's lock. Service and setup entry points such as setUser and the
 * export methods create it on demand. setPatient closes and cleans up the UI when the patient is
 * cleared or replaced, and canClose reports false while exitModule is running.
 */
package renvitec.module;

import java.util.LinkedList;

import javax.swing.JPanel;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.uikit.RxPanel;

import renvitec.smiledesign.SmileDesignUI;
import renvitec.ui.MainImageFrame;

import ralradex.tools.RxLogWriter;

import sellemex.iclient.ISmileDesignServices;
import sellemex.types.CDecodedImage;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class SmileDesignModule extends RxPanel implements IRxModule, ISmileDesignServices
{

	CUser m_CUser;

	private CPatient m_Patient;

	IRxApplication m_App;

    /**
     * True only while exitModule runs, so canClose refuses to close during cleanup.
     */
    boolean m_processRunning = false;

    /**
     * Static, so it is shared across instances: on a second instance createUI returns early,
     * adding no panel and leaving m_CreateUIDone false.
     */
    private static SmileDesignUI m_UI;

    public SmileDesignModule()
	{
		super(1, null);
	}

    public static SmileDesignUI getSDUI()
    {
        return m_UI;
    }

    @Override public boolean canClose()
    {
        return !m_processRunning;
    }

	boolean m_CreateUIDone = false;
	@Override public boolean createUIDone()
	{
		return m_CreateUIDone;
	}

	@Override
	public void createUI()
	{
		// Methods below call createUI while already holding this lock; Java monitors are
		// reentrant, so this does not block.
		synchronized ( this )
		{
            if ( m_UI != null )
            {
                RxLogWriter.LOG.debug("SmileDesign UI already exists");
                return;
            }

            RxLogWriter.LOG.debug("SmileDesign::createUI()");
            m_UI = new SmileDesignUI(this);
            m_UI.initModule(m_App);
            m_UI.createUI();
            // The UI's main panel becomes this panel's child, and getMainPanel returns this panel.
            add( m_UI.getMainPanel() );
            m_CreateUIDone = true;
        }
	}

    @Override public void exitModule()
    {
        // Set before taking the lock, so canClose already returns false while exitModule waits for
        // another synchronized call.
        m_processRunning = true;
        synchronized (this)
        {
            // Cleanup is skipped when no patient was ever set.
            if ( m_UI != null && m_Patient != null)
            {
                m_UI.onClosePatient();
                m_UI.cleanup();
            }
        }
        m_processRunning = false;
    }

    public void frameMoved()
    {

    }

	@Override
	public IAdminModule getAdminModule()
	{
		return null;
	}

	@Override
	public int[] getDisablingPermissionCodes()
	{
		return new int[] { 180 };
	}

	@Override
	public boolean hasAdminModule()
	{
		return false;
	}

	@Override
	public int getHelpCode()
	{
		return 1100;
	}

	@Override
	public JPanel getMainPanel()
	{
		return this;
	}

	@Override
	public String getName()
	{
		return "SmileDesign";
	}

	@Override
	public void initModule(IRxApplication app) throws Exception
	{
		m_App = app;

		// Registered before any UI exists; the service methods create the UI when first called.
		m_App.registerService(ISmileDesignServices.class, this);
	}

    public MainImageFrame getMainImageFrame()
    {
        return m_UI.getMainImageFrame();
    }

	@Override
	public void loadServices()
	{
	}

	@Override
	public boolean needsPatient()
	{
		return true;
	}

	@Override
	public void setPatient(CPatient cpatient)
	{
        RxLogWriter.LOG.debug("\nSmileDesign::setPatient()");

		synchronized (this)
		{
			// Cleanup runs when the patient is cleared or the external IDs compare unequal. The
			// first patient skips it because m_Patient is null: null to A means no cleanup, A to B
			// cleanup, A to null cleanup. This method needs the UI to exist already.
			if ((cpatient == null) || ((m_Patient != null) && (m_Patient.getExternalID() != cpatient.getExternalID())))
			{
				m_UI.onClosePatient();
				m_UI.cleanup();
			}

				m_Patient = cpatient;

				// The UI always receives the new value, including null.
				m_UI.setPatient(m_Patient);

				if (m_Patient != null)
				{
					// Passes the user stored by setUser, which is null if setUser has not run yet.
					m_UI.setUser(m_CUser);
                    if ( m_Patient != null )
                    {
                        RxLogWriter.LOG.debug("setSelected() - loading smile images");
                    }
				}
		}
	}

    @Override public void setSelectedWithImage(CDecodedImage cdimage)
    {
        synchronized (this)
        {
            if ( m_UI == null ) createUI();

            m_UI.setSelectedWithImage( cdimage);
        }
    }

    @Override
	public void setSelected()
	{
        // Requires the UI to exist, unlike the service methods that create it on demand.
        m_UI.setSelected();
	}

	@Override
	public void setUser(CUser cuser)
	{
        synchronized (this)
        {
            if ( m_UI == null ) createUI();
            m_CUser = cuser;
            m_UI.setUser(cuser);
        }

        RxLogWriter.LOG.debug("SmileDesign::setUser()");
	}

	@Override
	public void updateUI()
	{
        // JPanel's constructor calls this to install the panel's look: without it the panel,
        // reported opaque, never paints its background and Swing's back buffer shows through.
        super.updateUI();
        RxLogWriter.LOG.debug("SmileDesign::updateUI()");
	}


    public void onOpenMainPage()
    {

        RxLogWriter.LOG.debug("SmileDesign::onOpenMainPage()");
        synchronized ( this )
        {
            if ( m_UI == null ) createUI();
        }
    }


	@Override
	public void exportAsSmileDesignProject(String filename) {
		synchronized (this) {
			if (m_UI == null)
				createUI();
			m_UI.exportAsSmileDesignProject(filename);
		}
	}

	@Override
	public LinkedList<CDecodedImage> getViewedImages() {
		// Also requires the UI to exist already.
		return m_UI.getViewedImages();
	}

	@Override
	public String isBusyOnBackground() {
        return null;
	}

    public void setTestImage( CDecodedImage imgLegacy, CDecodedImage imgHighRes )
    {
        // Before the UI exists, test images are ignored rather than creating the UI.
        if (m_UI != null)
        {
            m_UI.setTestImage( imgLegacy, imgHighRes );
        }
    }

	@Override
	public void exportSTL(String filename) {
        if (m_UI != null)
            m_UI.exportSTL(filename);
	}

	@Override
	public void importCaseFile() {
		synchronized (this) {
			if (m_UI == null)
                createUI();

			if (m_UI != null)
                m_UI.onImportButton();
		}
	}
}
