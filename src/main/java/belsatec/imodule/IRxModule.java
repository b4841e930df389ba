package belsatec.imodule;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.embed.swing.SwingNode;
import javafx.scene.Node;

import javax.swing.JComponent;

import belsatec.iadmin.IAdminModule;

import ralradex.tools.RxLogWriter;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/** defines an image module provider the requirements to operate
 * in the Romexis application. */
public interface IRxModule {

	/* !!! WARNING NEVER CHANGE THESE */
	/** the default command for the home module */
	public static final String CMD_PATIENTS = "Patients";

	/**
	 * Like the other command values, this string identifies a module and must stay unchanged.
	 */
	public static final String CMD_FILES = "Files";

	public static final String CMD_APP_BOOK = "app_book";
	
	/** the default command for the clinic module */
	public static final String CMD_CLINIC = "Clinic";

	/** the Charting Module Command Key */
	public static final String CMD_RECORD = "record";
	
	//Sub modules of recordmodule
	public static final String CMD_XRAY = "2D";
	
	/**
	 * A sub-module of the record module, like CMD_XRAY.
	 */
	public static final String CMD_IMG3D = "3D";
	
	public static final String CMD_IMPLANT = "implant";

	
	/** For the manual education module */
	public static final String CMD_EDU = "Report";

	/** the CAD/CAM module command key. */
	public static final String CMD_CADCAM = "CAD/CAM";
	
	 // For the print preview module
	public static final String CMD_PRINT = "Print";
	/** the command for the Administration module */
	public static final String CMD_ADMIN = "Admin";

	/** the command for the Login/user panel module */
	public static final String CMD_LOGIN = "Login";

	/** the command for the Logout function */
	public static final String CMD_LOGOUT = "Logout";
	
	/** the command for the SmileDesign module */
	public static final String CMD_SMILEDESIGN = "SmileDesign";
	
	/** the command for the Model Analyser module */
	public static final String CMD_ORTHO = "ModelAnalyser";
	


	/** to be initialized by the app
	 * 
	 * @param iRxApplication the reference to the application interface. */
	void initModule(IRxApplication iRxApplication) throws Exception;
	
	/** register any imaging or other services here using the application instance. */
	void loadServices();
	
	/** Create the modern JavaFx UI panel for the module
	 */
	public default Node createFxUI() {
		// Null means the module provides no JavaFX UI.
		return null;
	}

	/** retrieve the SwingNode to the 'classical' Swing module.
	 * 
	 * @return */
	public default SwingNode getSwingNode() {
		// Null means the module provides no Swing node.
		return null;
	}

	/** return the submodules of this module */
	public default String[] getSubModules() {
		// Returns null, not an empty array, when there are no sub-modules.
		return null;
	}

	/** select the sub-module of this module.
	 * 
	 * @param name
	 * @return */
	public default boolean setSubModule(String name) {
		// False means nothing was selected; by default there are no sub-modules to select.
		return false;
	}

	/** the user action may also select the module and this
	 * should be able to define what is selected in the now long-lived
	 * module, so that new commands will be sent to that
	 * current item only...
	 * 
	 * @return index of the selected sub-module, -1 if none */
	public default int getSelectedSubModule() {
		return -1;
	}

	/** set the image id so that it may be queried by the long-lived modules.
	 * 
	 * @param imageid */
	public default boolean setSelectedWithImage(int imageid) {
		// False by default, meaning the module does not keep the image id.
		return false;
	}

	/* one can also pass buttons, if e.g. prep, write is used... */
	/** a quick way to make scripted user-actions on the UI of the module.
	 * 
	 * @param btn the AbstractButton name of the button to be pressed. */
	public default void pressButton(String btn) {
		// Only logs at debug level, so an unsupported press is otherwise ignored.
		RxLogWriter.LOG.debug("IRxModule:pressButton:" + btn + ":not implemented!");
	}

	void createUI();

	/**
	 * @return true when the UI creation is done and the main panel should be enabled.
	 */
	boolean createUIDone();

	/** exit the module, release all allocated resources.
	 * 
	 * Doesn't need to check whether can be closed or not! */
	void exitModule();

	/** get the view's (e.g. file dialog) title or the <em>id</em> in the Romexis client.
	 * 
	 * @return the name, required by the HeavyClientApp to assign the right menu item. */
	String getName();

	/** the splash screen requires this. */
	int getHelpCode();
	
	
	/** Returns the permission codes that might make this module to be disabled if not
	 * granted...
	 */
	default int[] getDisablingPermissionCodes() { return new int[] {}; }

	/** marks this module as the selected one. */
	void setSelected();

	/** gets the user interface component to be added to the app.
	 * 
	 * @return Swing component of the module */
	JComponent getMainPanel();

	/** gets the module required by the application for modules with their own windows.
	 * 
	 * @return null if the module has no specific JFrame for visual related operations. */
	IAdminModule getAdminModule();

	/**
	 * @return whether a module has or not a specific UI feature for administration
	 */
	public default boolean hasAdminModule() {
		// Defaults to true even though getAdminModule may still return null, so callers should
		// check both.
		return true;
	}

	/**
	 * @return returns needs patient == needs to have selected patient.
	 */
	boolean needsPatient();

	/** ask this module to save its all changes of all mods it knows
	 * and ask the user where necessary.
	 * 
	 * @return true if can close */
	boolean canClose();

	/** the current patient is set by the HeavyClientApp. */
	void setPatient(CPatient cpatient);

	/** tells the current user.
	 * 
	 * @param cuser (optional). */
	void setUser(CUser cuser);

	/**
	 * @return string message asking of that module is busy on the background. null if not.
	 */
	public String isBusyOnBackground();

	/** releases the guard on the license... eventually quits the guarding service.
	 * Those modules that use a protected library, such as DRG, should override this.
	 */
	public default void releaseLicenses() {};

	
	/**
	 * Should implement on modules with tabbed panels, so that clients can interact on the selection process 
	 * independently from the vendor's implementation mechanism
	 * @return - the writable property of the underlying component or null if the submodule is not able to
	 * expose itself in this manner   
	 */
	default SimpleIntegerProperty selectedSubModuleProperty() {
		// Null by default, so callers must fall back on setSubModule and getSelectedSubModule.
		return null;
	}
	

}
