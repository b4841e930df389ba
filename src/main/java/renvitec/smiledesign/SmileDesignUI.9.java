package renvitec.smiledesign;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;
import belsatec.tools.ImagePaintTools;
import belsatec.ui.FadeBoxPanel;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import belsatec.uikit.UITools;
import renvitec.module.XRayModule;
import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IImage;
import renvitec.smiledesign.interfaces.IShell;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.smiledesign.ui.SilhuetteObjectBrowserGroup;
import renvitec.smiledesign.ui.SmileAreaObjectBrowserGroup;
import renvitec.smiledesign.ui.SmileDesignAnimatedPanel;
import renvitec.ui.ImageAdjustment;
import renvitec.ui.MainImageFrame;

import vallanix.res.ResResource;
import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import ralradex.tools.RxLogWriter;

import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.iclient.IPatientModule;

/**
 * Smile design screen that listens for image overview events and image loads. It owns the project,
 * the slider state and the export, presentation and CAD/CAM dialogs.
 */
public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener {
	
	private JPanel	 m_VolumePanel;
	
//	Slider 
	JSlider m_TransparencySlider;
	JSlider	m_SimTransparencySlider;
	JSlider m_SimTempSlider;	
	JSlider m_TransparencyIntraSlider;
	
//	Main
	public Project	m_Project;  
	private ImageControlHandler m_ImageControlHandler 		= null;
	private SmileDesignCadCamExport m_CadCamExport;
	
	SmileDesignDB			m_DB;
	private IImagingServices		m_ImagingService;
	private IPermissionService		m_PermissionService;

	private int	m_TeethShapeStyle							= 113;

	private int	m_WhiteningSliderValue						= 100;
	private int	m_HighlightsSliderValue						= 100;	
	private int	m_BrightnessSliderValue						= 30;
	private int	m_UpperLIpShadowSliderValue					= 0;
	private int	m_BackTeethShadowSliderValue				= 0;	

	private SmileDesignPresentation  m_Presentation;	
	
	SilhuetteObjectBrowserGroup m_ObjectBrowserSilhuetteGroup = null;
	SmileAreaObjectBrowserGroup	m_ObjectBrowserSmileGroup = null;
	

	// Replaces the intra-oral image by a new one built from img; the old image is removed from the database and the shell
	private LayerImage replaceIntraImage(LayerImage faceImage, LayerImage intraImage, BufferedImage img) {
		RxLogWriter.LOG.debug("SmileDesignUI::replaceIntraImage");
		if (img == null) {
			RxLogWriter.LOG.debug("SmileDesignUI::replaceIntraImage img is null");
			return intraImage;
		}
		try {
			ArrayList<CDecodedImage> imageList = new ArrayList<CDecodedImage>();
			imageList.add(intraImage.getDecodedImage());
			boolean bDeleted = false;
			CImage cimage = intraImage.getDecodedImage().getCImage();
			XRayModule m_XRayModule = (XRayModule) m_ImagingService;
			if (UITools.isSmileDesignStandalone()) {
				RxLogWriter.LOG.debug("Deleting image: " + cimage.getImageID());
				bDeleted = m_XRayModule.deleteImage(m_Panel, imageList, false);
				RxLogWriter.LOG.debug("Image deleted: " + bDeleted);
			} else {
				RxLogWriter.LOG.debug("Inactivating image: " + cimage.getImageID());
				bDeleted = m_XRayModule.inactivateImage(m_Panel, imageList, false, false);
				RxLogWriter.LOG.debug("Image inactivated: " + bDeleted);
			}
			if (img != null) {
				RxLogWriter.LOG.debug("Creating new IntraImage");
				LayerImage oldIntraImage = intraImage;
				intraImage = new LayerImage(img);
				intraImage.setType(1);
				intraImage.setParentImage(faceImage);
				intraImage.setTransparency(50);
				BufferedImage thumb = ImageTools.createRoundIconImage(img, 120);
				int parentId = faceImage.getDecodedImage().getCImage().getImageID();
				CImage parentImg = intraImage.getParentImage().getDecodedImage().getCImage();
				CImage cimg = intraImage.getDecodedImage().getCImage();
				cimg.setSmileDesignIntraPhotoImage(parentImg.getImageID());
				cimg.replaceAttribute(1114, parentId);
				ImageInfo imageInfo = cimg.getImageInfo();
				// The format must be set before encoding, because the byte array is produced in
				// imageInfo's format.
				imageInfo.setImageFormat("png");
				byte[] arrImage = null;
				try {
					arrImage = ImageTools.getImageAsByteArr(img, imageInfo.getImageFormat());
				} catch (Exception e1) {
					RxLogWriter.LOG.error(e1);
				}
				cimg.setImageArr(arrImage);
				RxLogWriter.LOG.debug("onImportIntraImage: imageid: " + cimg.getImageID());
				CImage saved = m_DB.saveImage(cimg);
				if (saved != null) {
					// cimg takes over the stored contents so that the later log lines and
					// update2DModule see the saved image ID.
					cimg.updateContents(saved);
					RxLogWriter.LOG.debug("onImportIntraImage: saved imageid: " + saved.getImageID());
					update2DModule(intraImage.getDecodedImage());
					RxLogWriter.LOG.debug("IntraImage : saved imageId: " + cimg.getImageID() + " parentId: "
							+ faceImage.getDecodedImage().getImageID());
					RxLogWriter.LOG.debug("IntraImage pos:" + intraImage.getDebugIntraDumpInfo());
					// The shell swaps images only after a successful save; the old image goes out
					// before the new one and its thumbnail come in.
					Shell currentShell = (Shell) m_Project.getShell();
					currentShell.deleteImage(oldIntraImage);
					currentShell.addImage(intraImage, thumb, false);
					updateImageBrowserUI();
				} else {
					RxLogWriter.LOG.debug("IntraImage : save to DB failed imageId: " + cimg.getImageID() + " parentId: "
							+ faceImage.getDecodedImage().getImageID());
				}
				// This runs even when the save failed.
				SmileDesignAnnotation.updateIntraAnnotations(intraImage);
			}
		} catch (Exception e) {
			RxLogWriter.LOG.debug(e);
		}
		return intraImage;
	}

	public void createExportTasksPanel(JScrollPane scrollPane, JPanel panel) {
		AbstractAction actions = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent ae) {
				RxLogWriter.LOG.debug("CLICKID:" + ae.getID());
				// IDs 0 to 3 follow the order of task_titles; any other ID is ignored.
				switch (ae.getID()) {
					case 0:
						onExportImage();
						break;
					case 1:
						onExportCADCAM();
						break;
					case 2:
						onExportCloud();
						break;
					case 3:
						onSaveReport();
						break;
					default:
						break;
				}
			}
		};
		String[] task_titles = { ResImg.L_IMAGE_EXPORT, ResImg.L_CADCAM_EXPORT, ResImg.L_CLOUD_EXPORT,
				ResImg.L_CREATE_REPORT };
		String[] task_hints = { null, null, null, null, null, null };
		Icon[] task_icons = { ResImg.loadIcon("i_export_32.png", false), ResImg.loadIcon("i_export_32.png", false),
				ResImg.loadIcon("i_export_32.png", false), ResImg.loadIcon("i_export_32.png", false),
				ResImg.loadIcon("i_export_32.png", false), ResImg.loadIcon("i_export_32.png", false) };
		createExportTaskPanel(scrollPane, panel, task_titles, task_hints, task_icons, actions);
	}

	protected void onImportXML() {
		RxLogWriter.LOG.debug("onImportXML");
		SmileDesignDB db = new SmileDesignDB();
		db.setApp(m_App);
		m_Project = db.onImportXML(m_Project);
		createProjectControls();
	}

	/**
	 * Whitening is left untouched here; setDefaultSliderValuesSmileArea resets it separately.
	 */
	private void setDefaultSliderValuesTeethHolder() {
		m_TransparencySlider.setValue(30);
		m_SimTransparencySlider.setValue(0);
		m_SimTempSlider.setValue(50);
		
		m_HighlightsSliderValue = 100;	
		m_BrightnessSliderValue = 30;
		m_BackTeethShadowSliderValue = 0;		
		m_UpperLIpShadowSliderValue = 0;
	}

	private void setSliderValuesFromTeethHolder(TeethHolder th) {
		if (th != null) {
			m_TransparencySlider.setValue(th.getTransparency());
			m_SimTransparencySlider.setValue(th.getSimTransparency());
			m_SimTempSlider.setValue(th.getSimTemp());
			
			m_HighlightsSliderValue = th.getHighlightsValue();	
			m_BrightnessSliderValue = th.getBrightnessValue();
			m_BackTeethShadowSliderValue = th.getBackTeethShadowValue();		
			m_UpperLIpShadowSliderValue = th.getUpperLipShadowValue();
		}			
	}
	
	private void setSliderValuesToTeethHolder(TeethHolder th) {
		if (th != null) {
			th.setTransparency(m_TransparencySlider.getValue());
			th.setSimTransparency(m_SimTransparencySlider.getValue());
			th.setSimTemp(m_SimTempSlider.getValue());
			
			th.setHighlightsValue(m_HighlightsSliderValue);	
			th.setBrightnessValue(m_BrightnessSliderValue);
			th.setBackTeethShadowValue(m_BackTeethShadowSliderValue);		
			th.setUpperLipShadowValue(m_UpperLIpShadowSliderValue);
		}			
	}

	private void setSliderValuesToSmileArea(SmileArea sa) {
		if (sa != null) {
			sa.setWhiteningValue(m_WhiteningSliderValue);
		}	
	}
	
	private void setSliderValuesToObjectBrowser() {
		if (m_ObjectBrowserSilhuetteGroup != null) {
			m_ObjectBrowserSilhuetteGroup.setTransparencySliderValue(m_TransparencySlider.getValue());
			m_ObjectBrowserSilhuetteGroup.setSimTransparencySliderValue(m_SimTransparencySlider.getValue());
			m_ObjectBrowserSilhuetteGroup.setSimTempSliderValue(m_SimTempSlider.getValue());
			m_ObjectBrowserSilhuetteGroup.setHighlightsSliderValue(m_HighlightsSliderValue);	
			m_ObjectBrowserSilhuetteGroup.setBrightnessSliderValue(m_BrightnessSliderValue);					
		}
		
		if (m_ObjectBrowserSmileGroup != null) {
			m_ObjectBrowserSmileGroup.setUpperLipShadowSliderValue(m_UpperLIpShadowSliderValue);
			m_ObjectBrowserSmileGroup.setWhiteningValue(m_WhiteningSliderValue);
		}
			
	}
	

	private void setDefaultSliderValuesSmileArea() {
		// This differs from the field's initial value of 100, so a project without a smile area
		// starts with whitening at 0.
		m_WhiteningSliderValue = 0;
	}

	/**
	 * Values are first read from the project's teeth holder and smile area, falling back to
	 * defaults, and only then pushed to the object browser groups. The groups therefore show the
	 * project's values, not stale ones.
	 */
	private void setSliderValues() {
	   	Shell shell = (Shell) m_Project.getShell();
	   	TeethHolder th = shell.getTeethHolder();
	   	if (th != null) {
	   		setSliderValuesFromTeethHolder(th);
	   		th.setVisible(true);
	   	} else {
	   		setDefaultSliderValuesTeethHolder();
	   	}
	   
	   	SmileArea sa = shell.getSmileArea();
	   	if (sa != null) {
	   		m_WhiteningSliderValue = sa.getWhiteningValue();
	   	} else {
	   		setDefaultSliderValuesSmileArea();
	   	}
	   	
	   	setSliderValuesToObjectBrowser();
	   	
	   	if (m_ObjectBrowserSilhuetteGroup != null) {
	   	}
	   	
	   	if (m_ObjectBrowserSmileGroup != null) {
	   	
	   	}
		
	   	LayerImage intra = (LayerImage)shell.getIntraImage();
	   	if (intra != null) {
	   		m_TransparencyIntraSlider.setValue(intra.getTransparency());
	   	}
	}
	
	private void createProjectControls() {
		// No project or no shell means there is nothing to build controls for.
		if (m_Project == null || (m_Project != null && m_Project.getShell() == null))
			return;
				
		// The active control is finished before slider values are reloaded from the new project.
		finishCurrentControl();
		
		setSliderValues();
		
		Shell shell = (Shell) m_Project.getShell();
	   	TeethHolder th = shell.getTeethHolder();
	   	if (th != null) {
	   		// The holder receives the style before a -1 is replaced. For example, with
	   		// m_TeethShapeStyle at -1 the holder is set to -1, the field becomes 113, and
	   		// onTeethHolder is called with 113.
	   		th.setTeethShapeStyle(m_TeethShapeStyle);
	   		if(m_TeethShapeStyle == -1) {
	   			m_TeethShapeStyle = 113;
	   		}  		

		   	onTeethHolder(1, m_TeethShapeStyle, new String());
	   	}
	   	
	   	LayerImage intra = (LayerImage)shell.getIntraImage();
	   	if (intra != null) {
	   		RxLogWriter.LOG.debug("createProjectControls - intra is visible: " + intra.isVisible());
	   		// The intra-oral image's stored visibility is passed on as 1 (visible) or 0 (hidden).
	   		onShowIntraOral(intra.isVisible()?1:0);
	   	}
	   	
		finishCurrentControl();						
		checkForMask();			
		updateUI();
	}

	
	protected void onExportCloud() {
		// The permission check comes before any project checks, so an unauthorized user gets no
		// export at all.
		if (!m_PermissionService.authorizedForExport()) {
			return;
		}
		
		if (m_Project == null)
			return;

		if (m_Project != null && m_Project.getShell() == null)
			return;

		if (!isImageOpen())
			return;

		// The project is saved before the export list is built.
		saveProjectToDatabase(false);

		LinkedList<CDecodedImage> imgList = new LinkedList<CDecodedImage>();
		// The annotation and measurement flags come from the image frame and apply to the
		// burned-in first picture.
		boolean showAnnotations = m_ImageFrame.isShowAnnotations();
		boolean showMeasurements = m_ImageFrame.isShowMesurements();

		ImageControl ctrl = getImageControl();
		// This only checks that something is displayed; the loop below fetches the control again.
		if (ctrl == null || ctrl.getImageView() == null || ctrl.getImageView().getViewImage() == null) {
			RxLogWriter.LOG.debug("no images loaded");
			return;
		}
		RxLogWriter.LOG.debug("onExportCloud(): showAnnotations:" + showAnnotations 
				+ " showMeasurements:" + showMeasurements);

			boolean firstPic = true;
			IShell shell = m_Project.getShell(); 
			for (IImage img : ((Shell) shell).getImages()) {
				LayerImage li = (LayerImage) img;
				CDecodedImage cd = li.getDecodedImage();
				
				// Annotations and measurements are painted into the first image of type 0 only
		    	if (img.getType() == 0 && firstPic) {
					ctrl = getImageControl();
					if (ctrl != null) {
						ImageView imageView = ctrl.getImageView();
						if (imageView != null &&  imageView.getViewImage() != null) {
							ImageView paintView = new ImageView(cd);
							paintView.setShowAnnotationsMode(showAnnotations);
							paintView.setShowMeasurementsMode(showMeasurements);
							// The image is painted at full size with the frame's flags. The
							// handler then draws its overlays on it at scale 1.0 over the whole
							// image rectangle.
							BufferedImage burned = ImagePaintTools.getPaintedImage(cd, paintView);
							Graphics2D g2 = (Graphics2D) burned.createGraphics();
							Rectangle r = new Rectangle(0, 0, burned.getWidth(), burned.getHeight());
							g2.setClip(0, 0, burned.getWidth(), burned.getHeight());
							IImageControlPaintListener.ImageControlPaintData pd = new IImageControlPaintListener.ImageControlPaintData(g2, r, 1.0d);
							m_ImageControlHandler.imageContolPaint(pd);
							g2.dispose();
							// This replaces the processed image on the decoded image held by the
							// shell, not on a copy made here.
							cd.setProcessedImage(burned);
							
							firstPic = false;
							
						}
					}
		    	} 
		    	// Every shell image is exported, whether burned or not.
		    	imgList.add(cd);
			}

			RxLogWriter.LOG.debug("onExportCloud: list has " + imgList.size() + " images. Annotation dump :");


		// send image list to XRayModule
		XRayModule m_XRayModule = (XRayModule) m_ImagingService;
		m_XRayModule.onCloudExport(imgList, true);
	}
	
	protected void onExportCADCAM() {
		if (!m_PermissionService.authorizedForExport()) {
			return;
		}
		
		if (m_Project == null)
			return;
		
		if (m_Project != null && m_Project.getShell() == null)
			return;
		
		// A previous CAD/CAM export is closed even if the checks below stop a new one from
		// opening.
		if (m_CadCamExport != null) {
				m_CadCamExport.onCloseCadCamExport();
		}		
		if (m_Project.getShell().getTeethHolder() == null) {
			JOptionPane.showMessageDialog(null, ResImg.L_CREATE_TEETH_SILHOUETTES_FIRST);
			return;
		}

		ImageControl ctrl = getImageControl();
		// A new export needs an image control with a displayed image.
		if (ctrl == null || (ctrl != null && ctrl.getImageView() == null) || (ctrl != null
				&& ctrl.getImageView() != null && ctrl.getImageView().getDisplayImage() == null))
			return;
		
		// activate CadCamExport
		m_CadCamExport = new SmileDesignCadCamExport(this);
		m_CadCamExport.create();		
	}	
	
	private Frame getDialogParent() {
		if (m_ImageFrame != null) {
			return m_ImageFrame.getDialogParent();
		}
		// Without an image frame, m_MainFrame is returned as it is.
		return m_MainFrame;
	}

	public void onBeforeAfter() {
		if (!isImageOpen())
			return;

		// check prev opened dialog
		if (m_Presentation != null) {
			m_Presentation.onCloseWindow();
		}

		finishCurrentControl();
		setButtonState(101, false);

		
		ImageControl ctrl = getImageControl();
		// A presentation is created only when an image is displayed. Otherwise m_Presentation
		// keeps referring to the closed one, and updateUI still runs.
		if (ctrl != null && ctrl.getImageView() != null && ctrl.getImageView().getDisplayImage() != null) {
		    m_Presentation = new SmileDesignPresentation(this);
		    m_Presentation.create(); 
		}
		
		updateUI();
	}

	
	private FadeBoxPanel m_FadeBoxPanel;
	
	public void createFadeBoxPanel(JPanel panel, JComponent import_tasks, JComponent export_tasks) {
		BorderFactory.createEmptyBorder(5, 5, 5, 5);
		m_VolumePanel.setBorder(null);
		m_VolumePanel.setOpaque(false);

		JComponent[] compos = new JComponent[] {};
		JComponent[] full_compos = new JComponent[] {};
		// Index 2 (m_VolumePanel) is the only maximizable entry. It must stay in step with
		// can_maximize, setMaximizeAction(..., 2) and titles.
		compos = new JComponent[] { import_tasks, export_tasks, m_VolumePanel };
		full_compos = new JComponent[] { null, null, m_VolumePanel };


		
		ActionListener beforeAfterAction = new ActionListener( /* Before After Action */) {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				RxLogWriter.LOG.debug("onBeforeAfter action: " + arg0.getID());

				if (!isImageOpen())
					return;

				onBeforeAfter();
			}
		};
		
		
		AbstractAction fullscreenAction = new AbstractAction( /* full screen action */) {
			private static final long serialVersionUID = -782272458766013718L;

			@Override
			public void actionPerformed(ActionEvent ae) {
				RxLogWriter.LOG.debug("fullscreenAction");
				ImageControl ctrl = getImageControl();
				if (ctrl != null && m_ImageFrame != null) {
					m_ImageFrame.maximizeFullScreenImageCtrl(ctrl);
				}
			}
		};

		SmileDesignAnimatedPanel logo = new SmileDesignAnimatedPanel(1);
		
		m_FadeBoxPanel = new FadeBoxPanel(m_App, ResImg.L_SMILE_DESIGN, compos, full_compos, logo, null);

		m_FadeBoxPanel.m_FullScreenMax = true;
		m_FadeBoxPanel.m_ScaleFonts = true;
		m_FadeBoxPanel.comps = new int[] { 9, 1 };

		m_FadeBoxPanel.can_maximize = new boolean[] { false, false, true };
		m_FadeBoxPanel.setMaximizeAction(fullscreenAction, 2);
		m_FadeBoxPanel.titles = new String[] { ResImg.L_IMAGES, ResImg.L_EXPORT, ResImg.L_DESIGN };
		m_FadeBoxPanel.helps = new String[] { null, null, null };
		m_FadeBoxPanel.icons = new ImageIcon[] { ResResource.loadIcon("import_images.png", false),
				ResResource.loadIcon("export_images.png", false), ResResource.loadIcon("browse_images.png", false) };

		// The back action exists only in standalone mode.
		if (UITools.isSmileDesignStandalone()) {
			m_FadeBoxPanel.setBackAction(new AbstractAction(/*Back action*/ ResResource.L_PATIENT_RELATED_TASKS) 
			{
				@Override
				public void actionPerformed(ActionEvent ae) {
				// The adjustment dialog is hidden before the patient module is selected, so it
				// does not stay open over the other module.
				if(m_ImageAdjustmentDlg != null && m_ImageAdjustmentDlg.isVisible()) { m_ImageAdjustmentDlg.setVisible(false);}
				Object patients_module = m_App.getServiceProvider(IPatientModule.class);
				m_App.selectModule((IRxModule) patients_module, false);
				}
			});
		}
		
		panel.add(m_VolumePanel);
	}

	Frame m_MainFrame;
	protected MainImageFrame m_ImageFrame;
	protected ImageAdjustment m_ImageAdjustmentDlg;
	protected IRxApplication m_App;
	private final JPanel m_Panel;

	public void createUI() {
		createMainPanel(m_Panel);
	}

	class SomeAction extends AbstractAction {

		public SomeAction(String name) {
			putValue(NAME, name);
			// The action command is "Command: " plus the name; for example, "Save" gives "Command:
			// Save".
			putValue(ACTION_COMMAND_KEY, "Command: " + name);
		}

		public void actionPerformed(ActionEvent e) {
			RxLogWriter.LOG.debug("Name: " + getValue(NAME));
			RxLogWriter.LOG.debug(e.getActionCommand());
		}
	}

}
