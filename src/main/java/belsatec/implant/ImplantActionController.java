package belsatec.implant;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.vecmath.Matrix4d;

import belsatec.res.app.ResApp;
import belsatec.tools.DatabaseController;
import belsatec.ui.MultiImageFrame;

import ralradex.tools.RxLogWriter;

import sellemex.tools.IVoxelSource;
import sellemex.types.CAbutmentLib;
import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.types.CSleeve;
import sellemex.types.CSleeveLib;
import sellemex.typesg.Abutment;
import sellemex.typesg.Implant;
import sellemex.typesg.SurfaceOverlay;

/**
 * Front end for implant actions. It owns one ImplantLibrary and one ImplantControl for its whole
 * lifetime, builds the library and properties dialogs on demand, and holds one licensed feature
 * while either dialog is in use.
 */
public class ImplantActionController implements IImplantActionController {
	// listeners to notify if Implant action changes
    protected EventListenerList m_ModeChangeListeners = new EventListenerList();
    
    private ImplantLibrary m_ImplantLibrary;
	private DatabaseController m_DatabaseController;
	private ImplantLibraryDlg m_ImplantLibraryDlg;
	private ImplantPropertiesDlg m_ImplantPropDlg;
	private ImplantControl m_ImplantControl;
	
	/// Specifies whether this Action Controller may use 3D rendering features 
	private boolean m_RenderingEnabled; 
	// Parent frame for positioning of implant dialogs
    private MultiImageFrame m_ParentFrame;
	
	/**
	 * Create Implant Action controller
	 * @param dbController
	 */
	public ImplantActionController(MultiImageFrame parentFrame, DatabaseController dbController, boolean rendering) {
		m_DatabaseController = dbController;
		m_RenderingEnabled = rendering;
		m_ParentFrame = parentFrame;
		
		// Both helpers are created once and live as long as this controller; the library works
		// against the given database controller.
		m_ImplantLibrary = new ImplantLibrary(m_DatabaseController);
		m_ImplantControl = new ImplantControl();
	}

	@Override
	public DatabaseController getDatabaseController() {
		return m_DatabaseController;
	}
	
	/**
	 * Return the Implant Library handler for the current database
	 * @return
	 */
	public ImplantLibrary getCurrentImplantLibrary() {
		return m_ImplantLibrary;
	}

	public CImplantLib getCurrentImplantLib() {
		return m_ImplantLibrary.getCurrentImplant();
	}
	
	public CSleeveLib getCurrentSleeveLib() {
		return m_ImplantLibrary.getCurrentSleeve();
	}

	/**
	 * Set CImplant to be added and actvivate action mode for adding
	 * @param implant
	 * @param sleeve
	 * @param toothNumber
	 */
	@Override
	public void setImplantAdding(CImplantLib implant, CSleeveLib sleeve, int toothNumber) {
		RxLogWriter.LOG.debug("DEBUG: passing on (2.1) toothNumber " + toothNumber);
		m_ImplantLibrary.setCurrentImplant(implant);
		m_ImplantLibrary.setCurrentSleeve(sleeve);
		m_ImplantLibrary.setCurrentToothNumber(toothNumber);
		// The selection is stored before the mode event fires, so listeners that read the library
		// see the new implant, sleeve and tooth number.
		setImplantAdding(true);
	}

	@Override
	public void setAbutmentAdding(CAbutmentLib abutment) {
		m_ImplantLibrary.setCurrentAbutment(abutment);
		// Stored first for the same reason as in setImplantAdding.
		setAbutmentAdding(true);
	}

	@Override
	public void addAbutment(CAbutmentLib currentAbutment) {
		// TODO not yet necessary
	}

	@Override
	public void addAbutment(Abutment abutment, IVoxelSource voxelSource) {
		// TODO not yet necessary
	}

	@Override
	public void addAllImplants(Vector<CImplantLib> allImplants) {
		// TODO not yet necessary		
	}

	@Override
	public void addAllAbutments(Vector<CAbutmentLib> allAbutments) {
		// TODO not yet necessary;
	}

	@Override
	public void deleteAbutmentOfCurrentImplant() {
		// TODO not yet necessary
	}

