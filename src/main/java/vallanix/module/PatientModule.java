/*
 * Patient-selection module. initModule keeps the server proxies, registers this module as
 * IPatientModule and then tries to register the DDX and DICOM services. loadServices is later
 * called to fetch the IFiles and IDRPatient services registered by other modules. Two UIs can be
 * built: a JavaFX PatientPanelFx through createFxUI and a Swing PatientPanel through createUI.
 * Changes of patient and user are passed to whichever of these exist and, for patients, to the
 * registered listeners. refreshImageList loads images on a separate thread, waits for it, and then
 * asks the files service to update its list.
 */
package vallanix.module;

import java.util.ArrayList;

import javafx.scene.Node;

import javax.swing.JComponent;

import belsatec.ddx.DDXServices;
import belsatec.ddx.IDDXServices;
import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.uikit.RxPanel;

import vallanix.admin.resource.AdminModuleRes;
import vallanix.patient.PatientPanel;
import vallanix.patient.PatientPanelFx;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import valroro.iserver.IDicomProxy;
import valroro.service.DcmImage;

import sellemex.iclient.IDicomServices;
import sellemex.iserver.IImagingProxy;

import solmetra.iclient.IDRPatient;
import solmetra.iclient.IFiles;
import solmetra.iclient.IPatientChangedListener;
import solmetra.iclient.IPatientChangedListenerRegister;
import solmetra.iclient.IPatientModule;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;

public final class PatientModule extends RxPanel implements IRxModule,  IPatientModule, IPatientChangedListenerRegister
{
    private IResourceProxy m_ResourceProxy;
    private IImagingProxy m_ImagingProxy;
    private IDicomProxy m_DicomProxy;
    private IBaseProxy m_BaseProxy;

    private IRxApplication m_App;

    private CUser       m_CUser;
    private CPatient    m_CPatient;

    private PatientPanelFx m_PatientPanelFx;
    private PatientPanel m_PatientPanel;

    private IDRPatient m_DRPatientService;
    private IFiles m_FilesService;

    private IAdminModule m_AdminModule;
    private IAdminModule m_PatientMergeModule;


    /** Patient changed listeners**/
    private ArrayList<IPatientChangedListener> m_PatientChangedListeners = new ArrayList<>();

    /** Set to true if initialization is already done**/
    private volatile boolean m_InitDone = false;


    public PatientModule()
    {
        super(1, null);
    }

    @Override
    public boolean updatePatient(CPatient patient)
    {
        // Dereferences the JavaFX panel, so createFxUI must have run first.
        return m_PatientPanelFx.updatePatient(patient);
    }

    boolean         	m_CreateUIDone = false;
    @Override
    public boolean createUIDone()
    {
        return m_CreateUIDone;
    }

    @Override
    public Node createFxUI() {

        // Passes this module so the panel can call back into it. Each call replaces the previous
        // panel.
        m_PatientPanelFx = new PatientPanelFx();
        Node module_content = m_PatientPanelFx.createPanel(this.m_App, this);

        m_CreateUIDone  = true;

        return module_content;
    }


    @Override
    public void createUI()
    {
        // Guards only the Swing path, so createUI builds and adds the Swing panel at most once.
        if (m_InitDone)
            return;
        m_InitDone = true;

        // m_FilesService comes from loadServices, so until that has run the panel receives null
        // here.
        m_PatientPanel = new PatientPanel(m_App, m_BaseProxy, m_ResourceProxy, m_ImagingProxy, m_DicomProxy, m_FilesService, this);

        add(m_PatientPanel);

        m_CreateUIDone  = true;

    }

    /**
     * Builds an extra Swing panel from the same services. It is neither stored nor added to this
     * module.
     */
    public PatientPanel generatePatientPanel(){

        PatientPanel patient_panel = new PatientPanel(m_App, m_BaseProxy, m_ResourceProxy, m_ImagingProxy, m_DicomProxy, m_FilesService, this);
        return patient_panel;
    }

    public void setSelectedCard(int index){

        // Does nothing before createUI has built the Swing panel.
        if(m_PatientPanel == null) return;

        m_PatientPanel.setSelectedCard(index);
    }

    @Override
    public void setInitialFocus() {
        requestFocusInWindow();
        // Only reaches m_PatientPanel once createUI has built it.
        if (m_PatientPanel != null)
            m_PatientPanel.setInitialFocus();
    }



