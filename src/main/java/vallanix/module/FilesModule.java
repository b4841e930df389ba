/*
 * Hosts the patient files view as a JavaFX panel and offers itself to other modules as the IFiles
 * service. initModule must run first: it stores the application, registers this object under
 * IFiles and keeps the proxies, and createFxUI passes that application to
 * FilesPanelFx.createPanel. The panel is built lazily, by createFxUI or by the first setPatient.
 * The user is cached in m_CUser so that a panel built later still receives it. Patient, user and
 * image-list updates are forwarded only while a panel exists; before that they do nothing.
 */
package vallanix.module;

import javafx.embed.swing.SwingNode;
import javafx.scene.Node;

import javax.swing.JComponent;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.ui.FadeBoxPanel;
import belsatec.uikit.RxPanel;

import vallanix.patient.FilesPanelFx;

import sellemex.iserver.IImagingProxy;

import solmetra.iclient.IFiles;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Person;

public class FilesModule extends RxPanel implements IRxModule, IFiles {


	private IResourceProxy m_ResourceProxy;
	private IImagingProxy m_ImagingProxy;
	protected IRxApplication m_App;
	private CUser m_CUser;

	/**
	 * Create the panel.
	 */
	public FilesModule() {
		super(1, null);
	}



	/**
	 * Set by either createFxUI or createUI and reported by createUIDone, so either UI path counts
	 * as built.
	 */
	boolean         	m_CreateUIDone = false;
	@Override
	public Node createFxUI() {
	
		// Each call builds a new panel and replaces the field, so an earlier panel stops receiving
		// updates.
		m_FilesPanelFx = new FilesPanelFx();
		Node module_content = m_FilesPanelFx.createPanel(m_App);
		// Forwards a user that setUser stored before any panel existed.
		if (m_CUser != null)
			m_FilesPanelFx.setUser(m_CUser);
		
		m_CreateUIDone  = true;
		
		return module_content;
	}
	
	FilesPanelFx  m_FilesPanelFx;
	
	@Override
    public SwingNode getSwingNode() {
		// Null until createFxUI or setPatient has built the panel.
		if (m_FilesPanelFx!=null)
			return m_FilesPanelFx.getSwingNode();
		else
			return null;
    }
	 
	 /**
     * Tells if UI creation is already done
     */
    @Override
	public boolean createUIDone()
    {
        return m_CreateUIDone;
    }


	FadeBoxPanel m_FilesFadePanel;
	JComponent[] compos;

	@Override
	public void createUI() {
	  m_CreateUIDone  = true;

	}

	/**
	 * @return The General Information UI component
	 */
	public JComponent getGeneralCompo() {
		return compos[0];
	}
	/**
	 * @return The Patient Photo UI component
	 */
	public JComponent getPatientPhotoCompo() {
		return compos[2];
	}
	/**
	 * @return The Comments UI component
	 */
	public JComponent getCommentsCompo() {
		return compos[4];
	}

	@Override
	public int[] getDisablingPermissionCodes()
    {
        // Returns a new array on every call, so a caller that changes it doesn't affect later
        // calls.
        return new int[] { 161 };
    }

	@Override
	public void setInitialFocus() {
		requestFocusInWindow();
	}



	@Override
	public void initModule(IRxApplication app) throws Exception {
		// Registration comes first, so other modules can look this module up by IFiles, as
		// PatientModule.loadServices does.
		m_App = app;
		m_App.registerService(IFiles.class, this);
		m_ResourceProxy = m_App.getResourceProxy();
		m_ImagingProxy = m_App.getImagingProxy();
	}

	@Override
	public void loadServices()
	{
	}

	@Override
	public void exitModule() {

	}

	@Override
	public String getName() {
		return "Files";
	}

	@Override
	public int getHelpCode() {
		int code = 200;

		return code;
	}


	@Override
	public void setSelected() {
		requestFocusInWindow();
		setInitialFocus();
	}


	public void frameMoved() {
	}


	@Override
	public JComponent getMainPanel() {
		return this;
	}

	@Override
	public IAdminModule getAdminModule() {

		return null;
	}

	@Override
	public boolean hasAdminModule() {
		return false;
	}


	@Override
	public boolean canClose() {
		return true;
	}


	@Override
	public boolean needsPatient() {
		return true;
	}


	@Override
	public void setPatient(CPatient cpatient) {
		
		// Builds the panel on demand, so a patient chosen before the module was shown still
		// reaches it.
		if(m_FilesPanelFx == null){
			createFxUI();
		}
		
		if (m_FilesPanelFx != null){
				m_FilesPanelFx.setPatient(cpatient);
		} else {
			return;
		}

	}


	

	public void setFadePanel(FadeBoxPanel panel, int options, int delay) {
		
	}


	@Override
	public void setUser(CUser cuser) {
		// The check is by identity, so only the same instance is skipped. The user is stored even
		// without a panel, and createFxUI forwards it to a panel built later.
		if (m_CUser == cuser)
			return;

		m_CUser = cuser;

		
		if (m_FilesPanelFx != null)
			m_FilesPanelFx.setUser(cuser);
		else
			return;
	}


	@Override
	public void patientSelected() {
		boolean force = true;
		// Passes force as true when this module is selected for the chosen patient.
		m_App.selectModule(this, force);
		
	}


	@Override
	public void addPatient() {
		
	}


	@Override
	public void editPatient(CPatient cpatient) {

	}


	@Override
	public void addTemplatePatient() {

	}


	@Override
	public void addVirtualPatient(CPatient templatePatient) {

	}


	@Override
	public CPatient addVirtualPatient(CPatient templatePatient, Person person) {
		return null;
	}


	@Override
	public String isBusyOnBackground() {
		return null;
	}

	@Override
	public  void updateImageList(){
		// Does nothing until a panel exists.
		if (m_FilesPanelFx != null)
			m_FilesPanelFx.updateImageList();
	}

}