	@Override
	public void deleteSleeveOfCurrentImplant() {
		// TODO not yet necessary		
	}

	/**
	 * Delegate to Implant model
	 */
	@Override
	public void matchCurrentImplant(CImplantLib libModel, CSleeveLib sleeveLib, int toothNumber) {
		m_ImplantControl.matchCurrentImplant(libModel, sleeveLib, toothNumber);
	}

	@Override
	public void matchCurrentAbutment(CAbutmentLib libModel) {
		// TODO not yet necessary
	}

	@Override
	public void matchCurrentAbutment(Abutment abutment) {
		// TODO not yet necessary
	}

	@Override
	public void setDefaultImplant(CImplantLib libModel) {
		m_ImplantLibrary.setDefaultImplant(libModel);
	}

	@Override
	public void addLibraryImplant(CImplantLib impl)  throws Exception {
		// implant type 6 denotes a fixation pin
		if (impl != null && 
		        impl.getImplantType() == 6) {
			m_ImplantLibrary.addFixationPin(impl);
		}
		else {
			// A null impl also takes this branch.
			m_ImplantLibrary.addImplant(impl);
		}
	}
	
	@Override
	public void storeImplantLibraryChanges() {
		m_ImplantLibrary.storeChanges();
	}

	@Override
	public void setLibraryImplantFavorite(CImplantLib implant, boolean newFav) {
	}

	@Override
	public void setLibraryImplantsFavorite(String selManufacturer,
			String selProdLn, boolean newFav, boolean isImplant) {
	}

	@Override
	public void deleteLibraryImplant(CImplantLib sel) throws Exception {
		m_ImplantLibrary.deleteImplant(sel);
	}

	@Override
	public void deleteLibraryImplants(String selManufacturer, String selProdLn) throws Exception {
		m_ImplantLibrary.deleteImplants(selManufacturer, selProdLn);
	}

	@Override
	public void deleteLibraryAbutment(CAbutmentLib abutmentLib) throws Exception {
		m_ImplantLibrary.deleteAbutment(abutmentLib);
	}

	@Override
	public void deleteLibraryAbutments(String selManufacturer,
			String selProdLn) throws Exception {
		m_ImplantLibrary.deleteAbutments(selManufacturer, selProdLn);

	}

	public void updateCurrentImplant(CImplant impl) {
		// impl must not be null. Its implant, abutment and sleeve are passed on as in the
		// three-argument overload.
		m_ImplantControl.updateCurrentImplant(
				impl.getImplant(), 
				impl.getAbutment(), 
				impl.getSleeve());
	}

	public void fireModelChangeEvent() {
		// Notifies the model listeners of ImplantControl, not the mode listeners held here.
		m_ImplantControl.fireModelChangeEvent(1);
	}

	@Override
    public void updateCurrentSurfaceOverlay(SurfaceOverlay ve) {
    }

    @Override
	public void updateLibraryAbutment(CAbutmentLib abutment) throws Exception {

	}

	@Override
	public void updateCurrentAbutment(Abutment abutment) {
	}

	@Override
	public void updateCurrentImplant(Implant impl, Abutment abutment,
			CSleeve sleeve) {
		m_ImplantControl.updateCurrentImplant(
				impl, 
				abutment, 
				sleeve);
	}

	@Override
	public void axisRotateImplant(double rot_deg, boolean xy_plane, boolean adjusting) {

	}
	
	public void setCrowScales(double scales[]) {
	}

	/**
	 * This method allows to initialize a library action controller
	 * using the display-specific components of the ActionController
	 * 
	 * @param source
	 */
    public void setImplantLibSource(JToggleButton source) {

    	// The dialog must exist before the current implant is pushed into it and before setSource
    	// is called.
    	if (m_ImplantLibraryDlg == null) {
    		initImplantLibraryDlg();
    	}
    	
    	// now adjust current selections if dlg is currently open
    	initImplantLibraryImplant();    	
    	
		m_ImplantLibraryDlg.setSource(source);
    }