    @Override
    public void initModule(IRxApplication app) throws Exception {
        m_App = app;
        m_App.registerService(IPatientModule.class, this);
        m_ResourceProxy = m_App.getResourceProxy();
        m_ImagingProxy = m_App.getImagingProxy();
        m_DicomProxy = m_App.getDicomProxy();
        m_BaseProxy  = m_App.getBaseProxy();
        // Register the DDX services
        String hostname = RxSettings.getGS(RxSettings.KEY_GS_CLOUD_SITE, "localhost");
        String portDDX     = RxSettings.getGS(RxSettings.KEY_GS_CLOUD_PORT,    "8080");
        String proxyAddrDDX = RxSettings.getGS(RxSettings.KEY_GS_CLOUDCLIENT_PROXY, null);
        String proxyPortDDX = RxSettings.getGS(RxSettings.KEY_GS_CLOUDCLIENT_PROXY_PORT, "0");
        // An empty or non-numeric port leaves nPort at 80. For example, "8080" parses to 8080,
        // while "abc" is logged and 80 is kept.
        int nPort      = 80;
        int nProxyPort = 0;
        if (portDDX!=null && portDDX.length()>0)
        {
            try
            {
                nPort = Integer.parseInt(portDDX);
            }
            catch(Exception ex)
            {
                RxLogWriter.LOG.debug("Could not parse "+portDDX+" to int");
            }
        }
        // Unlike the port above, there is no empty check. An unparsable value is logged and
        // nProxyPort stays 0.
        try
        {
            nProxyPort = Integer.parseInt(proxyPortDDX);
        }
        catch(Exception ex)
        {
            RxLogWriter.LOG.debug("Could not parse '"+proxyPortDDX+"' to int");
        }

        String hostnameDDX = RxSettings.getGS(RxSettings.KEY_GS_DDX_SITE, "www.ddxdental.com");
        String clientProxyAddressDDX = RxSettings.getGS(RxSettings.KEY_GS_DDXCLIENT_PROXY, null);
        String clientProxyPortDDX       = RxSettings.getGS(RxSettings.KEY_GS_DDXCLIENT_PROXY_PORT, "0");
        int nProxyPortDDX = 0;
        try
        {
            nProxyPortDDX = Integer.parseInt(clientProxyPortDDX);
        }
        catch (Exception exx)
        {
            RxLogWriter.LOG.debug("Could not parse '" + clientProxyPortDDX + "' to int");
        }

        String appKey    = RxSettings.getGS(RxSettings.KEY_GS_DDX_PUBKEY,    "none");
        // The test is a substring test, so any key that contains "none" counts as absent.
        // Returning here also skips the IDicomServices registration below.
        if (appKey.contains("none"))
        {
            RxLogWriter.LOG.debug("Could not register DDX dental services: No application key in DB");
            return;
        }
        String appPrvKey = RxSettings.getGS(RxSettings.KEY_GS_DDX_PRVKEY, "none");
        if (appPrvKey.contains("none"))
        {
            RxLogWriter.LOG.debug("Could not register DDX dental services: No pkey in DB");
            return;
        }

        // Uses the DDX host and the DDX client proxy settings, not the cloud values read above.
        m_App.registerService(IDDXServices.class, new DDXServices(hostnameDDX, appKey, appPrvKey, clientProxyAddressDDX, nProxyPortDDX));
        // Reached only when both keys passed the checks above.
        m_App.registerService(IDicomServices.class, new DcmImage());


    }

    @Override
	public void loadServices()
    {
       // Runs after modules have registered their services; either field stays null if no module
       // provides that service.
       m_FilesService = m_App.getServiceProvider(IFiles.class);
       m_DRPatientService = m_App.getServiceProvider(IDRPatient.class);
    }

	@Override
	public void exitModule() {


	}

	@Override
	public String getName() {
		return "Patients";
	}

    @Override
    public PatientPanelFx getPatientPanelFx()
    {
        return m_PatientPanelFx;
    }
   

   @Override
   public int getHelpCode()
   {
	   // Used while the Swing panel doesn't exist; after that the panel decides.
	   int code = 100;
       if (m_PatientPanel!=null)
    	   code = m_PatientPanel.getHelpCode();
	   return code;
   }


	@Override
	public void setSelected() {
		requestFocusInWindow();
		setInitialFocus();
		// Stops before createUI; after it, the Swing panel is focused again and told it was
		// selected.
		if (m_PatientPanel == null)
			return;
		m_PatientPanel.setInitialFocus();
		m_PatientPanel.setSelected();
	}


