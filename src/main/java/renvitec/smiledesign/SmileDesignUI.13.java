package renvitec.smiledesign;
import java.awt.Desktop;
import java.io.File;
import belsatec.imodule.IRxApplication;
import belsatec.tools.IPermissionService;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import belsatec.ui.UndoManager;

import sytavio.enums.AttributeType;
import renvitec.smiledesign.controllers.ControlWithPointsController;
import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;
import renvitec.ui.AttachmentPanel;

import ralradex.interfaces.IUndoCommandExecute;
import ralradex.tools.RxLogWriter;
import ralradex.tools.UndoCommand;

import sellemex.iclient.IImageLoadListener;
import sellemex.smiledesign.SmileDesignReportData;
import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Hosts the smile design editing UI. It keeps one active SmileArea with its controller and paint
 * listener, and records undo commands for creating and deleting smile areas and teeth holders. It
 * also saves the report as a patient attachment.
 */
public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener {

	/** 
	 * set this boolean to TRUE for debug-messages
	 */
	public static boolean DEBUG 				= false;

	
	private IController m_Controller;
	private IControl m_Control;

	private IControl m_SmileAreaControl;
	private ControlWithPointsController m_SmileAreaController;

	
	protected CPatient m_Patient;
	public Project m_Project;
	private ImagePaint m_SmileAreaPaintListener;
	private ImageControlHandler m_ImageControlHandler = null;
	private IPermissionService m_PermissionService;
	protected CUser m_CUser;
	protected IRxApplication m_App;

	/**
	 * Saving requires print permission and an open image; otherwise nothing happens.
	 */
	protected void onSaveReport() {
		if (!m_PermissionService.authorizedForPrinting())
			return;
		
		if (!isImageOpen())
			return;
		if (!isImageOpen())
			return;

		// finish current control and store data for selected image
		finishCurrentControl();
		SmileDesignReportDlg2 dlg = new SmileDesignReportDlg2(getDialogParent(), m_App.getImagingProxy(),m_App.getBaseProxy(), m_Patient, m_CUser);
		// Report content is built when the dialog asks for it, not up front.
		dlg.setReportDataProvider(new ReportDataProvider() {
			@Override
			public SmileDesignReportData getReportData() {
				// get data for dialog from provider
				SmileDesignReportData data = createReportContent();
				return data;
			}
		});
		dlg.setVisible(true);

		// Only a dialog result of 0 with an existing file leads to saving and opening.
		if (dlg.getReturnValue() == 0) {
			File file = dlg.getFile();
			if (file != null && file.exists()) {
				// Attaching and opening are in separate try blocks, so a failure in one is logged
				// and does not prevent the other.
				try {
					RxLogWriter.LOG.debug("Saving report as atachment for the patient");
					AttachmentPanel.insertAttachment(m_App, file, "Smile Design Report",
							AttributeType.getTag(AttributeType.CUSTOM));
				} catch (Exception e) {
					RxLogWriter.LOG.catching(e);
				}
				try {
					Desktop dt = Desktop.getDesktop();
					dt.open(file);
				} catch (Exception e) {
					RxLogWriter.LOG.catching(e);
				}
			}
		}

	}

	 
	/**
	 * The view position is saved and the active control finished before controllers are released,
	 * while they still hold the current state.
	 */
	public void onCloseShell() {
		// finish current control and store data for selected image
		saveImageViewPosition();
		finishCurrentControl();
		
		// unregister all controllers
		releaseAllCurrentControls();
	}

	//prevent multiple creation
	private UndoManager m_UndoManager;
	
	/**
	 * initializes the undo manager
	 */
	public void enableUndoManager() {
		// Only the first call creates and attaches the manager; later calls do nothing.
		if (m_UndoManager == null){
			RxLogWriter.LOG.debug("SmileDesignUI::enableUndoManager(): getting instance");
			m_UndoManager = getUndoManager();
			m_UndoManager.setFrame(m_App.getMainFrame());
			RxLogWriter.LOG.debug("SmileDesignUI::enableUndoManager(): showUI");
		}
	}

	/**
	 * This function handles undo / redo for deleted SmileArea's
	 * 
	 * @param smileArea - SmileArea to be deleted
	 */
	private void createUndoCommandDeleteSmileArea(IControl smileArea) {

		// Without an undo manager, a smile area, a project or a shell, no command is recorded.
		if (m_UndoManager == null || smileArea == null || m_Project == null || m_Project.getShell() == null)
			return;
		
		// prepare controllers for undo
		SmileArea sa = ( SmileArea )smileArea;
		sa = sa.copy();
		// The snapshot is detached from its controller so the stored state keeps no reference to a
		// controller that is later disabled.
		sa.setContoller( null );
		// prepare old values
		SmileArea saOld = m_Project.getShell().getSmileArea();
		if( saOld != null ) {
			saOld = saOld.copy();
			saOld.setContoller( null );
		}
		if( DEBUG ) RxLogWriter.LOG.debug( "SmileDesignUI::createUndoCommandDeleteSmileArea() - create Undo Object: " + sa.getUUID() );
		
		// The command stores snapshots, not live objects. Later edits to the shell's smile area
		// therefore cannot change what undo or redo restores.
		UndoCommand cmd =  UndoCommand.createCmd( this, "ACP.CMD_DELETE", sa, saOld );
		
		cmd.setDesc("SmileArea: Delete");
		cmd.setExecutor( new IUndoCommandExecute() {
			// create commands
			@Override
			public void Redo(UndoCommand cmd) {
                if( DEBUG ) RxLogWriter.LOG.debug( "SmileDesignUI::createUndoCommandDeleteSmileArea() - Execute" );
                handleUndoCommandSmileArea(cmd, true);
            }
            @Override
            public void Undo(UndoCommand cmd) {
                if( DEBUG ) RxLogWriter.LOG.debug( "SmileDesignUI::createUndoCommandDeleteSmileArea() - Undo" );
                handleUndoCommandSmileArea(cmd, false);
            }
            @Override
            public void Dispose(UndoCommand cmd) {
                if( DEBUG ) RxLogWriter.LOG.debug( "SmileDesignUI::createUndoCommandDeleteSmileArea() - Dispose" );
            }
        } );
        // register the command with the Manager
        m_UndoManager.addCommand( cmd);
	}

	/**
	 * Creates a new controller for a SmileArea object
	 * 
	 * @param smile - SmileArea to attach the new controller to
	 */
	public void createSmileAreaController(SmileArea smile) {
		if (m_Project == null || m_Project.getShell() == null)
			return;
		
		// The previous controller is disabled and its data finished before its paint listener is
		// removed. Then the fields are cleared so no stale references survive into the new setup.
		onDisableController(m_SmileAreaController, m_SmileAreaPaintListener);
		finishCurrentControl();
		
		if (m_SmileAreaPaintListener != null) m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
		showTeeth(false);
        m_SmileAreaPaintListener = null;
		m_Control = m_SmileAreaControl = null;
		m_SmileAreaController = null;
		// create controller class for SmileArea
		ControlWithPointsController controller = null;
		Shell shell = (Shell)m_Project.getShell();
		// check if we have actually a SmileArea in place:
		SmileArea sa = shell.getSmileArea();
		// prepare controllers for undo
		if( sa != null ){
			// The replaced smile area is detached from its controller before it is removed from
			// the shell.
			sa.setContoller( null );
			RxLogWriter.LOG.debug( "createSmileAreaController: replace current SA :" +  sa.getUUID() );
		}
		shell.removeSmileArea();
		if( smile != null ) {
			RxLogWriter.LOG.debug( "createSmileAreaController: with the undo SA: " + ( ( smile==null )?"null" : smile.getUUID() ) );
			shell.addControls( smile );
		}
		ImageControl imageControl = getImageControl();
        m_SmileAreaPaintListener = new ImagePaint(shell, imageControl, smile);
		m_ImageControlHandler.registerPaintListener(m_SmileAreaPaintListener,20);

		smile.setVisible( true );
		controller = new ControlWithPointsController(imageControl, smile);
		controller.setScale(smile.getScale());
		controller.setDotScale(2.0);
		smile.setContoller(controller);
		smile.setSelected(true);
		m_Control = smile;
		m_Controller = controller;

		// update old references
		m_SmileAreaControl = smile;
		m_SmileAreaController = controller;

		// The teeth holder follows the new smile area, so teeth placement refers to the area being
		// edited.
		TeethHolder th = shell.getTeethHolder();
		if( th != null ) th.setSmileArea( smile );
		onEnableController(imageControl, m_Controller, 101 );

		imageControl.getImagePanel().repaint();

		// enable the like buttons
		setButtonState( 102, true );
		// disable teeth buttons
        showTeeth(false);

		// Marks the shell as changed so the new smile area is treated as unsaved work.
		shell.setModified();
		imageControl.repaint();
	}

	
	/**
	 * This function handles undo / redo for deleted SmileArea's
	 * 
	 * @param cmd - Undo command
	 * @param bRemove - flag to know whether we should create or delete SA's 
	 */
	private void handleUndoCommandSmileArea(UndoCommand cmd, boolean bRemove) {
		if ( bRemove ) {
            RxLogWriter.LOG.debug("handleUndoCommandSmileArea() - Redo");

            Shell shell = (Shell) m_Project.getShell();

            onDisableController(m_SmileAreaController, m_SmileAreaPaintListener);
    		finishCurrentControl();

            if (m_SmileAreaPaintListener != null) {
                m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
            }
            m_SmileAreaPaintListener = null;
        	m_Control = null;
        	m_SmileAreaControl = null;
        	m_SmileAreaController = null;
        	

			SmileArea sa = shell.getSmileArea();
			if( sa != null ) {
            	sa.setContoller( null );
				shell.removeSmileArea();
				
				RxLogWriter.LOG.debug("redo: remove current SA :" + sa.getUUID());
				ImageControl imageControl = getImageControl();
	            imageControl.repaint();
			}
			
			TeethHolder th = shell.getTeethHolder();
			if( th != null ) {
				// The holder is unlinked before the swap so it never points at the smile area that
				// was just removed.
				th.setSmileArea( null );
            }
			
            SmileArea smile = (SmileArea) cmd.getValue( "UndoValue" );
            // With no stored value the shell is left without a smile area, and the object browser
            // is not updated.
            if( smile == null ) return;
            // The stored value is copied each time, so it stays unchanged when the same command is
            // undone and redone repeatedly.
            smile = (SmileArea) smile.copy();

            if( smile != null ) {
            	RxLogWriter.LOG.debug( "redo: with the undo SA: " + ( ( smile == null )?"null" : smile.getUUID() ) );
    			shell.addControls( smile );
            }

            ImageControl imageControl = getImageControl();
            m_SmileAreaPaintListener = new ImagePaint( shell, imageControl, smile );
            m_ImageControlHandler.registerPaintListener( m_SmileAreaPaintListener, 20 );

            smile.setVisible( true );
            
			th = shell.getTeethHolder();
			if( th != null ) th.setSmileArea( smile );

            m_Control = smile;
        	m_SmileAreaControl = smile;
			// m_Controller is not reassigned here, so the controller passed on is whichever one
			// was active before.
			onEnableController( imageControl, m_Controller, 101 );
            imageControl.getImagePanel().repaint();
            shell.setModified();
    		imageControl.repaint();
		}else {
            RxLogWriter.LOG.debug("handleUndoCommandSmileArea() - Undo");

            onDisableController(m_SmileAreaController, m_SmileAreaPaintListener);
    		finishCurrentControl();
    		
            if (m_SmileAreaPaintListener != null) {
                m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
            }
            m_SmileAreaPaintListener = null;
        	m_Control = null;
        	m_SmileAreaControl = null;
        	m_SmileAreaController = null;
        	
            Shell shell = (Shell) m_Project.getShell();
            
			SmileArea sa = shell.getSmileArea();
			if( sa != null ) {
            	sa.setContoller( null );
				RxLogWriter.LOG.debug("undo: replace current SA :" + sa.getUUID() );
			}
			shell.removeSmileArea();
            SmileArea smile = (SmileArea) cmd.getValue( "UndoValue" ); 
            smile = (SmileArea) smile.copy();

            if( smile != null ) {
            	RxLogWriter.LOG.debug( "undo: with the undo SA: " + ( ( smile == null )?"null" : smile.getUUID() ) );
    			shell.addControls( smile );
            }

            ImageControl imageControl = getImageControl();
            m_SmileAreaPaintListener = new ImagePaint( shell, imageControl, smile );
            m_ImageControlHandler.registerPaintListener( m_SmileAreaPaintListener, 20 );

            smile.setVisible( true );
            
			TeethHolder th = shell.getTeethHolder();
			if( th != null ) th.setSmileArea( smile );

			m_Control = smile;
            m_SmileAreaControl = smile;
			onEnableController( imageControl, m_Controller, 101 );
            imageControl.getImagePanel().repaint();
            shell.setModified();
    		imageControl.repaint();
		}
        updateObjectBrowser();
	}

	/**
	 * Creates an undo command to handle SA creation/deletion  
	 * 
	 * @param smileArea - SA that was created. */
	private void createUndoCommandCreateSmileArea(IControl smileArea) {
		if (m_UndoManager == null) return;
		if (m_Project == null || m_Project.getShell() == null)	return;
		
		// prepare controllers for undo
		SmileArea sa = (SmileArea) smileArea;
		sa = (SmileArea) sa.copy();
		sa.setContoller(null);
		// prepare old values
		SmileArea saOld = m_Project.getShell().getSmileArea();
		if (saOld != null) {
			saOld = (SmileArea) saOld.copy();
			saOld.setContoller(null);
		}
		if (DEBUG) RxLogWriter.LOG.debug("SmileDesignUI::createUndoCommandCreateSmileArea() - create Undo Object: " + sa.getUUID());

		// Redo and undo are wired the opposite way to the delete command: redo passes false and
		// undo passes true. Both branches of handleUndoCommandSmileArea restore the stored
		// "UndoValue".
		UndoCommand cmd = UndoCommand.createCmd(this, "ACP.CMD_CREATE", sa, saOld);
		cmd.setDesc("Smile Area: Create");
		cmd.setExecutor(new IUndoCommandExecute() {
			// create commands
			@Override
			public void Redo(UndoCommand cmd) {
				if (DEBUG) RxLogWriter.LOG.debug("SmileDesignUI::createUndoCommandCreateSmileArea() - Execute");
				handleUndoCommandSmileArea(cmd, false);
			}

			@Override
			public void Undo(UndoCommand cmd) {
				if (DEBUG) RxLogWriter.LOG.debug("SmileDesignUI::createUndoCommandCreateSmileArea() - Undo");
				handleUndoCommandSmileArea(cmd, true);
			}

			@Override
			public void Dispose(UndoCommand cmd) {
				if (DEBUG) RxLogWriter.LOG.debug("SmileDesignUI::createUndoCommandDeleteSmileArea() - Dispose");
			}
		});
		// register the command with the Manager
		m_UndoManager.addCommand(cmd);
	}

	/**
	 * Creates an undo command to handle TeethHolder creation/deletion  
	 * 
	 * @param c Control to be deleted 
	 */
	private void createUndoCommandDeleteTeeth(IControl c) {
		if (m_UndoManager == null) return;
		if (m_Project == null || m_Project.getShell() == null) return;
		
		TeethHolder th = (TeethHolder) c;
		// A null control records no command. A control that is not a TeethHolder fails the cast
		// above.
		if( th == null ) return;
		th = ( TeethHolder ) th.copy();
		th.setContoller( null );
		// The shell's current holder is copied as the second value and may be null.
		TeethHolder oldTh = m_Project.getShell().getTeethHolder();
		if( oldTh != null ) {
			oldTh = ( TeethHolder ) oldTh.copy();
			oldTh.setContoller( null );
		}
		// create undo command
		UndoCommand cmd = UndoCommand.createCmd(this, "THC.CMD_DELETE", th, oldTh);
		cmd.setDesc("Teeth: Delete");
		cmd.setExecutor(new IUndoCommandExecute() {
			// create commands
			@Override
			public void Redo(UndoCommand cmd) {
				if (DEBUG) RxLogWriter.LOG.debug("SmileDesignUI::createUndoCommandDeleteTeeth() - Execute");
				// Redo passes false and undo passes true to the teeth handler.
				handleUndoCommandDeleteTeeth(cmd, false);
			}

			@Override
			public void Undo(UndoCommand cmd) {
				if (DEBUG) RxLogWriter.LOG.debug("SmileDesignUI::createUndoCommandDeleteTeeth() - Undo");
				handleUndoCommandDeleteTeeth(cmd, true);
			}

			@Override
			public void Dispose(UndoCommand cmd) {
				if (DEBUG) RxLogWriter.LOG.debug("SmileDesignUI::createUndoCommandDeleteTeeth() - Dispose");
			}
		});
		// register the command with the Manager
		m_UndoManager.addCommand(cmd);
	}

	/**
	 * Creates an undo command to handle TeethHolder creation/deletion  
	 * @param th - created TeethHolder
	 * @param oldth - previous TeethHolder, may be null
	 */
	private void createUndoCommandCreateTeeth(TeethHolder th, TeethHolder oldth) {

		if (m_UndoManager == null) return;
		// prepare controllers for undo
		TeethHolder tmp = null;
		// oldth may be null and is then stored as null.
		if( oldth != null ){
			oldth = (TeethHolder) oldth.copy();
			oldth.setContoller( null );
		}
		// prepare controllers for undo
		if( th != null ){
            // Copied and detached like the smile area snapshots, so the live holder can keep
            // changing.
            tmp = (TeethHolder) th.copy();
			tmp.setContoller( null );
		}
		if( DEBUG ) RxLogWriter.LOG.debug( "createUndoCommandCreateTeeth: th: " + tmp.getUUID() + " oldth: " + ( ( oldth != null )?oldth.getUUID() : "null" ) );
		// create undo command
		
		UndoCommand cmd = UndoCommand.createCmd( this, "THC.CMD_CREATE", tmp, oldth);
		cmd.setDesc("Teeth: Create");
		cmd.setExecutor(new IUndoCommandExecute() {
			// create commands
			@Override
			public void Redo(UndoCommand cmd) {
				if (DEBUG) RxLogWriter.LOG.debug("SmileDesignUI::createUndoCommandCreateTeeth() - Execute");
				handleUndoCommandCreateTeeth( cmd, false );
			}

			@Override
			public void Undo(UndoCommand cmd) {
				if (DEBUG) RxLogWriter.LOG.debug("SmileDesignUI::createUndoCommandCreateTeeth() - Undo");
				handleUndoCommandCreateTeeth( cmd, true );
			}

			@Override
			public void Dispose(UndoCommand cmd) {
				if (DEBUG) RxLogWriter.LOG.debug("SmileDesignUI::createUndoCommandCreateTeeth() - Dispose");
			}
		});

		// register the command with the Manager
		m_UndoManager.addCommand( cmd );
	}


	/**
	 * This function handles undo / redo for creating or deleting TeethHolders.
	 * 
	 * @param cmd - Undo command
	 * @param bUndo - flag to know whether we should create or delete TeethHolder 
	 */
	private void handleUndoCommandTeethOld2(UndoCommand cmd, boolean bUndo) {
        // Undo installs the stored "UndoValue" holder and redo installs the stored "Value" holder,
        // each in place of the shell's current holder.
        if (bUndo) {
			RxLogWriter.LOG.debug( "SmileDesignUI::createUndoCommandDeleteTeeth() - THC UNDO" );

			ImageControl imageControl = getImageControl();
			Shell shell = (Shell) m_Project.getShell();
			TeethHolder th = (TeethHolder) shell.getTeethHolder();
			
			replaceTeethHolder( th, (TeethHolder) cmd.getValue( "UndoValue" ) );
			
			imageControl.getImagePanel().repaint();
			shell.setModified();
    		imageControl.repaint();
		}
		else {
			ImageControl imageControl = getImageControl();
			Shell shell = (Shell) m_Project.getShell();
			TeethHolder th = (TeethHolder) shell.getTeethHolder();

			replaceTeethHolder(th, (TeethHolder) cmd.getValue( "Value" ));

			if (DEBUG) RxLogWriter.LOG.debug("SmileDesignUI::createUndoCommandDeleteTeeth() - THC REDO");
			imageControl.getImagePanel().repaint();
			shell.setModified();
    		imageControl.repaint();
		}
	}
}
