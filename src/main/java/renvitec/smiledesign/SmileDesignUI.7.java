package renvitec.smiledesign;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.ProgressMonitor;
import javax.swing.filechooser.FileFilter;

import belsatec.cloud.CloudPackageInputHandler;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;
import belsatec.ui.FadeBoxPanel;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import belsatec.ui.PseudoButtonPanel;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.UITools;
import renvitec.smiledesign.controllers.ControlWithPointsController;
import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.controls.IntraImageOverlay;
import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.ui.IntraObjectBrowserGroup;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.ui.MainImageFrame;
import ralradex.tools.RxLogWriter;

import sellemex.iclient.IImageLoadListener;
import sellemex.types.CCloudCase;
import sellemex.types.CImage;
import solmetra.types.CPatient;

/**
 * Smile design UI logic: edits the smile area, teeth holder links and the intraoral overlay on the
 * image control, and handles file import and export dialogs.
 */
public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener{
	
	protected CPatient m_Patient;
	protected MainImageFrame m_ImageFrame;
	protected IRxApplication m_App;
	private JPanel m_FadePanel;
	private FadeBoxPanel m_FadeBoxPanel;
	JSlider m_TransparencyIntraSlider;
	public Project m_Project;
	private IControl m_SmileAreaControl;
	private IControl m_IntraControl;
	private IControl m_Control;
	private IController m_Controller;
	private ImageControlHandler m_ImageControlHandler = null;
	private ImagePaint m_TeethContolPaintListener;
	private ImagePaint m_SmileAreaPaintListener;
	private ImagePaint m_IntraContolPaintListener;
	private ControlWithPointsController m_SmileAreaController;
	private TeethHolderController m_TeethHolderController;
	private IPermissionService m_PermissionService;

	//true if we have valid Shell & SmileDesignImage & Imagecontrol with image view
	private boolean m_ImageOpen = false;

	IntraObjectBrowserGroup m_ObjectBrowserIOGroup;

	/**
	 * Recomputes m_ImageOpen. It is true only when the shell exists, its selected layer image has
	 * a decoded CImage, and the image control's view has a CImage. The object browser is refreshed
	 * every time, whatever the result.
	 */
	private void setImageOpen() {

		boolean open = true;
		
		if ( m_Project == null || m_Project.getShell() == null )  {
			open = false;
		}
		if ( open ) {
			Shell shell = (Shell)m_Project.getShell();
			if ( shell  == null ) {
				open = false;
			}
			if ( open ) {
				LayerImage li = (LayerImage)shell.getSelectedImage();
				if ( li == null  ||  li.getDecodedImage() == null || li.getDecodedImage().getCImage() == null  ) {
					open = false;
				}
			}
		}
		if ( open ) {
			ImageControl imageControl = getImageControl();
			if ( imageControl == null  ||  imageControl.getImageView() == null || imageControl.getImageView().getCImage() == null  ) {
				open = false;
			}
		}
		
		//if Blackmode for the Fadepanel is on, send image to the fadecontrol
		if ( FadeBoxPanel.m_BlackMode ) {
			if ( open ) {
				RxLogWriter.LOG.debug("setImageOpen: yes "+open);
				ImageControl imageControl = getImageControl();
				if ( imageControl != null ) {
					m_FadeBoxPanel.setLinkedImageView(imageControl.getImageView(), 2);
				}
			} else {
				// In black mode, any state other than open unlinks the fade box from the image
				// view.
				m_FadeBoxPanel.setLinkedImageView(null, 0);
			}
		}
		RxLogWriter.LOG.debug("setImageOpen: "+open);
		m_ImageOpen = open;
		updateObjectBrowser();
	}

	protected boolean isImageOpen() {
		return m_ImageOpen;
	}

	//--------------------------------------------
	// Actions regarding the smile design feature
	//--------------------------------------------
	protected void onSmileArea(int state) {
		if ( m_Project == null || m_Project.getShell() == null ) {
			return;
		}
		ImageControl imageControl = getImageControl();
		Shell shell = (Shell)m_Project.getShell();
		TeethHolder th = (TeethHolder)shell.getTeethHolder();
		LayerImage li = (LayerImage)shell.getSelectedImage();
		SmileArea smile = (SmileArea)shell.getSmileArea();
		boolean bScale = false;
		boolean bCreatedNew = false;

		if ( li == null ) {
			return;
		}
		
		//if source image is calibrated, get estimated calibrated size in mm 
		boolean imageCalibrated = false;
		CImage cimage = li.getDecodedImage().getCImage();
		double cimageCalib = cimage.getCalibScale();
		// An uncalibrated image falls back to the image's default pixel size in mm.
		// imageCalibrated stays false, so the caliber is derived further below instead.
		if ( !cimage.isCalibrated() ) {
			cimageCalib = (float)li.getDecodedImage().getCImage().getDefaultPixelSize_mm();
			RxLogWriter.LOG.debug("image not calibrated, using default calibration: "+cimageCalib);
		} else {
			imageCalibrated = true;
			RxLogWriter.LOG.debug("got cimage calib: "+cimageCalib);
		}
		
		//state on: create the smile area if needed and start editing it, state off: end editing

		if ( state == 1 ) {
			
			//no line for intraoral image
			if ( li.getType() == 1 ) {
				RxLogWriter.LOG.debug("not supported for intra image");
				return;
			}

			// The teeth holder painter is removed before the smile area painter is registered.
			if ( m_TeethContolPaintListener != null ) {
				m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
				m_TeethContolPaintListener = null;
			}
			if ( smile == null ) {
				//no smile area in shell yet
				RxLogWriter.LOG.debug("Create new SmileArea()");
				SmileArea newSmile = new SmileArea(null);
				boolean bPosFound = false;
				bCreatedNew = true;
				if ( th != null ) {
					//we had a teeth holder
					//use tooth holder as position for smile area
					Point2D thCenter = th.getTeethCenterLocation();
					RxLogWriter.LOG.debug( " setLocation to TeethHolder location: "+thCenter.getX()+","+thCenter.getY());
					newSmile.setLocation( thCenter );
					//use teeth holder as scale for smile area
					double thw = th.getWidth() * 1.2;
					Rectangle2D smileRect = newSmile.getBounds2D();
					double sw = smileRect.getWidth();
					double sh = smileRect.getHeight();
					double thScale = thw / sw;
					newSmile.setLocation( thCenter.getX(), thCenter.getY() );
					RxLogWriter.LOG.debug(" setScale th.Width :"+thw+", smile.width: "+sw+" , thScale: "+thScale);
					newSmile.scale(thScale);
					newSmile.setInitialScale(thScale);
					// bScale stays false because the size already comes from a reference object,
					// so preScale() is skipped later.
					bScale = false;
					bPosFound = true;
				}
				if ( !bPosFound ) {
					//no teeth holder: place and size the smile area by the intra image
					RxLogWriter.LOG.debug("using intra image location on face");
					LayerImage intraImage = (LayerImage)shell.getIntraImage();
					if ( intraImage != null ) {
						double intraScale = intraImage.getIntraImageScale();
						double dx = intraImage.getIntraImageOffsetX();
						double dy = intraImage.getIntraImageOffsetY();
						double intraX = dx;
						// Places the smile a quarter of the scaled intra height below the intra
						// offset, at the scaled intra width. For example, intraScale 0.5 and
						// height 400 add 50 to y; width 800 gives 400 / sw.
						double intraY = dy + (intraScale * intraImage.getHeight())/4.0;
						Rectangle2D smileRect = newSmile.getBounds2D();
						double sw = smileRect.getWidth();
						double sh = smileRect.getHeight();
						double thScale = (intraScale * intraImage.getWidth()) / sw;
						newSmile.setLocation( new Point2D.Double( intraX, intraY ) );
						newSmile.scale( thScale );
						newSmile.setInitialScale( thScale );
						bScale = false;
						bPosFound = true;
					}
				}
				if ( !bPosFound ) {
					//get center of visible area
					Rectangle controlBounds = imageControl.getBounds();
					Point offset = imageControl.getImageView().getOffset();
					double scale = imageControl.getZoomFactor();
					// Converts the control's visible center to image coordinates, with +0.5 for
					// rounding. For example, width 800, offset.x -200 and zoom 2 give (400 + 200)
					// / 2 = 300.
					int centerx = (int)((controlBounds.getWidth()/2.0 + (- offset.x))/scale + 0.5 );
					int centery = (int)((controlBounds.getHeight()/2.0 + (- offset.y))/scale + 0.5 );
					RxLogWriter.LOG.debug( " setLocation to center of image: "+centerx+","+centery);
					newSmile.setLocation( new Point2D.Double(centerx,centery ) );
					// With no reference object, bScale makes preScale() run once the controller
					// has its caliber.
					bScale = true;
					bPosFound = true;
				}
				m_Project.getShell().addControls(newSmile);
				smile = newSmile;
				
				// Only a newly created smile area gets the default slider values. An existing one
				// keeps its own values.
				setDefaultSliderValuesSmileArea();
				setSliderValuesToSmileArea( smile );
			}
			// The old listener is dropped first, so only one smile area painter stays registered.
			// It uses order 30; the intra overlay uses 15.
			if ( m_SmileAreaPaintListener != null ) {
				m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
				m_SmileAreaPaintListener = null;
			}
			m_SmileAreaPaintListener = new ImagePaint(shell, imageControl, smile);
			m_ImageControlHandler.registerPaintListener(m_SmileAreaPaintListener, 30);
			setSliderValuesToObjectBrowser();
			ImageControl ctrl = getImageControl();
			if ( ctrl != null && smile != null ) {
				smile.setImage(ctrl.getImageView());
			}
			ControlWithPointsController controller = new ControlWithPointsController(imageControl, smile);
			smile.setContoller((IController)controller);
			if ( imageCalibrated ) {
				RxLogWriter.LOG.debug( "Prescale to calib:" +cimageCalib );
				controller.setCaliber(cimageCalib);
				if ( bScale ) {
					smile.preScale();
				}
				controller.setScale(smile.getScale());
				controller.setDotScale(2.0);
			} else {
				//not calibrated: derive a calibration from the width of the image
				double centerpart = imageControl.getImageView().getImageWidth()/3; 
				double imageScale = centerpart/300.0;
				double calval = 1.0/(10.0*imageScale); 
				RxLogWriter.LOG.debug( "Prescale to imageScale:" +imageScale+" setCaliber: "+calval );
				controller.setCaliber(calval*2.0);
				if ( bScale ) {
					smile.preScale();
				}
				controller.setScale(smile.getScale());
				controller.setDotScale(2.0);
			}
			m_Control = smile;
			m_Controller = controller;
			m_SmileAreaController = controller;
			// notify child classes and view that the state has changed (button enabling etc.)
			onEnableController( imageControl, m_Controller, 101 );
			imageControl.getImagePanel().repaint();
			shell.setModified();
			createUndoCommandCreateSmileArea( smile );
			
			smile.setVisible(true);
			smile.setEditModeOn(true);
			
		}
		else {
			//smilearea state machine off
			if ( smile != null ) {
				smile.setEditModeOn(false);
			}
		} 

		// This runs for both states, so the teeth holder always points at the current smile area,
		// or at null if there is none.
		ImageControl ctrl = getImageControl();
		if ( ctrl != null ) {
			if ( smile != null ) {
				smile.setImage(ctrl.getImageView());
			}
			if ( th != null ) {
				th.setSmileArea(smile);
			}
		}
		setButtonState( 104, true);
		// After the off state this keeps whatever m_Control last held.
		m_SmileAreaControl = m_Control;
		updateObjectBrowser();
	
	}
	
	/**
	 * State 1 shows the smile area and links it to the teeth holder. Other states hide and unlink
	 * it, and turn off the teeth holder button when no teeth holder controller is active.
	 */
	public void onSmileAreaLine(int state){
		if ( m_Project == null || m_Project.getShell() == null ) {
			return;
		}
		ImageControl imageControl = getImageControl();

		Shell shell = (Shell)m_Project.getShell();
		if ( state == 1 ) {
			RxLogWriter.LOG.debug( "onSmileAreaLine on" );
			SmileArea smile = (SmileArea)shell.getSmileArea();
			if ( smile != null ) {
				smile.setVisible(true);
			}
			TeethHolder th = (TeethHolder)shell.getTeethHolder();
			if ( th != null ) {
				th.setSmileArea(smile);
			}
		} else {
			RxLogWriter.LOG.debug( "onSmileAreaLine off" );
			SmileArea smile = (SmileArea)shell.getSmileArea();
			if ( smile != null ) {
				smile.setVisible(false);
			}
			TeethHolder th = (TeethHolder)shell.getTeethHolder();
			if ( th != null ) {
				th.setSmileArea(null);
			}
			if ( m_TeethHolderController == null ) {
				m_ImageFrame.setTeethHolderButtonState(false);
			}
		}
		imageControl.getImagePanel().repaint();
		setButtonState(107, state == 1 );
		setButtonState( 104, true );
		updateObjectBrowser();
	}
	
	/**
	 * The overlay is painted only while the selected image is the face image (type 0). If there is
	 * no intra image, nothing changes.
	 */
	public void onShowIntraOral(int state) {
		if ( m_Project == null || m_Project.getShell() == null ) {
			return;
		}
		Shell shell = (Shell)m_Project.getShell();
		ImageControl imageControl = getImageControl();
		LayerImage li = (LayerImage)shell.getIntraImage();
		LayerImage currentImage = (LayerImage)shell.getSelectedImage();
		LayerImage faceImage = (LayerImage)shell.getFaceImage();

		if ( li == null ) {
			return;
		}
		
		li.setVisible(state == 1);
		RxLogWriter.LOG.debug("onShowIntraOral - intra is visible: "+li.isVisible());
		if ( (state == 1)  && currentImage != null && currentImage.getType() == 0 ) {
			if ( m_IntraControl == null ) {
				// The overlay is built once and reused. Its position is restored from the layers,
				// and its transparency comes from the slider.
				m_IntraControl = (IntraImageOverlay)new IntraImageOverlay( imageControl, li.getOriginalImage() );
				((IntraImageOverlay)m_IntraControl).restoreIntraPosition(li,faceImage);
				//set loaded transparency
				m_IntraControl.setTransparency(m_TransparencyIntraSlider.getValue());
			}
			//remove if present
			if ( m_IntraContolPaintListener != null ) {
				m_ImageControlHandler.unregisterPaintListener(m_IntraContolPaintListener);
				m_IntraContolPaintListener = null;
			}
			//register again
			if ( m_IntraContolPaintListener == null ) {
				m_IntraContolPaintListener = new ImagePaint(shell, imageControl, m_IntraControl );
				m_ImageControlHandler.registerPaintListener(m_IntraContolPaintListener, 15 );
				RxLogWriter.LOG.debug("onShowIntraOral - registerPaintListener ZORDER_INTRAORAL");
			}
			setButtonState( 106, true);
			setButtonState( 104, true);
		} else {
			if ( m_IntraContolPaintListener != null ) {
				m_ImageControlHandler.unregisterPaintListener(m_IntraContolPaintListener);
				// Hiding discards the overlay, so the next show rebuilds it from the stored layer
				// position.
				m_IntraControl = null;
				m_IntraContolPaintListener = null;
				RxLogWriter.LOG.debug("onShowIntraOral - unregisterPaintListener ZORDER_INTRAORAL");
			}
			setButtonState( 106, false);
			setButtonState( 104, true);
			setButtonState( 101, false);
		}
		getImageControl().repaint();
		updateObjectBrowser();
		if ( m_ObjectBrowserIOGroup != null ) {
			m_ObjectBrowserIOGroup.setEyeButtonSelected(state == 1 );
		}
	}
	
	float m_FadePercent = 1;
	
	protected Point2D m_IntraOffset;
	private SmileDesignPresentation m_Presentation;
	private ProgressMonitor m_ProgressMonitor;
	
	//---------------------------------------------------------
	//utility methods
	//---------------------------------------------------------

	  private void createFadePanel() {
		 
		 m_FadePanel = new JPanel();
		 m_FadePanel.setLayout(new BoxLayout(m_FadePanel, BoxLayout.X_AXIS));
		 m_FadePanel.setOpaque(false);
	  }
	  
	  //common panel for creating a task panel in menu(s)
	  public void createTaskPanel(JPanel panel, String[] task_titles, String[] task_hints, Icon[] task_icons, AbstractAction action ) {
		  
		  // task_icons and task_hints must have at least as many entries as task_titles.
		  // input_panels only sets the loop count.
		  JPanel[] input_panels = new JPanel[task_titles.length];
		  PseudoButtonPanel[] input_pbps = new PseudoButtonPanel[task_titles.length];
		  int c = 0;
		  for ( JPanel pan : input_panels ) {
		  	input_pbps[c] = new PseudoButtonPanel(null, c, action, task_icons[c], task_titles[c], task_hints[c]);
		  	c++;
		  }

		  if ( input_pbps != null && input_pbps.length > 0 ) {
			  Dimension dim = input_pbps[0].getMinimumSize();
			  // A width of 9999 lets each button stretch horizontally in the BoxLayout while its
			  // height stays at the minimum.
			  dim.width = 9999;
			  for( JPanel pan : input_pbps ) {
				  pan.setMaximumSize(dim);
			  }
			  for (PseudoButtonPanel pbp : input_pbps ) {
				  panel.add(pbp);
			  }
		  }
	  }
	  
	  //common panel for creating a task panel in menu(s)
	  public void createExportTaskPanel(JScrollPane scrollPane, JPanel panel, String[] task_titles, String[] task_hints, Icon[] task_icons, AbstractAction action ) {
		  
		  JPanel[] input_panels = new JPanel[task_titles.length];
		  PseudoButtonPanel[] input_pbps = new PseudoButtonPanel[task_titles.length];
		  int c = 0;
		  for ( JPanel pan : input_panels ) {
		  	input_pbps[c] = new PseudoButtonPanel(scrollPane, c, action, task_icons[c], task_titles[c], task_hints[c]);
		  	c++;
		  }

		  if ( input_pbps != null && input_pbps.length > 0 ) {
			  for( JPanel pan : input_pbps ) {
				PseudoButtonPanel pp = (PseudoButtonPanel)pan;
				if ( pp.m_WidthPaddingStrut != null ) {
					// Removing the width padding strut keeps the export buttons from forcing a
					// wider panel inside the scroll pane.
					pp.getContents().remove(pp.m_WidthPaddingStrut); 
				}
			  }
			  for (PseudoButtonPanel pbp : input_pbps ) {
				  panel.add(pbp);
			  }
		  }
		  
		  // Components are added after layout, so the panel must be revalidated.
		  panel.revalidate();
		  
	  }

	  public void createImportTasksPanel(JPanel panel) {

			//menu item names, icons
			String[] input_task_titles = {ResImg.L_IMPORT};
			String[] input_task_hints = {null,null};
			Icon[] input_task_icons = {ResImg.loadIcon("icon_import.png", false),ResImg.loadIcon("icon_import.png", false)};
			  
			 AbstractAction launchActions = new AbstractAction() {
			    private static final long serialVersionUID = 1L;
			    public void actionPerformed( ActionEvent ae ) {
			    	
			    	// Only ID 0 is handled, and the panel has a single title.
			    	switch( ae.getID() ) {
			    		case 0: 
			    		{
			    			// Import
							onImportButton();
							break;
			    		}
			    
			    	}
			    }
			  };
			  
			  createTaskPanel(panel, input_task_titles, input_task_hints, input_task_icons, launchActions);     

	  }

	//common filedialog
	public String selectFileRx( String currentDir ) {

		File lastf = (currentDir != null) ? new File(currentDir) : null;
		// The system look and feel applies only to the dialog and is switched back to the Romexis
		// one after it closes.
		UITools.setSystemLookAndFeel();
		RxFileFilter filter = new RxFileFilter(); 
		filter.addExtension("jpg"); 
		filter.addExtension("jpeg"); 
		filter.addExtension("tif"); 
		filter.addExtension("tiff"); 
		filter.addExtension("png"); 
		filter.addExtension("bmp"); 
		// Zip files are routed to case import by onImportButton.
		filter.addExtension("zip"); 
		filter.setDescription("JPG, TIF, PNG & BMP Images, SmileDesignProject"); 
		File[] selectedFiles = UITools.openFileChooser(
				m_App.getMainFrame(), 
				filter, 
				lastf, 
				null, 
				null, 
				false, 
				true, 
				false, 
				false, 
				false, 
				true,
				-1, 
				null,
				false,
			    UITools.PREFER_FX.NO );
		File file = null;
		String fname     = null;
		
		UITools.setRomexisLookAndFeel();
		if( selectedFiles != null && selectedFiles.length > 0 ) {
			file = selectedFiles[0];
			fname = file.getAbsolutePath();
			// Only the first selected file is used.
			return selectedFiles[0].getAbsolutePath();
		}
		
		return null;
	
	}
	
	public String selectExportFile( String currentDir ) {

		UITools.setSystemLookAndFeel();
		String folder = "";
		Preferences prefs = Preferences.userRoot().node(getClass().getName());
		
		// The dialog starts in the folder stored under this preference key, or the working
		// directory if none is stored.
		JFileChooser chooser = new JFileChooser(prefs.get("Romexis.SmileDesign.LastUsedFolder", new File(".").getAbsolutePath()));
		chooser.setDialogType(JFileChooser.SAVE_DIALOG);
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		chooser.setDialogTitle("SmileDesign image export to file");
		chooser.setApproveButtonText("OK");
				
		chooser.addChoosableFileFilter(new FileFilter() {

			String description = "Image Files (*.PNG, *;JPG)";
			String extension = "png, jpeg, jpg, bmp";

			public String getDescription() {
				return description;
			}

			public boolean accept(File f) {
				if (f == null) {
					return false;
				}
				if (f.isDirectory()) {
					return true;
				}
				String name = f.getName().toLowerCase();
				//extension holds a comma separated list of accepted extensions
				for (String ext : extension.split(",\\s*")) {
					if (name.endsWith("." + ext)) {
						return true;
					}
				}
				return false;
			}
		});		

		int returnVal = chooser.showSaveDialog(null);
			
        if(returnVal == JFileChooser.APPROVE_OPTION) {
           File file = chooser.getSelectedFile();
           folder = file.getAbsolutePath();
         }
		UITools.setRomexisLookAndFeel();
		
		// On cancel, folder is empty: the empty string is stored as the last folder and also
		// returned.
		prefs.put("Romexis.SmileDesign.LastUsedFolder", folder);
		
		return folder;
		
	}

	public void onImportButton() {
		// The current control is finished before the permission check, so editing ends even when
		// the import is refused.
		finishCurrentControl();
		// if we don't have the required permission level, return
		if( !m_PermissionService.authorizedForImport() ) {
			return;
		}

		String fname = selectFileRx( null ); 		
		if ( fname == null ) {
			return;
		}
		String ext = "";
		
		//get extension
		int i = fname.lastIndexOf('.');
		if ( i>= 0 ) {
			ext = fname.substring(i+1);
		}

		if ( fname != null && ext != null ) {
			if ( ext.toLowerCase().compareTo("zip") == 0 ) {
				onImportCasefile( fname );
			} else {
				onImportFacePhoto( fname );
			}
		}
	}
	
	private void onImportCasefile( String filename ) {
		// The project is saved to the database before the case package is imported.
		saveProjectToDatabase();
		File importzip = new File( filename );
		RxLogWriter.LOG.debug("SmileDesign::onImportCasefile - waiting for images");
	    CloudPackageInputHandler cloudInputHandler = new CloudPackageInputHandler( getDialogParent(), m_App, m_App.getResourceProxy(), m_App.getImagingProxy(), null);
	    CCloudCase cCase = null;
	    try {
	        // The wait cursor is reset in finally, also on failure. An exception is only logged
	        // and ends the import.
	        m_ImageFrame.getMainPanel().setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
	        cCase = cloudInputHandler.importCloudCaseZip( importzip, m_Patient, true );
	    } catch( Exception ex ) {
	    	RxLogWriter.LOG.catching( ex );
	    	return;
	    } finally {
	        m_ImageFrame.getMainPanel().setCursor( Cursor.getDefaultCursor() );
	    }
		
	}
     


}
