package renvitec.smiledesign;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.util.LinkedList;
import java.util.prefs.Preferences;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.filechooser.FileFilter;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxCommand;
import belsatec.imodule.RxCommandExecutor;
import belsatec.imodule.RxCommandKey;
import belsatec.imodule.RxSwingCommand;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import belsatec.ui.UndoManager;
import belsatec.ui.UndoManagerDropDownListUI;
import belsatec.uikit.UITools;
import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IImage;
import renvitec.smiledesign.interfaces.ITeethLibrarySelectionListener;
import renvitec.smiledesign.ui.IntraObjectBrowserGroup;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.smiledesign.ui.SilhuetteObjectBrowserGroup;
import renvitec.smiledesign.ui.SmileAreaObjectBrowserGroup;
import renvitec.smiledesign.ui.SmileDesignStl;
import renvitec.smiledesign.ui.TeethLibraryUI;
import renvitec.smiledesign.ui.TeethSelectionListDialog;
import renvitec.ui.HidingToolPanel;
import renvitec.ui.MainImageFrame;
import renvitec.ui.ObjectBrowserPanel;
import ralradex.tools.RxLogWriter;

import sellemex.iclient.IImageLoadListener;
import sellemex.types.CImageOp;

public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener {

	protected MainImageFrame m_ImageFrame;
	protected IRxApplication m_App;
	public Project m_Project;

//-------------------------------------------------------------------------------------------------------------	
//Teeth  model controllers and view settings 
	
	private ImageControlHandler  m_ImageControlHandler = null;
	private ImagePaint m_TeethContolPaintListener;


	private IPermissionService m_PermissionService;
	
	private TeethHolderController m_TeethHolderController;

	/**
	 * These lists are searched by button name when commands are executed.
	 */
	LinkedList<AbstractButton> m_ImportButtons = new LinkedList<>();
	LinkedList<AbstractButton> m_OutputButtons = new LinkedList<>();

	private UndoManager m_UndoManager;
	

	protected void onExportSTL() {
		if ( !m_PermissionService.authorizedForExport() )
			return;
		if ( !isImageOpen() )
			return;
		
		// The file chooser is shown in the system look and feel. The Romexis look and feel is
		// restored after the dialog, whether or not a file was approved.
		UITools.setSystemLookAndFeel();

		File chosenFile = null;
		String lastUsedFolder = "";
		Preferences prefs = Preferences.userRoot().node(getClass().getName());

		{
			// The chooser starts at the stored location, or at the working directory's absolute
			// path when nothing is stored yet.
			JFileChooser jfc = new JFileChooser(prefs.get("Romexis.SmileDesign.LastUsedFolder", new File(".").getAbsolutePath()));
			jfc.setDialogType(JFileChooser.SAVE_DIALOG);
			jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			jfc.setDialogTitle("SmileDesign STL export to file");

			jfc.setApproveButtonText("OK");
									
			jfc.addChoosableFileFilter(new FileFilter() {
				private String description = "All Files (*.*)";
				private String extension = "*";
				@Override
				public String getDescription() {
					return description;
				}

				@Override
				public boolean accept(File pathname) {
					// Directories always pass so the user can still navigate; a null entry is
					// rejected.
					if (pathname == null)
						return false;
					if (pathname.isDirectory())
						return true;
					return pathname.getName().toLowerCase().endsWith(extension);
				}
			});
			int iRet = jfc.showSaveDialog(getDialogParent());

			if ( JFileChooser.APPROVE_OPTION == iRet ) {
				chosenFile = jfc.getSelectedFile();
				// The full path of the chosen entry is stored, not its parent folder, and the next
				// export opens the chooser from it.
				String folderName = jfc.getSelectedFile().getAbsolutePath();
				prefs.put("Romexis.SmileDesign.LastUsedFolder", folderName);
			}

		}
		
		UITools.setRomexisLookAndFeel();
		if(chosenFile != null){
		String filename = chosenFile.getAbsolutePath();
        // The suffix test ignores case, so "model.STL" is kept while "model" becomes "model.stl".
        if (!filename.toLowerCase().endsWith(".stl")){
        	filename += ".stl";
        }
		
		exportSTL(filename);
		}
	}

	public void exportSTL(String filename){
		if ( m_Project == null ||m_Project.getShell() == null )
			return;

		// The suffix is normalised again here because callers may pass a name directly. A name
		// that already ends in .stl is left as it is.
		File peerFile = new File(filename);
		if (peerFile != null) {
		      String filenameString = peerFile.getAbsolutePath();
		      if(!filenameString.toLowerCase().endsWith(".stl")){
		    	  filenameString += ".stl";
		      }
		    peerFile = new File(filenameString);
		}	
		boolean bExportOK = false;
		Shell shell = (Shell)m_Project.getShell();
		
		TeethHolder th = shell.getTeethHolder();
		if ( th == null) {
			// Without a teeth holder nothing is exported, and only this hint is shown, not the
			// failure dialog.
			JOptionPane.showMessageDialog(null, ResImg.L_CREATE_TEETH_SILHOUETTES_FIRST);
			return;
		}
		bExportOK = SmileDesignStl.exportSTL(th,  peerFile);

		if ( !bExportOK ){
			JOptionPane.showMessageDialog(getDialogParent(), "Smile Design STL Export failed", "Romexis Smile Design", JOptionPane.ERROR_MESSAGE);		
		}  		
	}
	
	public Shell getShell() {		
		if ( m_Project == null ) 
			return null;
		return (Shell)m_Project.getShell();
	}	

	/**
	 * Any exception stops the remaining steps. It is only logged at debug level, and callers never
	 * see it.
	 */
	private void closeAllDialogs() {
		try {
			if ( m_ImageFrame != null ) {				
				LinkedList<ImageControl> controlList = m_ImageFrame.getImageControls();
				// Clone brush mode is switched off only when the frame holds at least one image
				// control.
				if ( controlList != null && controlList.size() > 0) {
					ImageControl ctrl = getImageControl();
					if ( ctrl != null )
						ctrl.onCloneBrushMode(false, null);
				}				
				UndoManager undo = getUndoManager();
				if ( undo != null )
					undo.hideUI();
				setButtonState(202, false);
				TeethLibraryUI.hideLibrary();	
			}
		} catch ( Exception ex ) {
			RxLogWriter.LOG.debug(ex);
		}
	}
	
	SilhuetteObjectBrowserGroup m_ObjectBrowserSilhuetteGroup;
	IntraObjectBrowserGroup m_ObjectBrowserIOGroup;
	SmileAreaObjectBrowserGroup m_ObjectBrowserSmileGroup;
	ObjectBrowserPanel m_ObjectBrowserPanel;
	
	private final String OB_SILHUETTE = "SD_SILHUETTE";
	
	/**
	 * The panel and its three groups are built once. Later calls only refresh them, and
	 * onContentChanged then runs twice.
	 */
	private void addObjectBrowser() {
		if ( m_ObjectBrowserSilhuetteGroup != null ) {
			m_ObjectBrowserSilhuetteGroup.updateContent();			
		}			
		if ( m_ObjectBrowserIOGroup != null ) {
			m_ObjectBrowserIOGroup.updateContent();
		}
		if ( m_ObjectBrowserSmileGroup != null ) {
			m_ObjectBrowserSmileGroup.updateContent();
		}
		if ( m_ObjectBrowserPanel != null ) {
			m_ObjectBrowserPanel.onContentChanged();
		}
		
		if ( m_ObjectBrowserPanel == null) {
			m_ObjectBrowserPanel = m_ImageFrame.createObjectBrowser( OB_SILHUETTE, m_ImageFrame.getToolsHolderPanelWidth() );
			m_ObjectBrowserPanel.setParent(m_ImageFrame.getToolsHolderPanel());
			m_ObjectBrowserPanel.setId("SMILEDESIGN.OBJECT_BROWSER");
					
			m_ObjectBrowserSilhuetteGroup = new SilhuetteObjectBrowserGroup(this);
			m_ObjectBrowserSilhuetteGroup.setListener(m_ObjectBrowserPanel);
			m_ObjectBrowserSilhuetteGroup.createObjectBrowserGroup();
			m_ObjectBrowserSilhuetteGroup.setId("SMILEDESIGN.SILHOUETTE");
			
			m_ObjectBrowserSmileGroup = new SmileAreaObjectBrowserGroup(this);
			m_ObjectBrowserSmileGroup.setListener(m_ObjectBrowserPanel);
			m_ObjectBrowserSmileGroup.createObjectBrowserGroup();
			m_ObjectBrowserSmileGroup.setId("SMILEDESIGN.SMILEAREA");
			
			
			m_ObjectBrowserIOGroup = new IntraObjectBrowserGroup(this);
			m_ObjectBrowserIOGroup.setListener(m_ObjectBrowserPanel);
			m_ObjectBrowserIOGroup.createObjectBrowserGroup();
			m_ObjectBrowserIOGroup.setId("SMILEDESIGN.INTRA");		
			
			
			// The display order is silhouette, an 8 pixel gap, intraoral, then smile area, which
			// differs from the creation order.
			m_ObjectBrowserPanel.addGroup( m_ObjectBrowserSilhuetteGroup);
			m_ObjectBrowserPanel.add(Box.createVerticalStrut(8));
			
			m_ObjectBrowserPanel.addGroup(m_ObjectBrowserIOGroup);
			
			m_ObjectBrowserPanel.addGroup(m_ObjectBrowserSmileGroup);
			HidingToolPanel m_HidingPanel = m_ImageFrame. getHidingToolPanel("TP.SMILE_DESIGN");
			m_HidingPanel .addPanel(m_ObjectBrowserPanel);
			m_HidingPanel.setPanelActionListener(m_ObjectBrowserPanel);	
			// The parent moves from the tools holder panel to the hiding panel that now contains
			// it.
			m_ObjectBrowserPanel.setParent(m_HidingPanel );	
		}
		m_ObjectBrowserPanel.onContentChanged();		
	}
	
	private  void onCreateTeethHolderWithFacialAnalysis()  {		

		if ( m_Project== null || m_Project.getShell() == null)
			return;
		
		int type = 113; // facial analysis silhouette command
		// An empty id means no library shape is used.
		String uuid = new String();// no UUID for the library - used for Facial Analysis
		
		boolean bTeethHolderAlreadyExits = m_Project.getShell().getTeethHolder() != null; 
		// The last argument is true only when no teeth holder exists yet.
		onTeethHolderCreate(type, uuid, !bTeethHolderAlreadyExits);

		finishCurrentControl();		
		
	}
	
	
	/**
	 * This never creates the browser, so it does nothing before addObjectBrowser has run.
	 */
	private void updateObjectBrowser() {
		if ( m_ObjectBrowserSilhuetteGroup != null ) {
			m_ObjectBrowserSilhuetteGroup.updateContent();			
		}			
		if ( m_ObjectBrowserIOGroup != null ) {
			m_ObjectBrowserIOGroup.updateContent();
		}
		if ( m_ObjectBrowserSmileGroup != null ) {
			m_ObjectBrowserSmileGroup.updateContent();
		}
		
		if ( m_ObjectBrowserPanel != null ) {
			m_ObjectBrowserPanel.revalidate();
			m_ObjectBrowserPanel.onContentChanged();		
			m_ObjectBrowserPanel.repaint();
		}		
	}

	public void deleteIntraImage() {	
		if ( m_Project == null || m_Project.getShell() == null )
			return;
		Shell shell = (Shell)m_Project.getShell();

		IImage image = shell.getIntraImage();
		if ( image != null ) {
			RxLogWriter.LOG.debug( " deactivating image id: " + image.getId() + " from shell: " + shell.getId() );
			onDeactivateImage(shell, image);
		}
	}

	boolean m_TeethLibraryListVisible = false;

	private TeethSelectionListDialog m_TeethLibraryList;

	public void showTeethLibraryDialog(boolean visible) {
		if ( visible ) {
			// The dialog is rebuilt when the dialog parent has changed, and the old one is
			// disposed first.
			if ( m_TeethLibraryList == null || m_TeethLibraryList.getParentFrame() != getDialogParent() ) {
				closeTeethLibrary(); //close library for previous parent
				createTeethLibraryDialog(getDialogParent());
			}
		}
		if (m_TeethLibraryList != null)
			m_TeethLibraryList.setVisible(visible); 
		// The requested state is recorded even when no dialog exists.
		m_TeethLibraryListVisible = visible;

	}


	public boolean isTeethLibraryVisible() {
		return m_TeethLibraryListVisible;
	}

	public Dialog getTeethLibraryDialog() {
		return m_TeethLibraryList;
	}

	public void createTeethLibraryDialog() {			
		createTeethLibraryDialog( getDialogParent());
	}


	public void createTeethLibraryDialog(Frame frame) {
		// TeethLibraryUI is shared, so the app and the frame are reset on every call. The dialog
		// and its selection listener are created only while no dialog is held.
		TeethLibraryUI lib  = TeethLibraryUI.getInstance();		
		lib.setApp(m_App);
		lib.setFrame(frame);
		if ( m_TeethLibraryList == null ) {
			m_TeethLibraryList = lib.createTeethListDialog( true);
			lib.addActionListener(new ITeethLibrarySelectionListener() {
				@Override
				public void onSelected(TeethLibraryUI.TeethLibraryElement t) {
					// Library selections are ignored while no image is open.
					if ( !isImageOpen() )
						return;
					RxLogWriter.LOG.debug("SmileDesignUI: got selection from Library: " + t.title + " shapeId: " + t.shapeId );
					// selected state, silhouette from library command
					onTeethHolder(1, 118, t.shapeId);
				}				
			});
		}
		
	}

	/**
	 * The controller is disabled and the current control finished before its paint listener is
	 * unregistered.
	 */
	public void setTeethEditModeOff() {
		onDisableController(m_TeethHolderController, m_TeethContolPaintListener);
		finishCurrentControl();
		if ( m_TeethContolPaintListener != null &&  m_ImageControlHandler != null )
		{
			m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
		}		
	}


	/**
	 * Calibration switches teeth editing off and hides the overlays. Leaving calibration shows
	 * them again but does not re-enable editing.
	 */
	public void onCalibrationModeStarted(boolean bSelected) {
		if ( bSelected ) {
			setTeethEditModeOff();
			onShowIntraOral(0);
			showTeeth(false);
			showSmile(false);
			
		} else {
			onShowIntraOral(1);
			showTeeth( true );
			showSmile( true );				
		}
	}	
	

	public void closeTeethLibrary() {
		if ( m_TeethLibraryList != null ) {
			m_TeethLibraryList.dispose();
			m_TeethLibraryList = null;
			TeethLibraryUI.hideLibrary();
		}
	}

	private int m_UpperLIpShadowSliderValue = 0;
	private int m_BackTeethShadowSliderValue = 0;
	
	public void setUpperLipShadowSliderValue(int val) {
		// The value is kept even without a teeth holder. It is applied and repainted only when a
		// holder exists.
		m_UpperLIpShadowSliderValue = val;
		Shell shell = (Shell)m_Project.getShell();		
		if ( shell!= null ) {
			TeethHolder th = shell.getTeethHolder();
			if ( th != null ) {
				th.setUpperLipShadowValue(m_UpperLIpShadowSliderValue);		
				repaintView();
			}
		}
	}

	public void setBackTeethShadowSliderValue(int val) {
		m_BackTeethShadowSliderValue = val;
		Shell shell = (Shell)m_Project.getShell();		
		if ( shell!= null ) {
			TeethHolder th = shell.getTeethHolder();
			if ( th != null ) {
				th.setBackTeethShadowValue(m_BackTeethShadowSliderValue);		
				repaintView();
			}
		}
	}
		
	protected void onRedoButton(int state, AbstractButton source) {
		// The undo manager is fetched lazily and cached for later clicks.
		if ( m_UndoManager == null  ) {
			m_UndoManager = getUndoManager();
		}
		if ( m_UndoManager != null)
			m_UndoManager.RedoLast();
		// A toggle source is cleared so the button behaves like a push button.
		if ( source instanceof JToggleButton) {
			JToggleButton btn = (JToggleButton) source;
			btn.setSelected(false);
		}		
	}


	protected void onUndoButton(int state, AbstractButton source) {
		if ( m_UndoManager == null  ) {
			m_UndoManager = getUndoManager();
		}
		if ( m_UndoManager != null)
			m_UndoManager.UndoLast();	
		
		if ( source instanceof JToggleButton) {
			JToggleButton btn = (JToggleButton) source;
			btn.setSelected(false);
		}
	}
	
	
	protected void onUndoListButton(int state, JToggleButton source) {
		// The toggle is cleared at once, so it acts as a push button that only opens the undo
		// list.
		source.setSelected(false);
		source.repaint();
		source = null;
		ImageControl ctr; 
		
		if ( m_UndoManager == null  ) {
			// This runs only on the first use. The drop-down UI is parented to the image control;
			// later calls parent it to the image panel.
			m_UndoManager = getUndoManager();
			ctr = getImageControl();
			ctr.getImagePanel();
			if ( m_UndoManager.getUI() instanceof UndoManagerDropDownListUI) {
				UndoManagerDropDownListUI ui = (UndoManagerDropDownListUI)m_UndoManager.getUI();				
				ui.setParent(ctr); // temporary make ImageControl the parent
			}
		}
		if ( m_UndoManager != null) {
			// These final copies let the anonymous Runnables below capture the manager and the
			// control.
			final UndoManager undoManager = m_UndoManager;
			ctr = getImageControl();
			if ( m_UndoManager.getUI() instanceof UndoManagerDropDownListUI ) {
					UndoManagerDropDownListUI ui = (UndoManagerDropDownListUI)undoManager.getUI();
					if ( ui != null)
						ui.setParent(ctr.getImagePanel()); // set the ParentUI explicitly
			}
			if (ctr != null){
					final ImageControl imageControl = ctr;
					 // Each invokeLater defers its step behind events already queued, so setParent
					 // runs two event cycles after this handler and showUI one cycle after that.
					 // The drop-down therefore opens only after the toggle's deselect and repaint,
					 // and after the parent assignment, have been processed.
					 EventQueue.invokeLater(new Runnable() {
						 public void run() {
							 EventQueue.invokeLater(new Runnable() {
								 public void run() {
									 undoManager.setParent(imageControl.getImagePanel()); 		
										EventQueue.invokeLater(new Runnable() {
											 public void run() {
												 undoManager.showUI(null); 	
											 };
										});	  						 
								 };
							});
						}
					});
			}
		}
	}
	


	private void createUndoCommandAlignCrop(LayerImage faceImage,
			CImageOp opRotateAndScale1, CImageOp opRotateAndScale2,
			CImageOp opCrop1, CImageOp opCrop2, ImageControl imageControl) {
		AutoAlignUndo.createAlignCropUndoStep(faceImage.getDecodedImage(), 
				opRotateAndScale1, opRotateAndScale2, opCrop1, opCrop2, imageControl);
	}	
	/**
	 * This uses m_ImageFrame, so the frame must be set before commands are registered.
	 */
	private void registerCommands(){
		RxCommandExecutor.register(RxCommandKey.SmileDesignUI.OPEN_SD_IMPORT_DLG, getCommandOpenSDImportDlg());
		RxCommandExecutor.register(RxCommandKey.SmileDesignUI.SET_ALIGN_SMILE_ON, m_ImageFrame.getCommandAlignSmile());
		RxCommandExecutor.register(RxCommandKey.SmileDesignUI.SET_CALIBRATE_ON, m_ImageFrame.getCommandCalibrate());
		RxCommandExecutor.register(RxCommandKey.SmileDesignUI.SET_TEETH_SILHOUETTE_ON, m_ImageFrame.getCommandTeethSilhouette());
		RxCommandExecutor.register(RxCommandKey.SmileDesignUI.SET_DEFINE_SMILE_AREA_ON, m_ImageFrame.getCommandDefineSmileArea());
		RxCommandExecutor.register(RxCommandKey.SmileDesignUI.SET_SHOW_COMPARE_ON, m_ImageFrame.getCommandShowCompare());

		RxCommandExecutor.register(RxCommandKey.SmileDesignUI.CREATE_SD_REPORT, getCommandCreateSDReport());					
	}

	private IRxCommand getCommandCreateSDReport() {
		return new RxSwingCommand( () -> {
			AbstractButton btn = null;
			// The button is looked up by name, and the last match wins. The click fires only when
			// the button is enabled and not already selected, so a repeated command has no effect.
			for(AbstractButton button: m_OutputButtons) {
				if(button.getName().equals(ResImg.L_CREATE_REPORT)) {
					btn = button;
				}
			}
			if(btn != null && btn.isEnabled() && !btn.isSelected()) {
				btn.doClick();
			}
		});
	}

	private IRxCommand getCommandOpenSDImportDlg(){
		return new RxSwingCommand( () -> {
			AbstractButton btn = null;
			for(AbstractButton button: m_ImportButtons) {
				if(button.getName().equals(ResImg.L_IMPORT)) {
					btn = button;
				}
			}
			if(btn != null && btn.isEnabled() && !btn.isSelected()) {
				btn.doClick();
			}
		});
	}
}
