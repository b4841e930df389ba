package renvitec.smiledesign;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import belsatec.imodule.IRxApplication;
import belsatec.tools.IPermissionService;
import belsatec.types.ImgLoader;
import belsatec.ui.CloneBrushListener;
import belsatec.ui.FadeBoxPanel;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import belsatec.ui.MultiImageFrame;
import belsatec.ui.UndoManager;
import renvitec.module.XRayModule;
import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IImage;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.smiledesign.ui.SmileDesignImageList;
import renvitec.smiledesign.ui.TeethLibraryUI;
import renvitec.ui.ImageAdjustment;
import renvitec.ui.MainImageFrame;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;

import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageAttrib;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;

public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener {
	Frame m_MainFrame;
	protected Frame m_Owner;

	protected CUser m_CUser;
	protected CPatient m_Patient;
	protected MainImageFrame m_ImageFrame;
	protected ImageAdjustment m_ImageAdjustmentDlg;
	protected IRxApplication m_App;
	protected IImagingProxy m_ImagingProxy;
	protected IResourceProxy m_ResourceProxy;
	private IBaseProxy m_BaseProxy;

	private final JPanel m_Panel;
	private FadeBoxPanel m_FadeBoxPanel;
	SmileDesignImageList m_ProjectImageBrowser;

	/**
	 * All the stuff that belong to the current smile design project is handled by this object declaration
	 */
	public Project m_Project;
	/**
	 * Control of the current Smile Design Teeth Controller
	 */
	private IControl m_TeethControl;
	/**
	 * Control of the current Smile Area
	 */
	private IControl m_SmileAreaControl;
	/**
	 * Event handling for pointers controlling the teeth drawing area and smile area
	 */
	private ImageControlHandler m_ImageControlHandler = null;
	/**
	 * Control painter listener for the current Smile Design Teeth Controller
	 */
	private ImagePaint m_TeethContolPaintListener;
	/**
	 * Control painter listener for the current Smile Area
	 */
	private ImagePaint m_SmileAreaPaintListener;

	/**
	 * Handles the IO with the database
	 */
	SmileDesignDB m_DB;
	/**
	 * Reference to the Romexis ImageServices
	 */
	private IImagingServices m_ImagingService;

	private IPermissionService m_PermissionService;
	private int m_TeethShapeStyle = 113;
	private BufferedImage m_ExportImage;
	private BufferedImage m_AfterImage;
	private BufferedImage m_SmileAreaImage;
	private BufferedImage m_AnnotationsImage;
	private BufferedImage m_BeforeImage;

	LinkedList<AbstractButton> m_ImportButtons = new LinkedList<>();
	LinkedList<AbstractButton> m_OutputButtons = new LinkedList<>();
	LinkedList<AbstractButton> m_ExportButtons = new LinkedList<>();

	/**
	 * Module's standard method to be called when initializing it. Tells the module what to deal with.
	 * 
	 * @param app
	 *        Interface to the surrounding application
	 */
	public void initModule(final IRxApplication app) {
		m_App = app;
		m_Owner = m_App.getMainFrame();
		m_MainFrame = m_Owner;
		m_ResourceProxy = m_App.getResourceProxy();
		m_BaseProxy = m_App.getBaseProxy();
		m_ImagingProxy = m_App.getImagingProxy();
		// m_DB must already exist when initModule is called.
		m_DB.setApp(m_App);
		// register for Romexis imaging services
		m_ImagingService = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
		// Image load events are received only when the imaging service is available.
		if (m_ImagingService != null) {
			m_ImagingService.registerImageLoadListener(this);
		}
		m_PermissionService = m_App.getPermissionService();
	}

	/**
	 * Set the current image selection
	 * 
	 * @param cdimage
	 *        Image received from UI
	 */
	public void setSelectedWithImage(CDecodedImage cdimage) {
		if (cdimage == null || cdimage.getCImage() == null) {
			return;
		}
		// Everything from the previous selection is torn down first: patient state, frame content,
		// the old project and all frames. Only then is a new Project built.
		onClosePatient();
		if (m_ImageFrame != null) {
			m_ImageFrame.setImageToFrame(null, 0);
			m_ImageFrame.repaintFrame();
		}
		if (m_Project != null) {
			m_Project.cleanup();
			m_Project = null;
		}
		if (m_ImageFrame != null) {
			m_ImageFrame.closeAll();
		}
		// m_Project is always null at this point, so each call starts a fresh project.
		if (m_Project == null) {
			m_Project = new Project(this);
		}
		// check for smileImage or intraImage
		Shell shell = getShell();
		LayerImage refImage = null;
		CDecodedImage refcd = null;
		// Reuses an image the shell already holds with the same ID instead of loading it again.
		// Every shell image is assumed to be a LayerImage.
		for (IImage li : shell.getImages()) {
			CDecodedImage cdi = ((LayerImage) li).getDecodedImage();
			if (cdi.getImageID() == cdimage.getImageID()) {
				refImage = ((LayerImage) li);
				refcd = cdi;
				break;
			}
		}
		// The image was not found in the shell, so the one passed in is used and loaded from the
		// database below.
		if (refImage == null) {
			refcd = cdimage;
		}
		// check for null context
		XRayModule xrayModule = (XRayModule) m_ImagingService;
		if (xrayModule == null) {
			return;
		}
		ImgContext imageContext = xrayModule.getImageContext();
		if (imageContext == null) {
			return;
		}
		// An image marked as neither smile nor intra photo is reclassified as a smile photo. This
		// changes the flag on the CImage itself.
		if (!refcd.getCImage().isSmileDesignSmilePhotoImage() && !refcd.getCImage().isSmileDesignIntraPhotoImage()) {
			refcd.getCImage().setSmileDesignSmilePhotoImage();
		}
		/**
		 * Load image from the database
		 */
		if (refcd.getCImage().isSmileDesignSmilePhotoImage()) { // smile photo
			if (refImage == null) {
				refImage = loadFaceImage(refcd, imageContext);
				if (refImage == null) {
					JOptionPane.showMessageDialog(m_App.getMainFrame(), "Failed to load image from database: " + refcd.getImageID() + "\n",
						"SmileDesign image loading", JOptionPane.ERROR_MESSAGE);
					return;
				}
				shell.addImage(refImage);
			}
			// load intra
			LayerImage intra = loadIntraImageFromFace(refImage, imageContext);
			if (intra != null) {
				shell.addImage(intra);
			}
			setImageOpen();
			m_Project.onSelectImage(shell, refImage);
			m_ProjectImageBrowser.setSelectedWithImage(refcd);
		} else {// intra photo
			// The parent face image ID comes from attribute 1114. It is -1 when the attribute is
			// absent.
			ImageAttrib att = refcd.getCImage().getAttrib(1114);
			int parentId = att != null ? att.getIntValue() : -1;
			ArrayList<LayerImage> list = shell.getFaceImages();
			LayerImage faceImg = null;
			for (LayerImage li : list) {
				if (li.getDecodedImage().getImageID() == parentId) {
					faceImg = li;
					break;
				}
			}
			// Fallback order: the parent face image already in the shell, then the shell's current
			// face image, then a face image loaded from the database.
			if (faceImg == null) {
				faceImg = (LayerImage) shell.getFaceImage();
			}
			if (faceImg == null) {
				faceImg = loadFaceImageFromIntra(refcd, imageContext);
				if (faceImg == null) {
					JOptionPane.showMessageDialog(m_App.getMainFrame(), "Failed to load image from database: " + refcd.getImageID() + "\n",
						"SmileDesign image loading", JOptionPane.ERROR_MESSAGE);
					return;
				}
				shell.addImage(faceImg);
			}
			LayerImage intra = loadIntraImage(refcd, faceImg, imageContext);
			if (intra != null) {
				shell.addImage(intra);
			}
			m_Project.onSelectImage(shell, faceImg);
			// The browser selects the face image even when an intra photo was chosen.
			m_ProjectImageBrowser.setSelectedWithImage(faceImg.getDecodedImage());
		}
	}

	/**
	 * Request has been received from the Romexis GUI to set the given patient in the module UI.
	 * 
	 * @param cpatient
	 *        A patient object
	 */
	public void setPatient(CPatient cpatient) {
		// Cached composite images belong to the previous patient and are dropped.
		m_BeforeImage = null;
		m_AfterImage = null;
		m_ExportImage = null;
		m_AnnotationsImage = null;
		m_SmileAreaImage = null;
		m_Patient = cpatient;
		if (m_FadeBoxPanel != null) {
			m_FadeBoxPanel.restoreComponents();
		}
		m_DB.setApp(m_App);
		if (m_ImageFrame != null) {
			m_ImageFrame.setPatient(m_Patient);
		}
		closeAllDialogs();
		// Import, output and export buttons are enabled only when a patient is set. A null patient
		// disables all of them.
		boolean enable = false;
		if (cpatient != null) {
			enable = true;
		}
		for (AbstractButton ab : m_ImportButtons) {
			ab.setEnabled(enable);
		}
		for (AbstractButton ab : m_OutputButtons) {
			ab.setEnabled(enable);
		}
		for (AbstractButton ab : m_ExportButtons) {
			ab.setEnabled(enable);
		}
	}

	/**
	 * Request has been received from the Romexis GUI to set the given user in the module UI
	 */
	public void setUser(CUser cuser) {
		m_CUser = cuser;
		m_DB.setApp(m_App);
		if (m_ImageFrame != null) {
			m_ImageFrame.setUser(cuser);
		}
	}

	/**
	 * Images have changed, take this into account for displayed thumbnails
	 */
	public void updateImageBrowserUI() {
		ImageControl ctrl = getImageControl();
		if (ctrl != null) {
			m_ProjectImageBrowser.updateUI();
		}
	}

	/**
	 * View has changed, update settings that have been tangential to this
	 */
	public void updateViewControl() {
		ImageControl ctrl = getImageControl();
		if (ctrl != null) {
			ImageView view = ctrl.getImageView();
			if (view != null) {
				view.makeScaledImage(true);
			}
			ctrl.repaint();
		}
		updateUI();
	}

	public void repaintViewControl() {
		ImageControl ctrl = getImageControl();
		if (ctrl != null) {
			ctrl.repaintFrame();
		}
	}

	/**
	 * The view has changed, update the UI
	 */
	public void repaintView() {
		ImageControl ctrl = getImageControl();
		if (ctrl != null) {
			ctrl.repaint();
		}
	}

	/**
	 * User selected of new image in the images list
	 * 
	 * @param img
	 *        An image
	 * @param index
	 *        The index of the image in the current project
	 */
	public void addImageToFrame(LayerImage img, int index) {
		if (img == null) {
			m_ImageFrame.setImageToFrame(null, 0);
		} else {
			CDecodedImage cdimage = img.getDecodedImage();
			m_ImageFrame.addImageToFrame(cdimage);
			ImageControl ic = getImageControl();
			ic.getImageView().makeScaledImage(true);
			// Update the image adjustment dialog if it's open
			if (m_ImageAdjustmentDlg != null) {
				m_ImageAdjustmentDlg.setImageControl(ic);
			}
			ic.setSelected(true);
			// Three nested invokeLater calls defer the restore until events queued by this method,
			// and events those queue in turn, have been handled. Collapsing them restores the view
			// position earlier.
			SwingUtilities.invokeLater(() -> {
				SwingUtilities.invokeLater(() -> {
					SwingUtilities.invokeLater(() -> {
						restoreImageViewPosition(img);
					});
				});
			});
		}
		resetSmileDesignButtonState();
		// update overview
		ImageControl imageControl = getImageControl();
		if (imageControl.m_OverviewDlg != null) {
			imageControl.getImageView().makeScaledImage(true);
			imageControl.m_OverviewDlg.refreshImage();
			m_ProjectImageBrowser.repaint();
		}
		m_ImageFrame.updateAnnotationObjectBrowser(imageControl);
	}

	public void updateUI() {
		ImageControl ctrl = getImageControl();
		if (ctrl != null) {
			ctrl.setPopupMenu(null);
			ctrl.repaintFrame();
		}
	}

	public void onShellChanged(Shell shell) {
		RxLogWriter.LOG.debug("onShellChanged() " + shell.getId());
		// The current control is finished before its pointers are released. The handler and undo
		// history are then discarded because they belong to the previous shell.
		finishCurrentControl();
		removeContolPointers();
		TeethLibraryUI lib = TeethLibraryUI.getInstance();
		lib.hide();
		if (m_ImageControlHandler != null) {
			m_ImageControlHandler.unregisterAll();
			m_ImageControlHandler = null;
		}
		UndoManager undo = getUndoManager();
		undo.DisposeAll();
		undo.hideUI();
	}

	/**
	 * The event of user selection a new image has been triggered
	 * 
	 * @param shell
	 *        The shell that owns the current project
	 */
	public void onSelectImage(Shell shell) {
		// Requires a project that has a shell. Otherwise the selection is ignored.
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}
		if (shell == null) {
			return;
		}
		createTeethLibraryDialog(); // creates TeethLibraryUI
		RxLogWriter.LOG.debug("\n onSelectImage() shell: " + shell.getId() + " imageIndex: " + shell.getSelectedIndex());
		// Undo history is cleared on every selection, so undo never crosses images.
		UndoManager undo = getUndoManager();
		if (undo != null) {
			undo.DisposeAll();
		}
		finishCurrentControl();
		removeContolPointers();
		m_ImageFrame.setDefaultMode();
		LayerImage faceImage = (LayerImage) shell.getFaceImage();
		LayerImage intraImage = (LayerImage) shell.getIntraImage();
		LayerImage selImage = (LayerImage) shell.getSelectedImage();
		RxLogWriter.LOG.debug("onSelectImage - faceImage: " + (faceImage != null ? faceImage.getId() : "null"));
		RxLogWriter.LOG.debug("onSelectImage - intraImage: " + (intraImage != null ? intraImage.getId() : "null"));
		RxLogWriter.LOG.debug("onSelectImage - selImage: " + (selImage != null ? selImage.getId() : "null"));
		/**
		 * Make sure we have the full res for processing!!
		 */
		if (m_ImagingService != null) {
			// face
			if (faceImage != null) {
				CDecodedImage cd = faceImage.getDecodedImage();
				if (faceImage.getDecodedImage() != null && faceImage.getDecodedImage().getDisplayImage(true) != null) {
					// A thumbnail is built only when a display image exists and none is cached
					// yet.
					if (cd.getImageThumbnail() == null) {
						MultiImageFrame.updateThumbnail(cd, m_ImagingProxy, m_Panel);
					}

					boolean bUpdated = shell.checkForThumb(faceImage);
					if (bUpdated) {
						m_ProjectImageBrowser.updateUI();
					}
				}
				CImage cimg = cd.getCImage();
				// Same reclassification as in setSelectedWithImage: an unmarked face image becomes
				// a smile photo.
				if (!cimg.isSmileDesignSmilePhotoImage() && !cimg.isSmileDesignIntraPhotoImage()) {
					cimg.setSmileDesignSmilePhotoImage();
				}
				cd.setImageCropEnabled(true);
				// The processed image is reset and regenerated, then getDisplayImage(false)
				// fetches the full-resolution version. Annotations are replayed afterwards so they
				// are applied to the fresh image.
				cd.resetProcessedImage();
				faceImage.getDecodedImage().regenerateImage();
				cd.getDisplayImage(false);
				// replay annotations
				CloneBrushListener.replayAnnotations(faceImage.getDecodedImage());
			}
			// intra
			if (intraImage != null) {
				RxLogWriter.LOG.debug("onSelectImage - Loading full size intra image");
				intraImage.getDecodedImage().getDisplayImage(false);
				// replay annotations
				CloneBrushListener.replayAnnotations(intraImage.getDecodedImage());
			}
			// sel
			if (selImage != null && selImage != faceImage && selImage != intraImage) {
				RxLogWriter.LOG.debug("onSelectImage - Loading full size selected image");
				selImage.getDecodedImage().resetProcessedImage();
				selImage.getDecodedImage().regenerateImage();
				selImage.getDecodedImage().getDisplayImage(false);
				// replay annotations
				CloneBrushListener.replayAnnotations(selImage.getDecodedImage());
			}
		}
		// Controls are read from annotations once per shell. The loaded flag keeps a reselection
		// from adding the same controls to the shell again.
		if (!shell.isLoaded()) {
			RxLogWriter.LOG.debug("onSelectImage - loading smiledesign controls");
			loadControlsFromAnnotations(shell);
			shell.setLoaded(true);
			RxLogWriter.LOG.debug("onSelectImage - loading smiledesign controls: loaded");
		} else {
			RxLogWriter.LOG.debug("onSelectImage - image already loaded");
		}
		// The image is put in the frame before the painters are created, so the painters use the
		// image control of the newly shown image.
		addImageToFrame(selImage, 0);
		checkForMask();
		createContolPainters();
		TeethHolder th = shell.getTeethHolder();
		if (th != null) {
			th.setSmileArea(shell.getSmileArea());
			th.setTeethShapeStyle(m_TeethShapeStyle);
			// A style of -1 is replaced with 113, and the frame is set only after this
			// replacement.
			if (m_TeethShapeStyle == -1) {
				m_TeethShapeStyle = 113;
				th.setTeethShapeStyle(m_TeethShapeStyle);
			}
			m_ImageFrame.setSmileDesignTeethShape(m_TeethShapeStyle);
			adjustTeethHolderImageMode();
		}
		SmileArea sa = shell.getSmileArea();
		if (sa != null) {
			ImageControl ctrl = getImageControl();
			if (ctrl != null) {
				sa.setImage(ctrl.getImageView());
			}
		}
		if (isImageOpen()) {
			enableSmileDesignButtons();
		} else {
			disableSmileDesignButtons();
		}
		updateViewControl();
		setImageOpen();
		setSliderValues();
		enableUndoManager();
		loadUndoHistory();
		updateObjectBrowser();
	}

	private void loadUndoHistory() {
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}
		Shell shell = (Shell) m_Project.getShell();
		LayerImage ll = (LayerImage) shell.getSelectedImage();
		if (ll == null) {
			return;
		}
	}

	/**
	 * Subroutine called to load the annotations for an image
	 * 
	 * @param shell
	 *        The shell that owns the current project
	 */
	private void loadControlsFromAnnotations(Shell shell) {
		RxLogWriter.LOG.debug("\nLOAD SMILEDESIGN loadImagesAndControls - begin");
		XRayModule xrayModule = (XRayModule) m_ImagingService;
		if (xrayModule == null) {
			return;
		}
		ImgContext imageContext = xrayModule.getImageContext();
		if (imageContext == null) {
			return;
		}
		LayerImage faceImage = (LayerImage) shell.getFaceImage();
		if (faceImage != null) {
			CDecodedImage cdFace = faceImage.getDecodedImage();
			// process controls annotations
			ArrayList<IControl> controls = m_DB.loadControls(cdFace.getCImage());
			for (IControl c : controls) {
				shell.addControls(c);
			}
			SmileDesignAnnotation.setFaceImageFromAnnotation(faceImage, cdFace.getCImage().getActiveCAnnotations());
			faceImage.updateDisplayImage();
			LayerImage intra = (LayerImage) shell.getIntraImage();
			if (intra != null) {
				CDecodedImage cdIntra = intra.getDecodedImage();
				CImage cimage = cdIntra.getCImage();
				// Transparency and visibility of the intra image are read from its annotations
				// before its position is restored.
				int transparency = SmileDesignAnnotation.getTransparency(cimage);
				intra.setTransparency(transparency);
				boolean visible = SmileDesignAnnotation.getIsVisible(cimage);
				intra.setVisible(visible);
				intra.setType(1);
				LinkedList<CAnnotation> list = cdIntra.getCImage().getActiveCAnnotations();
				RxLogWriter.LOG.debug("Setting Intra Position: intraImage: annos.count: " + list.size());
				SmileDesignAnnotation.setIntraImageFromAnnotation(intra, list);
				intra.updateDisplayImage();
			}
		}
		// After loading, the teeth shape style is always set to 112, overriding the default of
		// 113. onSelectImage then applies this value to the teeth holder.
		m_TeethShapeStyle = 112;
		m_ImageFrame.setSmileDesignTeethShape(m_TeethShapeStyle);
		TeethHolder th = m_Project.getShell().getTeethHolder();
		if (th != null) {
			th.setTeethShapeStyle(112);
			th.setSmileArea(shell.getSmileArea());
		}
		RxLogWriter.LOG.debug("LOAD SMILEDESIGN loadImagesAndControls - done\n");
	}

	/**
	 * Clear the current teeth painters
	 */
	public void removeContolPointers() {
		releaseAllCurrentControls();
	}

	/**
	 * Show visual indicator for control painter
	 */
	public void createContolPainters() {
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}
		Shell shell = (Shell) m_Project.getShell();
		ImageControl imageControl = getImageControl();
		// Painters are created only when an image is selected and a control handler exists.
		if (shell == null || shell.getSelectedImage() == null || m_ImageControlHandler == null) {
			return;
		}
		m_TeethControl = shell.getTeethHolder();
		m_SmileAreaControl = shell.getSmileArea();
		if (m_TeethControl != null) {
			// The old listener is unregistered first, so each control has at most one painter
			// registered.
			if (m_TeethContolPaintListener != null) {
				m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
				m_TeethContolPaintListener = null;
			}
			m_TeethContolPaintListener = new ImagePaint(shell, imageControl, m_TeethControl);
			// The teeth painter is registered with order 40 and the smile area painter with 20.
			// Their relative drawing order depends on these values.
			m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener, 40);
			m_TeethContolPaintListener.zorder = 40;
			// Teeth visibility follows the state of button 105.
			boolean teethVisible = getButtonState(105);
			m_TeethControl.setVisible(teethVisible);
			RxLogWriter.LOG.debug("setControlPainters - set teeth visible: " + teethVisible);
		}
		if (m_SmileAreaControl != null) {
			if (m_SmileAreaPaintListener != null) {
				m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
				m_SmileAreaPaintListener = null;
			}
			m_SmileAreaPaintListener = new ImagePaint(shell, imageControl, m_SmileAreaControl);
			m_ImageControlHandler.registerPaintListener(m_SmileAreaPaintListener, 20);
		}
		LayerImage li = (LayerImage) shell.getIntraImage();
		// Intra-oral display is switched on again only when the intra image is marked visible.
		if (li != null && li.isVisible()) {
			onShowIntraOral(1);
		}
	}

	public void saveProjectToDatabase() {
		saveProjectToDatabase(true);
	}

	public void saveProjectToDatabase(boolean saveToDb) {
		saveProjectToDatabase(m_Project, saveToDb);
	}

	public void saveProjectToDatabase(Project project, boolean saveToDb) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				m_DB.saveToAnnotation(project, false, saveToDb);
			}
		};
		// The save runs on the calling thread inside run(), so it has finished by the time this
		// method returns.
		thread.run();
		try {
			thread.join();
		} catch (InterruptedException e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	private void getFullSizedImage(CDecodedImage cd) {
		// The full-sized image is fetched unless the image is not a thumbnail, has annotations and
		// already has its original image.
		if (!cd.getCImage().isThumbnail() && !cd.getCImage().getCAnnotations().isEmpty() && cd.getOrigImage() != null) {
			RxLogWriter.LOG.debug("getFullSizedImage - skipped");
		} else {
			ImgLoader.getFullSizedImage(cd, m_ImagingProxy, m_MainFrame, true);
			RxLogWriter.LOG.debug("getFullSizedImage - done");
		}
	}
}