	public void frameMoved() {


	}

	@Override
	public JComponent getMainPanel() {
		return this;
	}


    @Override
    public Object getPatientPanel()
    {
        return m_PatientPanel;
    }
	
	@Override
	public IAdminModule getAdminModule() {
        // Created on first request and reused afterwards, so setUser also reaches it. m_App must
        // already be set.
        if(m_AdminModule == null)
            m_AdminModule = new AdminModuleRes(m_App.getMainFrame(), m_App, m_ResourceProxy);
		return m_AdminModule;
	}

	@Override
	public int[] getDisablingPermissionCodes()
    {
        // Returns a new array on every call.
        return new int[] { 160 };
    }

	
	public IAdminModule getPatientMergeModule()
    {
        return m_PatientMergeModule;
    }
	
   @Override
   public boolean canClose()
   {
       // With no JavaFX panel there is nothing to block closing.
       return m_PatientPanelFx == null || m_PatientPanelFx.canClose();

   }


   @Override
   public boolean needsPatient() {
	   return false;
   }


	@Override
	public void setPatient(CPatient cpatient) {

		// The comparison is by identity, so an equal but different CPatient object still updates
		// the panel and notifies the listeners.
		if(m_CPatient == cpatient)
			return;
		
		m_CPatient = cpatient;

		if (m_PatientPanelFx != null)
			m_PatientPanelFx.setPatient(cpatient);

		// Listeners run after the panel, in the order they were added; a null patient is passed on
		// as is.
		for (IPatientChangedListener listener : m_PatientChangedListeners)
			listener.patientChanged(cpatient);
	}

    @Override
    public void setUser(CUser cuser)
    {
        // Same identity test as in setPatient; each component that already exists gets the new
        // user.
        if(m_CUser == cuser)
            return;

        m_CUser = cuser;

        if (m_PatientPanel != null)
            m_PatientPanel.setUser(cuser);
        if (m_AdminModule != null)
            m_AdminModule.setUser(cuser);
        if (m_PatientMergeModule != null)
            m_PatientMergeModule.setUser(cuser);
        if(m_PatientPanelFx != null)
            m_PatientPanelFx.setUser(cuser);

    }


	@Override
	public void activatePatientModule() {
		boolean force = false;
		m_App.selectModule(this, force);
	}

	@Override
	public void refreshPatientList() {
		
		if(m_PatientPanel != null)
			m_PatientPanel.refreshPatientList(m_PatientPanel.m_PatientListScrollPane);
		
		if(m_PatientPanelFx != null)
			m_PatientPanelFx.refreshPatientList();
	}

	@Override
	public Object getSelectedPatientListElement() {

		// Requires createUI to have built the Swing panel.
		return m_PatientPanel.getSelectedPatientListElement();
	}

    private void onRecentPatients()
    {
    	revalidate();
    }

    private void onTodaysPatients()
    {
    	revalidate();
    }


    @Override
    protected void onOK()
    {
    }

    @Override
    public void addPatientChangedListener(IPatientChangedListener listener)
    {
       // Null is ignored but duplicates are kept, so a listener added twice is called twice.
       // remove drops only the first match.
       if (listener!=null)
          m_PatientChangedListeners.add(listener);
    }
    @Override
    public void removePatientChangedListener(IPatientChangedListener listener)
    {
        if (listener!=null)
            m_PatientChangedListeners.remove(listener);
    }

	@Override
	public String isBusyOnBackground() {
		return null;
	}

    public void setPatientMergeModule(IAdminModule m)
    {
        m_PatientMergeModule = m;
    }

	@Override
	public void refreshImageList() {
		
		// Does nothing unless the JavaFX panel exists.
		if(m_PatientPanelFx != null){
			// Load images and update container
			Thread loader = m_PatientPanelFx.startImageLoading(null, m_App.getCurrentPatient());
			try {
				// Blocks the caller until loading finishes, so the files list is updated only
				// after the images are in place. On interruption the error is logged and the
				// update still runs.
				loader.join();
			} catch (InterruptedException e) {
				RxLogWriter.LOG.error(e);
			}
			
	    	// Fetches the services now if loadServices hasn't run yet.
	    	if ( m_FilesService == null ) loadServices();
	    	if (m_FilesService != null)
	    		m_FilesService.updateImageList();
		}	
		
	
	}



}
