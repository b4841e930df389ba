package renvitec.smiledesign;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;
import renvitec.smiledesign.controllers.AlignController;
import renvitec.smiledesign.controllers.RotateAndScaleController;
import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.controls.IntraImageOverlay;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.smiledesign.ui.SmileDesignImageList;
import renvitec.ui.ColorSelectionStripe;
import renvitec.ui.MainImageFrame;

import cyrerex.LAFConstants;
import ralradex.tools.RxLogWriter;

import sellemex.iclient.IImageLoadListener;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;

public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener
{
	// gui
	protected MainImageFrame m_ImageFrame;
	
	SmileDesignImageList m_ProjectImageBrowser;
	JSlider			m_TransparencyIntraSlider;
	
	
	// datamodel
	public Project     	m_Project;	
	
	// controllers
	
	private IControl       m_IntraControl;
	private IController    m_Controller;
	private ImageControlHandler m_ImageControlHandler = null;

	private TeethHolderController m_TeethHolderController;
	
	
	
	//toolbar ui 
	LinkedList<AbstractButton> m_ImportButtons = new LinkedList<AbstractButton>();
	LinkedList<AbstractButton> m_OutputButtons = new LinkedList<AbstractButton>();
	LinkedList<AbstractButton> m_ExportButtons = new LinkedList<AbstractButton>();
	
	private JPanel createUpperToolBar()
	{
		Action action = null;
		AbstractButton button = null;
		
		action = new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent e){
				onImportButton();
			}
		};
		button = UITools.createButton(action,
			ResImg.loadIcon("icon_import.png", false),
			ResImg.loadIcon("icon_import_s.png", false),
			ResImg.TIP_IMPORT, false, ResImg.L_IMPORT, "ResImg.L_IMPORT");
		m_ImportButtons.add(button);
		
		action = new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent e){
				// The toolbar print button always passes state 0.
				onPrint(0);
			}
		};
		button = UITools.createButton(action,
			ResImg.loadIcon("icon_print.png", false),
			ResImg.loadIcon("icon_print_s.png", false),
			ResImg.TIP_PRINT_EDITOR, false, "Print", "Print");
		m_OutputButtons.add(button);

		action = new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent e){
				onSaveReport();
			}
		};
		button = UITools.createButton(action,
			ResImg.loadIcon("i_report_1.png", false),
			ResImg.loadIcon("i_report_s.png", false),
			ResImg.L_SMILEDESIGN_CREATE_REPORT, false, ResImg.L_CREATE_REPORT, "ResImg.L_CREATE_REPORT");
		m_OutputButtons.add(button);
		
		action = new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent e){
				onExportCADCAM();
			}
		};
		button = UITools.createButton(action,
			ResImg.loadIcon("i_cadcam_export.png", false),
			ResImg.loadIcon("i_cadcam_export_s.png", false),
			ResImg.L_CADCAM_EXPORT + " ", false, ResImg.L_CADCAM_EXPORT, "ResImg.L_CADCAM_EXPORT");
		m_OutputButtons.add(button);
		
		action = new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent e){
				onExportCloud();
			}
		};
		button = UITools.createButton(action,
			ResImg.loadIcon("i_cloud_export.png", false),
			ResImg.loadIcon("i_cloud_export_s.png", false),
			ResImg.TIP_EXPORT_CLOUD, false, ResImg.L_CLOUD_EXPORT, "ResImg.L_CLOUD_EXPORT");
		m_OutputButtons.add(button);
		
		action = new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent e){
				onExportImage();
			}
		};
		button = UITools.createButton(action,
			ResImg.loadIcon("i_export_32.png", false),
			ResImg.loadIcon("i_export_32_s.png", false),
			ResImg.TIP_EXPORT, false, ResImg.L_EXPORT, "ResImg.L_EXPORT");
		
		m_ExportButtons.add(button);

			
		JPanel buttons = PanelFactory.createEmptyPanel(SwingConstants.CENTER);
		buttons.setOpaque(false);

		// The sub-panels below refer to the main toolbar id registered here.
		RomexisToolBar.registerMainToolBar(buttons, RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_HORIZONTAL, ResApp.T_SMILEDESIGN);
		
		buttons.add( RomexisToolBar.createToolBarPanel(ResImg.L_IMPORT,
				m_ImportButtons, SwingConstants.CENTER, 
			RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_HORIZONTAL, 
			RomexisToolBar.TOOLBAR_SUB_SMILEDESIGN_HORIZONTAL_S1, false, false));
		
		// Glue pushes the output group away from the import group, and a 48-pixel strut separates
		// the export group.
		buttons.add(Box.createHorizontalGlue());
		buttons.add( RomexisToolBar.createToolBarPanel("Output",
				m_OutputButtons, SwingConstants.CENTER, 
			RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_HORIZONTAL, 
			RomexisToolBar.TOOLBAR_SUB_SMILEDESIGN_HORIZONTAL_S2, false, false));
		buttons.add(Box.createHorizontalStrut(48));
		buttons.add( RomexisToolBar.createToolBarPanel(ResImg.L_EXPORT,
				m_ExportButtons, SwingConstants.CENTER,
				RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_HORIZONTAL, 
				RomexisToolBar.TOOLBAR_SUB_SMILEDESIGN_HORIZONTAL_S3, false, false));

		buttons.setOpaque(false);
		buttons.setBackground(LAFConstants.GREY1);
		
		// compound border
		Border empty = BorderFactory.createEmptyBorder(0,0,0,0);
		Border rounded = RoundedBorder.createRoundedBorder(8,1.0f,LAFConstants.GREY2,LAFConstants.GREY1,LAFConstants.GREY1);
		buttons.setBorder(BorderFactory.createCompoundBorder(empty, rounded));
		return buttons;
	}
	
	
	protected void onTransparencySliderIntraChange(ChangeEvent e)
	{
	// Requires m_Project to be non-null. With neither an intra control nor a
	// RotateAndScaleController active, nothing changes.
	Shell shell = (Shell) m_Project.getShell();
	if (m_IntraControl != null)
	{
		((IntraImageOverlay) m_IntraControl).
		setTransparency(m_TransparencyIntraSlider.getValue());

		LayerImage intra =  (LayerImage) shell.getIntraImage();
		if (intra != null)
		{
			// The undo command takes the new slider value and the layer's current transparency. It
			// must be created before setTransparency below, or both values would be the new one.
			createUndoCommandSliders((JSlider)e.getSource(),
				m_TransparencyIntraSlider.getValue(), 
				intra.getTransparency());

			intra.setTransparency(m_TransparencyIntraSlider.getValue());
			shell.setModified();
		}
	}
	else if (m_Controller instanceof RotateAndScaleController)
	{
		((RotateAndScaleController) m_Controller).
		setTransparency(m_TransparencyIntraSlider.getValue());
		shell.setModified();
	}
	}

	
	/**
	 * Applies the value like the slider does, but records no undo command. It also leaves a
	 * RotateAndScaleController untouched.
	 */
	protected void setTransparencyIntraValue(int value)
	{
	Shell shell = (Shell) m_Project.getShell();
	if (m_IntraControl != null)
	{
		((IntraImageOverlay)m_IntraControl).setTransparency(value);

		LayerImage intra =  (LayerImage) shell.getIntraImage();
		if (intra != null)
		{
		intra.setTransparency(value);
		shell.setModified();
		}
	}
	
	}
	

	
	
	private AbstractAction createButtonAction()
	{
		AbstractAction toolsActions = new AbstractAction()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent event)
			{
				int id = event.getID();
				int state = 0;

				// Returns before any repaint when no image is open.
				if (!isImageOpen())
				{
					RxLogWriter.LOG.debug("no image open");
					return;
				}

				// selection state of the source button: 1 = selected, 0 = not selected
				state = 0;
				if (event.getSource() instanceof AbstractButton)
				{
					AbstractButton button = (AbstractButton) event.getSource();
					state = (button.isSelected() ? 1 : 0);
				}

				if (m_Project == null || m_Project.getShell() == null)
				{
					RxLogWriter.LOG.debug("No Project or shell");
					return;
				}

				// Events carrying modifiers 110 for these ids only repaint and return. They skip
				// finishCurrentControl and never reach their handler, so the active control stays
				// as it is.
				if (event.getModifiers() == 110 &&
					(id == 106 || id == 104 ||
					 id == 107 ||
					 id == 105 || id == 111)
				)
				{
					RxLogWriter.LOG.debug(" deselect skipped for view button id:" + id);
					getImageControl().repaint();
					return;
				}


				// Every id except 110, 108, 111, 118 and 201, and any event with modifiers 200,
				// first finishes the current control. Delete, print, colour pick and tooth shade
				// therefore act while the current control stays active.
				if (id != 110
					&& id != 108 
					&& event.getModifiers() != 200
					&& id != 201
					&& id != 111
					&& id != 118)
				{
					finishCurrentControl(); // deselect 
					getImageControl().repaint();
				}

				// For these ids, a deselect (state 0) only runs checkForMask and returns, so their
				// handlers are only ever called with state 1. Id 112 is not in this list, so
				// onTeethHolder can still receive state 0 for it.
				if (state == 0
					&& (	102 == id ||
							101 == id ||
							113 == id ||
							114 == id ||
							115 == id ||
							116 == id ||
							117 == id ||
							200 == id 
						))
				{
						checkForMask();
						getImageControl().repaint();
						return;
				}

				switch (id)
				{
					case 100:
					{
						onAlignImageFacialAnalysis(state);
						break;
					}
					
					case 101:
					case 112:
					case 113:
					case 114:
					case 115:
					case 116:
					case 117:
					{
						onTeethHolder(state,id, new String());
						break;
					}
					case 102:
					{
						onSmileArea(state);
						break;
					}
					case 103:
					{
						onImportIntraImageNew(state);
						break;
					}

					case 104:
					{
						onShowHideTeeth(state);
						break;
					}
					case 106:
					{
						onShowIntraOral(state);
						break;
					}
					case 107:
					{
						onSmileAreaLine(state);
						break;
					}
					case 108:
					{
						onDelete(state);
						break;
					}
					case 111:
					{
						onPrint(state);
						break;
					}
					case 118:
					{
						// The event modifiers are passed as the state. onPickColorChange shows
						// teeth and smile only when they equal 2.
						onPickColorChange(event.getModifiers(), event);
						break;
					}
					case 119:
					{
						onBeforeAfter();
						break;
					}
					case 201:
					{
						onToothShadeChange(event);
						break;
					}
					case 202:
					{
						if (event.getSource() instanceof AbstractButton) onCloneBrush(state, (AbstractButton) event.getSource());
						break;
					}
					case 204:
					{
						if (event.getSource() instanceof AbstractButton) onUndoButton(state, (AbstractButton) event.getSource());
						break;
					}
					case 205:
					{
						if (event.getSource() instanceof AbstractButton) onRedoButton(state, (AbstractButton) event.getSource());
						break;
					}
					case 206:
					{
						if (event.getSource() instanceof AbstractButton) onUndoListButton(state, (JToggleButton) event.getSource());
						break;
					}
					case 207:
					{
						if (event.getSource() instanceof AbstractButton) onAlignImageFacialAnalysisAutoAlign(state, (AbstractButton) event.getSource());
						break;
					}
					case 208:
					{
						if (event.getSource() instanceof AbstractButton) onMeasurementsActive(state, (AbstractButton) event.getSource());
						break;
					}

				}
				// Every dispatched id ends with a repaint, including ids no case handles.
				getImageControl().repaint();
			}
		};
		return toolsActions;
	}

	/**
	 * Switches the outline style of the teeth while measurements are active.
	 * @param state
	 * @param source
	 */
	protected void onMeasurementsActive(int state, AbstractButton source)
	{
		RxLogWriter.LOG.debug("onMeasurementsActive: state: " + state + ", src: " + source);
		
		if (state == 1)
		{
			TeethHolder th = getTeethHolder();
			if (th != null)
			{
				// Outline style 2 applies while measurements are active, style 1 otherwise.
				th.setOutlineStyle(2);
			}
		}
		else 
		{
			TeethHolder th = getTeethHolder();
			if (th != null)
			{
				th.setOutlineStyle(1);
			}
		}
	}
	
	

	/**
	 * Applies the selected shade to the teeth.
	 * @param ae
	 */
	protected void onToothShadeChange(ActionEvent ae)
	{
		// Only colour items from a ColorSelectionStripe are handled. The shell is marked modified
		// before the shade is applied.
		if (ae.getSource() instanceof ColorSelectionStripe.ColorItem)
		{
			ColorSelectionStripe.ColorItem colorItem = (ColorSelectionStripe.ColorItem) ae.getSource();
			Shell shell = (Shell) m_Project.getShell();
			shell.setModified();

			TeethHolder th = shell.getTeethHolder();
			if (th != null)	th.setTeethShade(colorItem.color, colorItem.title);

			LayerImage selectedLayer = (LayerImage) shell.getSelectedImage();
			// Teeth and smile are shown only when a layer is selected. The frame is repainted
			// either way.
			if (selectedLayer != null)
			{
				showTeeth(true);
				showSmile(true);
			}
			m_ImageFrame.repaintFrame();
		}
	}

	/**
	 * Teeth and smile are shown only when the picker reports state 2.
	 * @param state
	 * @param ae
	 */
	protected void onPickColorChange(int state, ActionEvent ae)
	{
		if (m_Project != null && m_Project.getShell() != null)
		{
			if (!isImageOpen())
			{
				return;
			}
			RxLogWriter.LOG.debug("SmileDesignUI::onPickColorChange(): ae: id:" + ae.getID() + " ongoing ");
			showTeeth(state == 2);
			showSmile(state == 2);

			// Picking a colour always leaves tooth edit mode.
			if (m_TeethHolderController != null) m_TeethHolderController.setToothEditModeOff();
			return;
		}
	}

	/**
	 * Switches the clone brush mode of the image control on or off;
	 * teeth and smile are hidden while the brush is active.
	 * @param state
	 * @param sourceButton
	 */
	protected void onCloneBrush(int state, AbstractButton sourceButton)
	{
		if (state == 1)
		{
			// Teeth and smile are hidden and tooth editing is switched off while the brush is
			// active. Deactivating shows them again.
			showTeeth(false);
			showSmile(false);

			if (m_TeethHolderController != null) m_TeethHolderController.setToothEditModeOff();
			
			ImageControl imageControl = getImageControl();

			// close the clone brush 
			ActionListener cloneOnCloseAction = new AbstractAction()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Closing the brush from the image control runs the same path as a deselect.
					// It also clears the toolbar button so its state matches the brush.
					onCloneBrush(0, sourceButton);
					sourceButton.setSelected(false);
				}
			};

			if (imageControl != null)
			{
				imageControl.onCloneBrushMode(true, cloneOnCloseAction);
			}
		}
		else
		{
			// deactivate the brush
			ImageControl imageControl = getImageControl();
			if (imageControl != null)
			{
				imageControl.onCloneBrushMode(false, null);
			}

			showTeeth(true);
			showSmile(true);
		}

	}


	public void onShowHideTeeth(int state)
	{
		RxLogWriter.LOG.debug("onShowHide(): " + state);
		if (state == 0)
			showTeeth(false);
		else
			showTeeth(true);
	}


	
	/**
	 * Returns the first image control of the frame; when there is none,
	 * the frame is reset to the selected image.
	 * @return
	 */
	
	public ImageControl getImageControl()
	{
		if( m_ImageFrame == null ) {
			return null;
		}
		ImageControl ctrl = null;
		int index = 0;
		// Only the control at index 0 is ever used. With no controls, the frame is closed and
		// rebuilt from the selected image, so calling this method can reset the frame.
		LinkedList<ImageControl> controlList = m_ImageFrame.getImageControls();

		if (controlList == null) {
			return null;
		}

		int controlCount = controlList.size();
		
		if (index < controlCount) {
			ctrl = m_ImageFrame.getImageContol(index);
		} else {
			CDecodedImage cdimage = null;

			if (m_Project != null && m_Project.getShell() != null
					&& m_Project.getShell().getSelectedImage() != null) {
				LayerImage lm = (LayerImage) m_Project.getShell().getSelectedImage();
				
				if (lm != null) {
					cdimage = lm.getDecodedImage();
				}
			}

			if (cdimage != null) {
				// there is only one => reset the frame on single image
				// mode
				m_ImageFrame.closeAll();
				m_ImageFrame.addImageToFrame(cdimage);

				if (m_ImageFrame.getImageControls() != null
						&& m_ImageFrame.getImageControls().size() > 0)
					ctrl = m_ImageFrame.getImageContol(0);
			}
		}

		if (ctrl == null) {
			RxLogWriter.LOG.debug("SmileDesign::getImageControl() - is null");
			// If no control is found or rebuilt, one is created, so callers usually get a non-null
			// control when a frame exists.
			ctrl = m_ImageFrame.createImageControl(0, 0);
		}

		if (ctrl != null) {
			// The SMILEDESIGN flags are set again on every call, so they also cover controls
			// created by a frame reset.
			ctrl.SMILEDESIGN = true;
			ImageView view = ctrl.getImageView();
			if (view != null) view.SMILEDESIGN = true;
			
			//
			// adapt the mouse click handler
			//
			
			if (m_ImageControlHandler == null) {
				// The handler is created once and attached only on the first call that finds a
				// control.
				this.m_ImageControlHandler = new ImageControlHandler();
				ctrl.setImageControlHandler(m_ImageControlHandler);
				
			}
		}

		return ctrl;
	}

	/**
	 * state 1 starts the align controller on the face image,
	 * state 0 applies the alignment and updates the annotations.
	 * @param state
	 */
	protected void onAlignImage(int state)
	{
		if (m_Project != null && m_Project.getShell() != null)
		{
			RxLogWriter.LOG.debug("onAlignImage :" + state);
			Shell shell = (Shell) m_Project.getShell();
			ImageControl imageControl = getImageControl();
			LayerImage faceImage = (LayerImage) shell.getFaceImage();
			// Without a face image, button 100 is deselected and nothing else happens.
			if (faceImage == null)
			{
				setButtonState(100, false);
				return;
			}

			// State 0 applies the alignment. The display image and face annotations are rebuilt
			// and button 100 is deselected.
			if (state == 0)
			{
				shell.setModified();
				faceImage.updateDisplayImage();
				SmileDesignAnnotation.updateFaceAnnotations(faceImage);
				setButtonState(100, false);
				// The view is refitted only when the face image carries a crop rectangle.
				if (faceImage.getDecodedImage().getCropRectangle() != null)
				{
					imageControl.zoomToFit();
				}
				if (imageControl.m_OverviewDlg != null)
				{
					imageControl.m_OverviewDlg.refreshImage();
					m_ProjectImageBrowser.repaint();
				}
			}

			if (state == 1)
			{
				// Alignment is refused when the selected image has type 1.
				if (shell.getSelectedImage().getType() == 1)
				{
					RxLogWriter.LOG.debug("not supported for intra image");
					return;
				}

				CImage cimg = faceImage.getDecodedImage().getCImage();
				double calibScale = cimg.getCalibScale();
				// Scales below 1e-05 count as uncalibrated and fall back to the default pixel
				// size. When isCalibrated() is false, the value set here is overwritten below.
				if (calibScale < 1e-05)
				{
					calibScale = (float) cimg.getDefaultPixelSize_mm();
					RxLogWriter.LOG.debug("image not calibrated, using default calibration: " + calibScale);
				}
				else
				{
					RxLogWriter.LOG.debug("got cimage calib: " + calibScale);
				}
				RxLogWriter.LOG.debug("image size: " + faceImage.getWidth() + "," + faceImage.getHeight() + " calib: "
						+ calibScale);

				// uncalibrated: derive the caliber from the center third of the image width
				if (!cimg.isCalibrated())
				{
					// Uncalibrated images replace calibScale with a value taken from the centre
					// third of the image width, scaled against 300. The integer width is divided
					// before widening, e.g. width 1000 gives centerpart 333, imageScale2 1.11 and
					// calval about 0.09. Width 900 gives 300, 1.0 and 0.1.
					double centerpart = imageControl.getImageView().getImageWidth() / 3;
					double imageScale2 = centerpart / 300.0;
					double calval = 1.0 / (10.0 * imageScale2);
					RxLogWriter.LOG.debug("Prescale to imageScale:" + imageScale2 + " setCaliber: " + calval);
					calibScale = calval;
				}

				m_Controller = new AlignController(imageControl, shell);

				Rectangle s = imageControl.getImageView().getScreenImageSize();
				int w2 = imageControl.getImageView().getImageWidth();
				int h2 = imageControl.getImageView().getImageHeight();
				Point offset = imageControl.getImageView().getOffset();
				System.out.format("onAlignImage: screenSize(%d,%d)-(%d,%d), offset(%d,%d) w2:%d h2:%d \n",
						Integer.valueOf(s.x), Integer.valueOf(s.y), Integer.valueOf(s.width), Integer.valueOf(s.height),
						Integer.valueOf(offset.x), Integer.valueOf(offset.y), Integer.valueOf(w2), Integer.valueOf(h2));

				((AlignController) m_Controller).setAngle(faceImage.getRotationAngle());
				((AlignController) m_Controller)
						.setRotationPoint(faceImage.getRotationPointX(), faceImage.getRotationPointY());
				((AlignController) m_Controller).setImageControl(imageControl);
				((AlignController) m_Controller).setCaliber(calibScale);
				((AlignController) m_Controller).setViewScale(imageControl.getZoomFactor());
				((AlignController) m_Controller).preScale();
				((AlignController) m_Controller).addListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						if (e.getID() == 1)
						{
							// Deferred to the event queue, so the controller is finished only
							// after its own listener notification has returned.
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									finishCurrentControl();
									onAlignImageFacialAnalysis(0);
								}
							});
						}
					}
				});
				onEnableController(imageControl, m_Controller, 60);
			}
			imageControl.repaint();
			return;
		}
	}

}
