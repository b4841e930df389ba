package renvitec.smiledesign;
import java.awt.Point;
import java.util.ArrayList;
import javax.swing.JSlider;
import javax.swing.event.ChangeListener;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import belsatec.ui.UndoManager;
import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.smiledesign.ui.SmileDesignImageList;

import ralradex.interfaces.IUndoCommandExecute;
import ralradex.tools.RxLogWriter;
import ralradex.tools.UndoCommand;

import sellemex.iclient.IImageLoadListener;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;

public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener {

	SmileDesignImageList m_ProjectImageBrowser;
	JSlider m_TransparencySlider;
	JSlider m_SimTransparencySlider;
	JSlider m_SimTempSlider;
	JSlider m_TransparencyIntraSlider;
	public Project m_Project;
	private IControl m_TeethControl;
	private IControl m_Control;
	private IController m_Controller;

	private ImageControlHandler m_ImageControlHandler = null;
	private ImagePaint m_TeethContolPaintListener;

	private TeethHolderController m_TeethHolderController;

	public static boolean DEBUG = false;
	private UndoManager m_UndoManager ;

	/**
	 * Undo restores the holder stored under "UndoValue", and redo applies the one under "Value".
	 * In both, the current controller and paint listener are torn down first, so at most one of
	 * each stays registered.
	 */
	private void handleUndoCommandCreateTeeth(UndoCommand cmd, boolean bUndo) {
		if (bUndo) {
			RxLogWriter.LOG.debug("SmileDesignUI::handleUndoCommandCreateTeeth() - THC UNDO");
			// --- BEGIN UNDO ---
			ImageControl imageControl = getImageControl();
			Shell shell = (Shell) m_Project.getShell();
			TeethHolder th = shell.getTeethHolder();

			// disable current THC
			onDisableController(m_TeethHolderController,
					m_TeethContolPaintListener);

			// finish current
			finishCurrentControl();

			if (m_TeethContolPaintListener != null) {
				m_ImageControlHandler
						.unregisterPaintListener(m_TeethContolPaintListener);
			}
			m_TeethContolPaintListener = null;
			m_Control = null;
			m_TeethControl = null;
			m_TeethHolderController = null;
			m_Controller = null;

			// set th from undo cmd
			TeethHolder UndoTH = (TeethHolder) cmd.getValue("UndoValue");
			// A holder is restored only when both the stored value and the shell's holder exist.
			// Otherwise the controller stays torn down and the shell's holder is left untouched.
			if (UndoTH != null && th != null) {
				RxLogWriter.LOG.debug("THC CREATE UNDO: restore TH :"+(UndoTH!=null?UndoTH.getUUID():"null"));
				// The shell's existing holder instance is kept and updated, so references to it
				// elsewhere stay valid.
				replaceTeethHolder(th, UndoTH);

				m_TeethContolPaintListener = new ImagePaint(shell,
						imageControl, th);

				// Registered before the controller is enabled, using the same priority 40 as every
				// other path here.
				m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener,
						40);

				th.setVisible(true);
				TeethHolderController controller = new TeethHolderController(
						imageControl, th);
				th.setContoller(controller);

				controller.setSelected(true);
				m_TeethControl = th;
				m_Control = th;
				m_Controller = controller;
				m_TeethHolderController = controller;

				onEnableController(imageControl, m_Controller,
						100);
				m_TeethHolderController.setSelected(true);

			}

			imageControl.getImagePanel().repaint();
			shell.setModified();
			imageControl.repaint();
			// --- END UNDO ---
		} else {
			// --- BEGIN REDO ---

			ImageControl imageControl = getImageControl();
			Shell shell = (Shell) m_Project.getShell();
			RxLogWriter.LOG.debug("SmileDesignUI::handleUndoCommandCreateTeeth() - THC REDO");
			// disable current THC
			onDisableController(m_TeethHolderController,
					m_TeethContolPaintListener);

			// finish current
			finishCurrentControl();

			if (m_TeethContolPaintListener != null) {
				m_ImageControlHandler
						.unregisterPaintListener(m_TeethContolPaintListener);
			}
			if (m_TeethHolderController != null) {
				RxLogWriter.LOG.debug("THC CREATE REDO, current THC :"+(m_TeethHolderController != null ? m_TeethHolderController.getUUID():"null"));	
			}

			m_TeethContolPaintListener = null;
			m_Control = null;
			m_TeethControl = null;
			m_TeethHolderController = null;
			m_Controller = null;

			// set th from redo cmd
			TeethHolder th = shell.getTeethHolder();
			TeethHolder thRedo = (TeethHolder) cmd.getValue("Value");

			// A null redo value means the holder did not exist after the original action, so it is
			// removed again.
			if (thRedo == null) {
				RxLogWriter.LOG.debug("THC REDO: remove current TH :"+(th!=null?th.getUUID():"null"));	
				shell.removeTeethHolder();
			}

			if (thRedo != null) {
				// The shell has no holder to update, so the result of copy() is added instead of
				// the command's own instance.
				if (th == null) {
					RxLogWriter.LOG.debug("TH was null, using thRedo");
					th = thRedo.copy();
					shell.addControls(th);
				} else {
					RxLogWriter.LOG.debug("THC REDO: replace TH :"+(th!=null?th.getUUID():"null") + " with REDO TH: "+(thRedo!=null?thRedo.getUUID():"null"));
					replaceTeethHolder(th, thRedo);
				}

				m_TeethContolPaintListener = new ImagePaint(shell,
						imageControl, th);
				m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener,
						40);


				th.setVisible(true);
				TeethHolderController controller = new TeethHolderController(
						imageControl, th);
				th.setContoller(controller);

				m_TeethControl = th;
				m_Control = th;
				m_Controller = controller;
				m_TeethHolderController = controller;

				onEnableController(imageControl, m_Controller,
						100);

				m_TeethHolderController.setSelected(true);

			}

			imageControl.getImagePanel().repaint();
			shell.setModified();
			imageControl.repaint();

			// --- END REDO ---
		}
		updateObjectBrowser();
	}

	/**
	 * The shell's holder is updated from UndoTH, or one is added when the shell has none. UndoTH
	 * must be non-null in that case, because copy() is called on it.
	 */
	public TeethHolderController createTeethHolderController(TeethHolder UndoTH) {

		if (m_Project == null || m_Project.getShell() == null)
			return null;

		ImageControl imageControl = getImageControl();
		Shell shell = (Shell) m_Project.getShell();

		TeethHolder th = shell.getTeethHolder();

		// disable current THC
		onDisableController(m_TeethHolderController, m_TeethContolPaintListener);

		// finish current
		finishCurrentControl();

		if (m_TeethContolPaintListener != null) {
			m_ImageControlHandler
					.unregisterPaintListener(m_TeethContolPaintListener);
		}
		m_TeethContolPaintListener = null;
		m_Control = null;
		m_TeethControl = null;
		m_TeethHolderController = null;
		m_Controller = null;

		// If UndoTH is null, replaceTeethHolder only tears down and returns. The controller below
		// is then built around the unchanged th.
		if(th != null) {
			RxLogWriter.LOG.debug("replaceTeethHolder");
			replaceTeethHolder(th, UndoTH);
		}
		else {
			th = UndoTH.copy();
			RxLogWriter.LOG.debug("add UndoTH copy");
			shell.addControls(th);
		}
		m_TeethContolPaintListener = new ImagePaint(shell, imageControl, th);
		m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener,
				40);

		th.setVisible(true);
		TeethHolderController controller = new TeethHolderController(
				imageControl, th);
		th.setContoller(controller);

		controller.setSelected(true);
		m_TeethControl = th;
		m_Control = th;
		m_Controller = controller;
		m_TeethHolderController = controller; 

		onEnableController(imageControl, m_Controller,100);
		m_TeethHolderController.setSelected(true);
		setButtonState(101,true);

		return controller;
	}

	/**
	 * Any active controller is torn down even when the shell has no holder. A null return
	 * therefore leaves no teeth controller active.
	 */
	public TeethHolderController createTeethHolderController() {

		if(m_Project == null || m_Project.getShell() == null)
			return null;

		ImageControl imageControl = getImageControl();
		Shell shell = (Shell) m_Project.getShell();

		TeethHolder th = shell.getTeethHolder();

		// disable current THC
		onDisableController(m_TeethHolderController, m_TeethContolPaintListener);  

		// finish current
		finishCurrentControl();

		if (m_TeethContolPaintListener != null) {
			m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
		}
		m_TeethContolPaintListener = null;
		m_Control = null;
		m_TeethControl = null;
		m_TeethHolderController = null;
		m_Controller = null;

		// Nothing to attach to, and the fields above are already cleared.
		if (th == null) {
			RxLogWriter.LOG.debug("createTeethHolderController - th is null");
			return null; 
		}

		m_TeethContolPaintListener = new ImagePaint(shell, imageControl, th);
		m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener,
				40);


		th.setVisible(true);
		TeethHolderController controller = new TeethHolderController(imageControl, th);
		th.setContoller(controller);

		controller.setSelected(true);
		m_TeethControl = th;
		m_Control = th;
		m_Controller = controller;
		m_TeethHolderController = controller; 

		onEnableController(imageControl, m_Controller,100);
		m_TeethHolderController.setSelected(true);
		setButtonState(101, true);
		showTeeth(true);

		return controller;
	}

	/**
	 * Returns null when there is no project or no shell.
	 */
	public TeethHolder getTeethHolder(){
		if(m_Project == null || m_Project.getShell() == null)
			return null;
		return m_Project.getShell().getTeethHolder();
	}

	private void handleUndoCommandDeleteTeeth(UndoCommand cmd, boolean bUndo) {
		if (bUndo) {
			if (DEBUG)
				RxLogWriter.LOG.debug("SmileDesignUI::handleUndoCommandDeleteTeeth() - THC UNDO");
			// --- BEGIN UNDO ---
			ImageControl imageControl = getImageControl();
			Shell shell = (Shell) m_Project.getShell();
			TeethHolder th = shell.getTeethHolder();

			// disable current THC
			onDisableController(m_TeethHolderController,
					m_TeethContolPaintListener);

			// finish current
			finishCurrentControl();

			if (m_TeethContolPaintListener != null) {
				m_ImageControlHandler
						.unregisterPaintListener(m_TeethContolPaintListener);
			}
			m_TeethContolPaintListener = null;
			m_Control = null;
			m_TeethControl = null;
			m_TeethHolderController = null;
			m_Controller = null;

			
			// set th from undo cmd
			TeethHolder UndoTH = (TeethHolder) cmd.getValue("UndoValue");
			// Without a stored holder the undo only leaves the teardown in place. The shell's
			// holder is not touched.
			if (UndoTH != null) {
				if (DEBUG)
					RxLogWriter.LOG.debug("THC DELETE UNDO: restore undo TH :"+(UndoTH!=null?UndoTH.getUUID():"null")
									+ " shell.Th: "+ (th!=null?th.getUUID():"null"));
				if(th!=null){
					if (DEBUG)
						RxLogWriter.LOG.debug("replaceTeethHolder");
					replaceTeethHolder(th, UndoTH);
				}
				else{
					th = UndoTH.copy();
					if (DEBUG)
						RxLogWriter.LOG.debug("add UndoTH copy");
					shell.addControls(th);
				}
				
				
				m_TeethContolPaintListener = new ImagePaint(shell,
						imageControl, th);

				m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener,
						40);


				th.setVisible(true);
				TeethHolderController controller = new TeethHolderController(
						imageControl, th);
				th.setContoller(controller);
				

				controller.setSelected(true);
				m_TeethControl = th;
				m_Control = th;
				m_Controller = controller;
				m_TeethHolderController = controller;

				onEnableController(imageControl, m_Controller,
						100);
				m_TeethHolderController.setSelected(true);
			}

			imageControl.getImagePanel().repaint();
			shell.setModified();
			imageControl.repaint();
			// --- END UNDO ---
		} else {
			// --- BEGIN REDO (delete teethholder) ---

			ImageControl imageControl = getImageControl();
			Shell shell = (Shell) m_Project.getShell();
			if (DEBUG)
				RxLogWriter.LOG.debug("SmileDesignUI::handleUndoCommandDeleteTeeth() - THC REDO");
			// disable current THC
			onDisableController(m_TeethHolderController,
					m_TeethContolPaintListener);

			// finish current
			finishCurrentControl();

			if (m_TeethContolPaintListener != null) {
				m_ImageControlHandler
						.unregisterPaintListener(m_TeethContolPaintListener);
			}
			if(m_TeethHolderController != null && DEBUG)
				RxLogWriter.LOG.debug("THC DELETE REDO: remove current THC :"+(m_TeethHolderController != null ? m_TeethHolderController.getUUID():"null"));	
			

			m_TeethContolPaintListener = null;
			m_Control = null;
			m_TeethControl = null;
			m_TeethHolderController = null;
			m_Controller = null;
			
			// delete teeth holder
			shell.removeTeethHolder();

			imageControl.getImagePanel().repaint();
			shell.setModified();
			imageControl.repaint();

			// --- END REDO ---
		}
		updateObjectBrowser();
	}

	/**
	 * Updates th in place through set() and then recomputes its points, so the instance held by
	 * the shell stays the same. A null th is ignored. A null newTH only detaches the controller
	 * and paint listener, and th stays in the shell.
	 */
	private void replaceTeethHolder(TeethHolder th, TeethHolder newTH) {

		if(th == null) {	
			RxLogWriter.LOG.debug("replaceTeethHolder : th is null, skipped");
			return;
		}

		if (newTH == null) {
			// set current null
			RxLogWriter.LOG.debug("replaceTeethHolder : newTH is null, disable controller");
			onDisableController(m_TeethHolderController,
					m_TeethContolPaintListener);

			// finish current
			finishCurrentControl();

			if (m_TeethContolPaintListener != null) {
				m_ImageControlHandler
						.unregisterPaintListener(m_TeethContolPaintListener);
			}
			if (m_TeethHolderController != null) {
				RxLogWriter.LOG.debug("THC CREATE: remove current THC :"+(m_TeethHolderController != null ? m_TeethHolderController.getUUID():"null"));	
			}
			m_TeethContolPaintListener = null;
			m_Control = null;
			m_TeethControl = null;
			m_TeethHolderController = null;
			return;
		}
		RxLogWriter.LOG.debug("replaceTeethHolder from history TH :"+(newTH!=null ? newTH.getUUID():"null")
				+ " to current TH: "+(th!=null?th.getUUID():"null") );	
		th.set(newTH);
		th.updatePoints();
	}

	/**
	 * Records one slider change as an undo command. Nothing is recorded while m_UndoManager is
	 * null.
	 */
	private void createUndoCommandSliders(JSlider slider, int valNew, int valOld) {
		if (m_UndoManager == null) {
			return;
		}

		// The checks run in order and a later match overrides an earlier one. A slider that
		// matches none of the fields keeps the plain "Transparency" id.
		String cmdId = "Transparency";
		if (slider == m_SimTempSlider) {
			cmdId = "Simulation: Temp";
		}
		if (slider == m_SimTransparencySlider) {
			cmdId = "Simulation: Transparency";
		}

		if (slider == m_TransparencySlider) {
			cmdId = "Teeth: Transparency";
		}

		if (slider == m_TransparencyIntraSlider) {
			cmdId = "IntraOral: Transparency";
		}

		// The key "Value" holds valNew for redo, "UndoValue" holds valOld for undo, and "Object"
		// holds the slider.
		UndoCommand cmd = UndoCommand.createCmd(slider, cmdId, new Integer(valNew),
				new Integer(valOld));
		cmd.setExecutor(new IUndoCommandExecute() {

			@Override
			public void Redo(UndoCommand cmd) {
				JSlider slider = (JSlider) cmd.getValue("Object");

				int val = ((Integer) cmd.getValue("Value")).intValue();
				if (DEBUG)
					RxLogWriter.LOG.debug("SmileDesignUI::createUndoCommandSliders() - Execute value: "+val);

				// disable listeners
				ChangeListener[] listeners = slider.getChangeListeners();
				for(ChangeListener l: listeners) {
					slider.removeChangeListener(l);
				}
				// set value
				slider.setValue(val);
				// enable listeners
				for(ChangeListener l: listeners){
					slider.addChangeListener(l);
				}

				if (slider == m_SimTempSlider) {
					if (DEBUG)
						RxLogWriter.LOG.debug("Simulation Temp");
					setSimTempValue(val);
				}

				if (slider == m_SimTransparencySlider) {
					if (DEBUG)
						RxLogWriter.LOG.debug("Simulation Transparency");
					setSimTransparencyValue(val);
				}

				if (slider == m_TransparencySlider) {
					if (DEBUG)
						RxLogWriter.LOG.debug("Transparency Teeth");
					setTransparencyValue(val);
				}

				if (slider == m_TransparencyIntraSlider) {
					if (DEBUG)
						RxLogWriter.LOG.debug("Transparency IntraOral");
					setTransparencyIntraValue(val);
				}

			}

			@Override
			public void Undo(UndoCommand cmd) {
				JSlider slider = (JSlider) cmd.getValue("Object");

				// Undo applies the old value the same way redo applies the new one.
				int val = ((Integer) cmd.getValue("UndoValue")).intValue();

				if (DEBUG)
					RxLogWriter.LOG.debug("SmileDesignUI::createUndoCommandSliders() - Undo value:"+val);

				ChangeListener[] listeners = slider.getChangeListeners();
				// disable listeners
				for(ChangeListener l: listeners) {
					slider.removeChangeListener(l);
				}
				// set value
				slider.setValue(val);
				// enable listeners
				for(ChangeListener l: listeners){
					slider.addChangeListener(l);
				}

				if (slider == m_SimTempSlider) {
					if (DEBUG)
						RxLogWriter.LOG.debug("Simulation Temp");
					setSimTempValue(val);
				}

				if (slider == m_SimTransparencySlider) {
					if (DEBUG)
						RxLogWriter.LOG.debug("Simulation Transparency");
					setSimTransparencyValue(val);
				}

				if (slider == m_TransparencySlider) {
					if (DEBUG)
						RxLogWriter.LOG.debug("Transparency Teeth");
					setTransparencyValue(val);
				}

				if (slider == m_TransparencyIntraSlider) {
					if (DEBUG)
						RxLogWriter.LOG.debug("Transparency IntraOral");
					setTransparencyIntraValue(val);
				}
			}

			@Override
			public void Dispose(UndoCommand cmd) {
				if (DEBUG)
					RxLogWriter.LOG.debug("SmileDesignUI::createUndoCommandSliders() - Dispose");
			}
		});
		// Queued only after the executor is set, so undo and redo both have a handler.
		m_UndoManager.addCommand(cmd, 1);
	}

	/**
	 * Reads the shared module instance by name, not the m_UndoManager field.
	 */
	public UndoManager getUndoManager() {
		return UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN");
	}

	public void setTestImage(CDecodedImage cd, CDecodedImage cd2) {
		
		ImageControl c = getImageControl();
		
		c.setImage(cd, true,true);	
		
	
		Shell shell = null;
		// A project is created on demand and handed to the image browser before any shell exists.
		if (m_Project == null) {
			m_Project = new Project(this);
			m_ProjectImageBrowser.setProject(m_Project);
		}

		// create the smile photo layer image
		LayerImage li = new LayerImage(cd.getOrigImage());
		// Type 0 is the smile photo layer, as the comment above says. The intraoral layer below
		// uses type 1.
		li.setType(0);
		li.updateDisplayImage();

		// set custom image
		CDecodedImage cdImage = li.getDecodedImage();
		CImage cimg = cdImage.getCImage();
		cimg.setSmileDesignSmilePhotoImage();
		
		RxLogWriter.LOG.debug("setTestImage - createShell");
		shell = (Shell) m_Project.createShell();
		// The smile photo goes into the shell before selection and zoom, so zoomToFit measures
		// that image.
		shell.addImage(li, true);

		RxLogWriter.LOG.debug("setTestImage - new shell : "+shell.getId());

		ImageControl ctrl = getImageControl();
		onSelectImage(shell);
		ctrl.zoomToFit();
		
		/* simulate loading of the intraoral image */
		LayerImage intraImage = new LayerImage(cd2.getOrigImage());
		intraImage.setType(1);
		intraImage.updateDisplayImage();

		// Placement values for the intraoral layer are fixed here.
		intraImage.setIntraImageOffset(2759.19, 1593.3);
		intraImage.setIntraImageAngle(0.0900000000000);
		intraImage.setIntraImageScale(1.1155834068072685);
		// The rotation point (974, 828) equals the first intraoral mapping point below.
		intraImage.setIntraImageRotationPointX(974);
		intraImage.setIntraImageRotationPointY(828);

		// Face and intraoral mapping points pair up by index. For example, (1669, 1690) on the
		// face matches (974, 828) on the intraoral image.
		ArrayList<Point> facePoints = new ArrayList<Point>();
		facePoints.add(new Point((int) 1669, (int) 1690));
		facePoints.add(new Point((int) 3410, (int) 1590));

		intraImage.setMappingPointsFace(facePoints);

		ArrayList<Point> intraPoints = new ArrayList<Point>();
		intraPoints.add(new Point(974, 828));
		intraPoints.add(new Point(2536, 889));
		intraImage.setMappingPointsIntra(intraPoints);

		/* set the image id and show intraoral */
		CDecodedImage cdImageIntra = intraImage.getDecodedImage();
		CImage cimgIntra = cdImageIntra.getCImage();
		// Links the intraoral image to the smile photo through the smile photo's image id. This is
		// done before the layer is added to the shell.
		cimgIntra.setSmileDesignIntraPhotoImage(cimg.getImageID());
		shell.addImage(intraImage);
		updateImageBrowserUI();
		onShowIntraOral(1);
	}
}