	/**
	 * check/init the Implant Library Dialog with the correct action controller
	 */
	private void initImplantLibraryDlg() {
		// Requires a parent frame. The dialog and its implant and fixation pin sub-listeners are
		// registered with the library before resetData, so any notification from the reload
		// reaches them.
		Frame parent = m_ParentFrame.getDialogParent();
		RxLogWriter.LOG.debug("initImplantLibraryDlg() with parent: " + parent);
		m_ImplantLibraryDlg = new ImplantLibraryDlg(parent, 
				this, 
				false,
				m_RenderingEnabled,
				false,
				true);
		m_ImplantLibrary.addModelChangeListener(m_ImplantLibraryDlg);
		// subelement change listeners:
		m_ImplantLibrary.addModelChangeListener(m_ImplantLibraryDlg.getImplantsChangeListener());
		m_ImplantLibrary.addModelChangeListener(m_ImplantLibraryDlg.getFixationPinsChangeListener());
		
		// force reloading library
		m_ImplantLibrary.resetData();
		
		// reset current implant selections
		m_ImplantControl.addModelChangeListener(m_ImplantLibraryDlg);
		// subelement change listeners:
		m_ImplantControl.addModelChangeListener(m_ImplantLibraryDlg.getImplantsChangeListener());
		// Every registration with ImplantControl, including the two above, immediately sends that
		// listener a type 2 event. The new dialog therefore picks up the current implant without a
		// separate call.
		m_ImplantControl.addModelChangeListener(m_ImplantLibraryDlg.getFixationPinsChangeListener());	
		// A closed dialog is never shown again (the next one is built anew), so it stops listening.
		final ImplantLibraryDlg dlg = m_ImplantLibraryDlg;
		dlg.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				m_ImplantLibrary.removeModelChangeListener(dlg);
				m_ImplantLibrary.removeModelChangeListener(dlg.getImplantsChangeListener());
				m_ImplantLibrary.removeModelChangeListener(dlg.getFixationPinsChangeListener());
				m_ImplantControl.removeModelChangeListener(dlg);
				m_ImplantControl.removeModelChangeListener(dlg.getImplantsChangeListener());
				m_ImplantControl.removeModelChangeListener(dlg.getFixationPinsChangeListener());
			}
		});
	}
	
    /**
     * This method allows to set the currently selected implant in an open ImplantLibraryDlg
     * and ImplantPropertiesDlg.
     * It can be called whenever anything happens with the current implant 
     * (e.g. it is moved, a new one is created, or the ImplantLibraryDlg is activated)
     */
	private void initImplantLibraryImplant() {
		
		// Does nothing while there is no current implant, so a null selection never clears the
		// dialogs. Each dialog is updated only if it exists.
		if (m_ImplantControl != null){
			CImplant implant = m_ImplantControl.getCurrentImplant();
			if (implant != null) {
				if (m_ImplantLibraryDlg != null)
					m_ImplantLibraryDlg.setCurrentImplant(implant);
				
				if (m_ImplantPropDlg != null)
					m_ImplantPropDlg.setCurrentImplant(implant);
			}
		}		
	}    

    /**
     * Licensed feature held for the implant dialogs: -1 when none is held, otherwise the code that
     * was acquired. Both dialogs share this one value, so a single acquisition covers both, and
     * every release resets it to -1.
     */
    private int m_hasImplantLibraryLicense = -1;
    
    /**
     * Showing acquires a feature only if none is held. A refused feature shows a warning and
     * returns before any dialog is touched. Hiding releases the feature only while no properties
     * dialog exists, because that dialog relies on the same feature. The dialog itself is shown
     * only if it already exists; setImplantLibSource or initImplantPropDlg creates it.
     */
    public void setImplantLibDlgVisible(boolean b) {
    	// check for acquired licensed features - either Romexis implants plugin or cad/cam
    	if (b && m_hasImplantLibraryLicense < 0) {
    		boolean gotLicense = false;
    		// Codes are tried in this order and the first one acquired is kept. So 126 is
    		// preferred, and 104 is requested only when 126 is refused.
    		int[] featureCodes = new int[] {126, 104};
    		for (int fc : featureCodes) {
    			gotLicense = m_ParentFrame.getIRxApplication().acquireLicensedFeature(fc);
        		if (gotLicense) {
        			m_hasImplantLibraryLicense = fc;
        			break;
        		}
    		}
    		if (!gotLicense) {
    			JOptionPane.showMessageDialog(m_ParentFrame.getMainFrame(), 
    					ResApp.MSG_MAX_NUM_USERS_REACHED,
    					ResApp.T_CANT_GET_LICENSE, JOptionPane.WARNING_MESSAGE);
    			return;
    		}
    	} else if (!b && (m_ImplantPropDlg == null) && (m_hasImplantLibraryLicense > 0)) {
    		m_ParentFrame.getIRxApplication().releaseLicensedFeature(m_hasImplantLibraryLicense);
    		m_hasImplantLibraryLicense = -1;
    	}
    	    	
    	RxLogWriter.LOG.debug("setImplantLibDlgVisible " + b);
    	if (b && (m_ImplantLibraryDlg != null)) {
    		// Update dialog selections to current implant before
    		// showing the dialog
    		m_ImplantLibraryDlg.setCurrentImplant(m_ImplantControl.getCurrentImplant());

    		m_ImplantLibraryDlg.setVisible(b);
    		m_ImplantLibraryDlg.toFront();
    		// On close the feature is released unless the properties dialog still exists. The
    		// field is cleared through invokeLater, so it becomes null only after the close event
    		// has been dispatched. The next setImplantLibSource then builds a new dialog.
    		m_ImplantLibraryDlg.addWindowListener(
    				new WindowAdapter() {
    					@Override
    					public void windowClosed(WindowEvent e) {
    			    		// check for acquired licensed features - either Romexis implants plugin or cad/cam
    						if (m_hasImplantLibraryLicense > 0 && m_ImplantPropDlg == null) {
    							m_ParentFrame.getIRxApplication().releaseLicensedFeature(m_hasImplantLibraryLicense);
    							m_hasImplantLibraryLicense = -1;
    						}
    						 
    						SwingUtilities.invokeLater(new Runnable() {
    							@Override
    				            public void run() {
    								m_ImplantLibraryDlg = null;
    								RxLogWriter.LOG.debug("setImplantLibDlgVisible() - implant library dialog closed and destroyed");
    							}
    						});
    					}
    				});

    	}
    	else if (!b) {
    		// Close the ImplantPropDlg if open
    		if (m_ImplantPropDlg != null) {
        		// The properties dialog is cancelled before the library dialog it was constructed
        		// with.
        		m_ImplantPropDlg.onCancel();
    			m_ImplantPropDlg = null;
    			RxLogWriter.LOG.debug("setImplantLibDlgVisible() - implant property dialog closed and destroyed");
    		}
    		// Close the ImplantLibDlg (again, if open)
    		if (m_ImplantLibraryDlg != null) {
        		m_ImplantLibraryDlg.onCancel();
    			m_ImplantLibraryDlg = null;
    			RxLogWriter.LOG.debug("setImplantLibDlgVisible() - implant library dialog closed and destroyed");
    		}
    	}
    }	

    /**
     * This method allows to show a dialog which shall edit the properties
     * of the currently selected implant
     * @param source
     */
    public void setImplantPropSource(JToggleButton source) {
    	// Creating the properties dialog also creates the library dialog if it is missing.
    	if (m_ImplantPropDlg == null) {
    		initImplantPropDlg();
    	}

    	// Update implant dialog selections to current implant
    	initImplantLibraryImplant();
    	
    	m_ImplantPropDlg.setSource(source);

    }
    
    private void initImplantPropDlg()
    {
		// check/init Implant Library dialog as well
    	if (m_ImplantLibraryDlg == null) {
    		// The library dialog must exist first, since the properties dialog is constructed with
    		// it.
    		initImplantLibraryDlg();
    	}
    	
    	m_ImplantPropDlg = new ImplantPropertiesDlg(
    			m_ParentFrame.getDialogParent(), 
    			this, 
    			m_ImplantLibraryDlg,
    			null,
    			false,
    			true);
    	  
    	// Update implant dialog selections to current implant
        initImplantLibraryImplant();
    }    

	/**
	 * Returns true only when the properties dialog was shown. With b true the dialog must already
	 * exist; setImplantPropSource creates it. Unlike setImplantLibDlgVisible, hiding releases the
	 * feature whatever the state of the library dialog. When setValues refuses, the feature is
	 * also released and false is returned without closing either dialog.
	 */
	public boolean setImplantPropDlgVisible(boolean b) {
    	// check for acquired licensed features - either Romexis implants plugin or cad/cam
    	if (b && m_hasImplantLibraryLicense < 0) {
    		boolean gotLicense = false;
    		int[] featureCodes = new int[] {126, 104};
    		for (int fc : featureCodes) {
    			gotLicense = m_ParentFrame.getIRxApplication().acquireLicensedFeature(fc);
        		if (gotLicense) {
        			m_hasImplantLibraryLicense = fc;
        			break;
        		}
    		}
    		if (!gotLicense) {
    			JOptionPane.showMessageDialog(m_ParentFrame.getMainFrame(), 
    					ResApp.MSG_MAX_NUM_USERS_REACHED,
    					ResApp.T_CANT_GET_LICENSE, JOptionPane.WARNING_MESSAGE);
    			return false;
    		}
    	} else if (!b) {
    		if (m_hasImplantLibraryLicense > 0)
    			m_ParentFrame.getIRxApplication().releaseLicensedFeature(m_hasImplantLibraryLicense);
    		m_hasImplantLibraryLicense = -1;
    	}
    	    	
    	RxLogWriter.LOG.debug("setImplantPropDlgVisible " + b);
    	// check values of the dialog;
    	// intercept "Cancel" pressing when arranging screen windows
    	if (b && m_ImplantPropDlg.setValues()) {
    		// Update implant lib dialog selections to current implant on Opening
    		// the implant dialog
    		if (m_ImplantLibraryDlg != null)
    			m_ImplantLibraryDlg.setCurrentImplant(m_ImplantControl.getCurrentImplant());

    		// now open the Implant Properties dialog with the actual values
    		m_ImplantPropDlg.setCurrentImplant(m_ImplantControl.getCurrentImplant());    		

    		m_ImplantPropDlg.setVisible(b);
    		m_ImplantPropDlg.toFront();
    		// Closing the properties dialog always releases the feature. Once the close event has
    		// been dispatched, it also disposes the library dialog, so both close together.
    		m_ImplantPropDlg.addWindowListener(
    				new WindowAdapter() {
    					@Override
    					public void windowClosed(WindowEvent e) {
    			    		// check for acquired licensed features - either Romexis implants plugin or cad/cam
    						if (m_hasImplantLibraryLicense > 0)
    	    					m_ParentFrame.getIRxApplication().releaseLicensedFeature(m_hasImplantLibraryLicense);
    						m_hasImplantLibraryLicense = -1;
    						
    						SwingUtilities.invokeLater(new Runnable() {
    							@Override
    				            public void run() {
    								m_ImplantPropDlg = null;
    								RxLogWriter.LOG.debug("setImplantPropDlgVisible() - implant property dialog closed and destroyed");

    								// Close also the ImplantLibDlg (again, if open)
    					    		if (m_ImplantLibraryDlg != null) {
    					    			m_ImplantLibraryDlg.dispose();
    					    			m_ImplantLibraryDlg = null;
    					    			RxLogWriter.LOG.debug("setImplantLibDlgVisible() - implant library dialog closed and destroyed");
    					    		}
    							}
    						});
    					}
    				});
    		
    		RxLogWriter.LOG.debug("setImplantLibDlgVisible() - Implant property dialog closed and destroyed");
    		// dialog was built and setVisible(true) was called properly - return true
    		return true;
    	}

    	// something went wrong: cancel pressed, or dialog was not set visible or dialog was closed
    	if (!b) {
    		// Close the ImplantPropDlg if open
    		if (m_ImplantPropDlg != null) {
        		m_ImplantPropDlg.onCancel();
    			m_ImplantPropDlg = null;
    			RxLogWriter.LOG.debug("setImplantLibDlgVisible() - implant library dialog closed and destroyed");
    		}
    		// Close also the ImplantLibDlg (again, if open)
    		if (m_ImplantLibraryDlg != null) {
        		m_ImplantLibraryDlg.onCancel();
    			m_ImplantLibraryDlg = null;
    			RxLogWriter.LOG.debug("setImplantLibDlgVisible() - implant property dialog closed and destroyed");
    		}
    	}
    	// Reached both on a hide and on a show that setValues refused; either way no feature stays
    	// held.
    	if (m_hasImplantLibraryLicense > 0)
			m_ParentFrame.getIRxApplication().releaseLicensedFeature(m_hasImplantLibraryLicense);
		m_hasImplantLibraryLicense = -1;
    	
		// dialog was created but setVisible(false) was called, or cancel was pressed (Interception) - return false
		return false;
    	
	}	


    
    /**
     * Specify one implant as the one currently being displayed and used
     */
    public void setCurrentImplant(CImplant implant) {
    	m_ImplantControl.setCurrentImplant(implant);
    }
		
	/**
	 * Set adding implant action mode; notifies all listeners on event
	 */
	public void setImplantAdding(boolean yes) {
		fireModeChangeEvent(1, yes);
	}

	/**
	 * Set adding abutment action mode; notifies all listeners on event
	 */
	public void setAbutmentAdding(boolean yes) {
		fireModeChangeEvent(3, yes);
	}

	/**
	 * Register ModelChangeListener  
	 * @param ml
	 */
	@Override
	public void addModelChangeListener(ModelChangeListener ml) {
		m_ImplantControl.addModelChangeListener(ml);
	}
	
	/**
	 * Un-register ModelChangeListener
	 * @param ml
	 */
	public void removeModelChangeListener(ModelChangeListener ml) {
		m_ImplantControl.removeModelChangeListener(ml);
	}

	/**
	 * Register ActionStateChangeListener  
	 * @param mcl
	 */
	public void addModeChangeListener(ActionStateChangeListener mcl) {
		 // now check if this listener is already listed...
		 Object[] listeners = m_ModeChangeListeners.getListenerList();
	   	 // A listener equal to one already registered is ignored, so each listener is notified
	   	 // once per event.
	   	 for (int i = 0; i < listeners.length; i++) {
	   		if (listeners[i].equals(mcl)) {
	   			RxLogWriter.LOG.debug("ActionController:addModeChangeListener:already a listener:" + mcl.getClass().getName());
	   			return;
	   		}
		 }
		m_ModeChangeListeners.add(ActionStateChangeListener.class, mcl);
	}
	
	/**
	 * Un-register ActionStateChangeListener
	 * @param mcl
	 */
	public void removeModeChangeListener(ActionStateChangeListener mcl) {
		m_ModeChangeListeners.remove(ActionStateChangeListener.class, mcl);
	}
	
	/**
	 * Notify all registered listeners by a method dispatch
	 *
	 */
	protected void fireModeChangeEvent(int action, boolean on) {
		// Listeners are stored as class/listener pairs, hence the step of 2. The catch sits
		// outside the loop, so a listener that throws ends delivery for every listener registered
		// before it, and the error is only logged.
		try {
			ActionStateChangeEvent changeEvent = new ActionStateChangeEvent(this, action, on);

			// Guaranteed to return a non-null array
			Object[] listeners = m_ModeChangeListeners.getListenerList();
			// Process the listeners in reverse order
			for (int i = listeners.length-2; i>=0; i-=2) {
				if (listeners[i] == ActionStateChangeListener.class) {
					((ActionStateChangeListener)listeners[i+1]).actionModeChangePerformed(changeEvent);
				}
			}
		} catch (Throwable e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	@Override
	public void updateCurrentImplant(Implant implantService) {
		
	}

	@Override
	public IVoxelSource getAbutmentVoxelSource() {
		return null;
	}

	@Override
	public void removeMovementMatrix() {
		
	}

	@Override
	public void moveSurfaceOverlayAroundCenter(Matrix4d m) {
		
	}

	@Override
	public void updateMovementMatrix(Matrix4d m, boolean afterConfirm) {
		
	}

	public void updateCurrentSleeve(CSleeve sleeveService) {
		
	}

}
