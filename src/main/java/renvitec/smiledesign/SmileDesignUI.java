/*
 * Drives the smile-design workspace. It builds its panels around a MainImageFrame, turns toolbar
 * events into edits of the current Project's Shell, and keeps the teeth holder, smile area and
 * intra-oral overlay drawn through one ImageControlHandler with z-ordered paint listeners. Toolbar
 * buttons share the action from createButtonAction, which dispatches on the event id. Handlers
 * pair an IControl in m_Control with an IController in m_Controller, and finishCurrentControl ends
 * that pair. Images arrive through import, setSelectedWithImage or onSelectImage, and leave
 * through print, export, report and cloud paths built on createSmileImages. Edits become
 * UndoCommand entries. initModule must run before createUI.
 */
package renvitec.smiledesign;
import renvitec.smiledesign.controllers.SDRenderingHints;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;
import belsatec.ui.FadeBoxPanel;
import belsatec.ui.FadeBoxPanelResizeListener;
import belsatec.ui.GradientJPanel;
import belsatec.ui.IImageFrameListener;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import belsatec.ui.UndoManager;
import belsatec.uikit.PanelFactory;
import renvitec.module.SmileDesignModule;
import renvitec.smiledesign.controllers.ControlWithPointsController;
import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.smiledesign.ui.SmileDesignImageList;
import renvitec.smiledesign.ui.TeethSelectionListDialog;
import renvitec.ui.ImageAdjustment;
import renvitec.ui.MainImageFrame;

import cyrerex.LAFConstants;
import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import belsatec.res.app.ResApp;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;
import renvitec.smiledesign.controllers.AlignController;
import renvitec.smiledesign.controllers.RotateAndScaleController;
import renvitec.smiledesign.controls.IntraImageOverlay;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.ui.ColorSelectionStripe;
import sellemex.types.CImage;
import javax.swing.JOptionPane;
import belsatec.ui.MultiImageFrame;
import renvitec.smiledesign.controllers.FacialAnalysCalc;
import renvitec.smiledesign.controllers.FacialAnalysisController;
import renvitec.smiledesign.controls.SmileArea;
import sellemex.smiledesign.SmileDesignFacialAnalysisFeatureData;
import sellemex.smiledesign.SmileDesignFacialAnalysisGridShape;
import sellemex.tools.ImageTools;
import sellemex.types.CImageOp;
import java.awt.Graphics2D;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import belsatec.ui.CloneBrushListener;
import belsatec.ui.IntraNavigatorState;
import renvitec.module.PrintModule;
import renvitec.module.XRayModule;
import renvitec.tools.ImgExporter;
import renvitec.ui.ImgPrintEditor;
import evronia.iclient.IDentalRecordServices;
import sellemex.typesg.ImageInfo;
import java.awt.geom.Point2D;
import renvitec.smiledesign.ui.SilhuetteObjectBrowserGroup;
import renvitec.smiledesign.ui.SmileAreaObjectBrowserGroup;
import renvitec.smiledesign.ui.TeethLibraryUI;
import java.awt.Cursor;
import java.io.File;
import java.util.prefs.Preferences;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.ProgressMonitor;
import javax.swing.filechooser.FileFilter;
import belsatec.cloud.CloudPackageInputHandler;
import belsatec.ui.PseudoButtonPanel;
import belsatec.uikit.RxFileFilter;
import renvitec.smiledesign.ui.IntraObjectBrowserGroup;
import sellemex.types.CCloudCase;
import static ralradex.tools.RxLogWriter.LOG;
import sellemex.tools.IpFile;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import belsatec.imodule.IRxModule;
import belsatec.tools.ImagePaintTools;
import renvitec.smiledesign.interfaces.IImage;
import renvitec.smiledesign.interfaces.IShell;
import renvitec.smiledesign.ui.SmileDesignAnimatedPanel;
import vallanix.res.ResResource;
import solmetra.iclient.IPatientModule;
import belsatec.types.ImgLoader;
import sellemex.types.CAnnotation;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageAttrib;
import java.awt.Component;
import java.util.AbstractList;
import java.util.Iterator;
import ralradex.res.RxText;
import java.awt.Color;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import renvitec.smiledesign.controls.Tooth;
import renvitec.ui.ObjectBrowserPanel;
import vallanix.res.ResourceLabels;
import ralradex.tools.RxTimeTools;
import sellemex.smiledesign.SmileDesignReportData;
import sellemex.smiledesign.ToothMeasurements;
import java.awt.Desktop;
import sytavio.enums.AttributeType;
import renvitec.ui.AttachmentPanel;
import ralradex.interfaces.IUndoCommandExecute;
import ralradex.tools.UndoCommand;
import java.awt.Dialog;
import java.awt.EventQueue;
import belsatec.imodule.IRxCommand;
import belsatec.imodule.RxCommandExecutor;
import belsatec.imodule.RxCommandKey;
import belsatec.imodule.RxSwingCommand;
import belsatec.ui.UndoManagerDropDownListUI;
import renvitec.smiledesign.interfaces.ITeethLibrarySelectionListener;
import renvitec.smiledesign.ui.SmileDesignStl;
import renvitec.ui.HidingToolPanel;

/**
 * Implements the overview and image-load listener interfaces so the image frame and the imaging
 * service can call back into the workspace; several of the overview callbacks near the end of the
 * class return false or do nothing.
 */
public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener
{
	/**
	 * Fallback parent for dialogs and message boxes. initModule sets it from the application
	 * frame, and getDialogParent uses it while no image frame exists.
	 */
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
	/**
	 * Root panel handed out by getMainPanel. createUI fills it, and the hide listener added in the
	 * constructor closes open dialogs whenever the workspace is hidden.
	 */
	private final JPanel m_Panel;
	private JPanel m_FadePanel;
	private FadeBoxPanel m_FadeBoxPanel;
	private JPanel m_VolumePanel;
	private JPanel m_ImportTaskPanel;
	/**
	 * Thumbnail browser of the project images. It is created in createMainPanel, so code that uses
	 * it must not run before createUI.
	 */
	SmileDesignImageList m_ProjectImageBrowser;
	/**
	 * The four sliders below are built in createMainPanel. Their change listeners act only while
	 * isImageOpen() is true, and each change they apply records an undo step.
	 */
	JSlider m_TransparencySlider;
	JSlider m_SimTransparencySlider;
	JSlider m_SimTempSlider;
	JSlider m_TransparencyIntraSlider;
	/**
	 * Current project; null until an image is imported or selected, or setSelected creates an
	 * empty one. Nearly every handler reads its shell and returns early when either is null.
	 */
	public Project m_Project;
	private IControl m_TeethControl;
	private IControl m_SmileAreaControl;
	private IControl m_IntraControl;
	/**
	 * m_Control and m_Controller are the object being edited and the controller that takes its
	 * mouse input. finishCurrentControl clears the pair, except that the smile area stays in
	 * m_Control after its edit ends.
	 */
	private IControl m_Control;
	private IController m_Controller;
	/**
	 * Created on demand in getImageControl and attached to the image control at that moment.
	 * releaseAllCurrentControls and onShellChanged discard it, so registrations made earlier are
	 * gone after those calls.
	 */
	private ImageControlHandler m_ImageControlHandler = null;
	/**
	 * Paint listener made by onEnableController for the active controller. Only one such listener
	 * is kept, so enabling another controller unregisters the previous one.
	 */
	private IImageControlPaintListener m_ControllerPaintListener;
	/**
	 * Paint listeners of the teeth holder, smile area and intra-oral overlay. Throughout the class
	 * the old listener is unregistered before a fresh one is registered, so that one control is
	 * not painted by two listeners.
	 */
	private ImagePaint m_TeethContolPaintListener;
	private ImagePaint m_SmileAreaPaintListener;
	private ImagePaint m_IntraContolPaintListener;
	/**
	 * Open CAD/CAM export window; onExportCADCAM closes the previous one before creating a new
	 * one.
	 */
	private SmileDesignCadCamExport m_CadCamExport;
	/**
	 * Preference key for the last export folder; selectExportFile and onExportSTL use the same
	 * literal string directly.
	 */
	private final String LAST_USED_FOLDER = "Romexis.SmileDesign.LastUsedFolder";
	/**
	 * Z-order values for registerPaintListener. The code passes the literal numbers: 15 for the
	 * overlay, 20 and 30 for the smile area in different paths, 40 for the teeth, 60 for the align
	 * controllers, and 100 and 101 for the teeth and smile-area controllers.
	 */
	private static final int ZORDER_INTRAORAL = 15;
	private static final int ZORDER_SMILEAREA_PAINT = 20;
	private static final int ZORDER_TEETHOLDER = 40;
	private static final int ZORDER_SMILEAREA = 30;
	private static final int ZORDER_ROTATESCALE = 50;
	private static final int ZORDER_ALIGN = 60;
	private static final int ZORDER_TEETHOLDER_CONTROLLER = 100;
	private static final int ZORDER_SMILEAREA_CONTROLLER = 101;
	/**
	 * "FDI" by default; createMainPanel switches it to "ADA" when the country setting is US. It
	 * selects the tooth numbering in the measurement table and the tooth-number label of the
	 * report.
	 */
	private String m_ToothNumberStandard = new String("FDI");
	/**
	 * Storage for images and controls. It is created in the constructor but only receives the
	 * application later, through setApp in initModule, setPatient and setUser.
	 */
	SmileDesignDB m_DB;
	private IImageControlPaintListener m_TeethContollerPaintListener;
	private ControlWithPointsController m_SmileAreaController;
	private TeethHolderController m_TeethHolderController;
	private IImagingServices m_ImagingService;
	private IPermissionService m_PermissionService;
	/**
	 * Shape id of the teeth last applied. onTeethHolderUpdate compares the requested shape with it
	 * to decide whether the teeth are replaced. loadControlsFromAnnotations sets it to 112, and a
	 * value of -1 is turned into 113 before use.
	 */
	private int m_TeethShapeStyle = 113;
	/**
	 * UUID text of the teeth set last applied; a holder whose teeth UUID differs from it counts as
	 * a new shape in onTeethHolderUpdate.
	 */
	private String m_TeethShapeID = ResImg.L_STANDARD;
	private final int m_SortMode = 1;
	/**
	 * Set only by setImageOpen and cleared by onClosePatient. Slider listeners, the toolbar action
	 * and most export paths return early while it is false.
	 */
	private boolean m_ImageOpen = false;
	private JPopupMenu m_TeethLibraryPopup;
	private TeethSelectionListDialog m_TeethLibraryList;
	/**
	 * Whitening, highlights, brightness and shadow values have no JSlider in this class. These
	 * fields hold them, and the setters push them to the smile area or teeth holder and to the
	 * object browser groups.
	 */
	private int m_WhiteningSliderValue = 100;
	private int m_HighlightsSliderValue = 100;
	private int m_BrightnessSliderValue = 30;
	private int m_UpperLIpShadowSliderValue = 0;
	private int m_BackTeethShadowSliderValue = 0;
	/**
	 * Results of createSmileImages. Each create call and setPatient and releaseAllCurrentControls
	 * reset them to null, so readers must call a create method first.
	 */
	private BufferedImage m_ExportImage;
	private BufferedImage m_AfterImage;
	private BufferedImage m_SmileAreaImage;
	private BufferedImage m_AnnotationsImage;
	private BufferedImage m_BeforeImage;
	/**
	 * When true, the undo handlers write extra debug lines to the log.
	 */
	public static boolean DEBUG = false;

	/**
	 * Adapts one IControl to the handler's paint callback. Each paint sets quality rendering hints
	 * and then draws the control; a null control paints nothing.
	 */
	final class ImagePaint implements IImageControlPaintListener
	{
		public ImagePaint(Shell shell, ImageControl imgControl,IControl ctrl)
		{
			m_Shell = shell;
			m_ImageControl = imgControl;
			m_Control = ctrl;
		}
		

		/**
		 * Builds a log line from the object identity, shell id, control and image-control class
		 * names and zorder.
		 */
		@Override
		public String toString()
		{
			String s0 = "";
			if (super.toString() != null)
				s0 = super.toString();			
			String s1 = (m_Shell != null) ? String.format("%d",m_Shell.getId()):"null";
			String s2 = (m_Control !=null) ? m_Control.getClass().getSimpleName(): "null" ;
			String s3 = (m_ImageControl !=null) ? m_ImageControl.getClass().getSimpleName(): "null" ;
			String str = String.format("%s: Shell: %s, CTRL:%s, IMG_CRL:%s zorder: %d\n",s0,s1,s2,s3,zorder);
			return str;
		}

		@Override
		public void imageContolPaint(ImageControlPaintData g) 
		{
			if (m_Control != null)
			{
				g.g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
				g.g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g.g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
				g.g.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
				// The paint data's graphics, clip rectangle and scale are passed to the control
				// unchanged.
				m_Control.draw(g.g, g.rect,g.scale);
			}
		}

		/**
		 * Zoom changes from the image control are forwarded to the control's setViewScale.
		 */
		@Override
		public void imageContolScale(double scale)
		{			
			if (m_Control != null)
				m_Control.setViewScale(scale);
		}		

		Shell m_Shell;
		IControl m_Control;
		ImageControl m_ImageControl;
		/**
		 * The teeth paths set this to 40 after registering. In this file it is read only by
		 * toString; the order that counts is the value passed to registerPaintListener.
		 */
		int zorder = 0;
	}
	
	/**
	 * Builds only the root panel and the database helper; the UI itself is created later by
	 * createUI, after initModule has supplied the application.
	 */
	public 	SmileDesignUI(SmileDesignModule parent)  
	{		
		m_Panel = new JPanel();	
		m_Panel.setBorder(BorderFactory.createEmptyBorder());
		m_Panel.setOpaque(false);
		// When the root panel is hidden, the frame returns to its default mode, the image
		// adjustment dialog is confirmed through onOK and hidden, the teeth library list is
		// hidden, and closeAllDialogs turns off the clone brush and the undo UI.
		m_Panel.addComponentListener(new ComponentAdapter() 
		{		
			
		      @Override
		      public void componentHidden(ComponentEvent e) 
		      {
		    	  RxLogWriter.LOG.debug("SmileDesign::hidden");
		    	  if (m_ImageFrame != null)
		    		  m_ImageFrame.setDefaultMode();
		    	  if (m_ImageAdjustmentDlg != null && m_ImageAdjustmentDlg.isVisible())
		    	  {
		    		  // onOK runs before setVisible(false), so the dialog is left through its
		    		  // confirm path.
		    		  m_ImageAdjustmentDlg.onOK();
		    		  m_ImageAdjustmentDlg.setVisible(false);		    		  
		    	  }
		    	  if (m_TeethLibraryList != null && m_TeethLibraryList.isVisible())		    		  
		    	  {
		    		  m_TeethLibraryList.setVisible(false);
		    	  }
		    	  closeAllDialogs();
		      }
		});		
		// m_DB gets no application yet; initModule calls setApp on it.
		m_DB = new SmileDesignDB();
	}




	public MainImageFrame getMainImageFrame() 
	{
		return m_ImageFrame;
	}


	public JPanel getMainPanel() 
	{
		return m_Panel;
	}
	
	  /**
	   * Serves as m_VolumePanel, the maximizable third section of the fade box. It receives the
	   * resize callbacks so the image view is told before and after the panel is maximized or
	   * restored. Every callback returns early while the image frame does not exist.
	   */
	  private class ResizePanelListener extends JPanel implements FadeBoxPanelResizeListener
	  {
			/**
			 * Called before maximizing: prepareToResize lets the view prepare for the size change,
			 * and setToMaximize follows up with afterResize(true) and a repaint.
			 */
			public void prepareToMaximize() 
			{
				if (m_ImageFrame == null)
					return;
				ImageControl ctrl = getImageControl();
				if (ctrl != null)
				{
					ImageView v = ctrl.getImageView();
					if (v != null)
					{
						v.prepareToResize();
					}
				}
			}
			
			/**
			 * After maximizing, afterResize(true) fits the view to the new size; the frame is
			 * repainted even when the view is missing.
			 */
			public void setToMaximize() 
			{
				if (m_ImageFrame == null)
					return;
				
				ImageControl ctrl = getImageControl();
				if (ctrl != null)
				{
					ImageView v =ctrl.getImageView();
					if (v != null)
					{
						v.afterResize(true);
					}
					if (ctrl != null)	
						ctrl.repaintFrame();
				}				
			}
			
			/**
			 * Mirrors prepareToMaximize for the restore direction.
			 */
			public void prepareToRestore()
			{
				if (m_ImageFrame == null)
					return;
				
				ImageControl ctrl = getImageControl();
				if (ctrl != null)
				{
					ImageView imageView = ctrl.getImageView();
					
					if (imageView != null)
					{
						imageView.prepareToResize();
					}
				}				
			}
			
			/**
			 * Unlike setToMaximize, the frame is repainted here only when the image view exists.
			 */
			public void setToRestored() 
			{	
				if (m_ImageFrame == null)
					return;
				
				ImageControl ctrl =  getImageControl();
				if (ctrl != null)
				{
					ImageView imageView = ctrl.getImageView();
					
					if (imageView != null)
					{
						imageView.afterResize(true);
						ctrl.repaintFrame();
					}
				}				
			}
			
	  }

	/**
	 * Builds the whole workspace into panel. The order matters: the volume panel must exist before
	 * createFadeBoxPanel adds it, the four sliders must exist before createSmileDesignButtons
	 * receives them, and registerCommands needs the image frame. It also sets the tooth-number
	 * standard from the country setting and builds the object browser.
	 */
	public void createMainPanel(JPanel panel) 
	{
		// The volume panel holds the upper toolbar, the image frame and the adjustment panel, and
		// gets the maximize and restore callbacks as a ResizePanelListener.
		m_VolumePanel = new ResizePanelListener();	
		m_VolumePanel.setLayout(new BoxLayout(m_VolumePanel, BoxLayout.Y_AXIS));
		m_VolumePanel.setAlignmentX(0.0f);
		m_VolumePanel.setAlignmentY(0.0f);
		
		panel.setOpaque(false);
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		
		
		// createFadePanel runs first because m_FadePanel is the container that createFadeBoxPanel
		// fills and that is added to panel below.
		createFadePanel();

		// The import task panel is shown inside the image browser, which receives it below.
		m_ImportTaskPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ImportTaskPanel.setOpaque(false);
		createImportTasksPanel(m_ImportTaskPanel);
		
		JPanel tempexport = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		tempexport.setOpaque(false);
		tempexport.add(Box.createVerticalGlue());			
		
		// No scroll pane is passed, so the export PseudoButtonPanels are created with a null
		// scroll pane; sp1 wraps the panel afterwards.
		createExportTasksPanel(null,tempexport);
			
		JScrollPane sp1 = new JScrollPane(tempexport);

		sp1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		sp1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);		
		sp1.setOpaque(false);
		sp1.getViewport().setOpaque(false);
		sp1.setBorder(BorderFactory.createEmptyBorder());
		
		sp1.setAlignmentX(0.0f);
		sp1.setAlignmentY(0.0f);
		sp1.setWheelScrollingEnabled (true);//enables mouse wheel scrolling on scroll pane
		sp1.getVerticalScrollBar().setBlockIncrement(1);
		
		sp1.getVerticalScrollBar().setOpaque(true);
		sp1.getHorizontalScrollBar().setOpaque(true);
		// The maximum size is pinned to the minimum size so the vertical BoxLayout does not
		// stretch the export buttons to fill the scroll pane.
		Dimension d = new Dimension(tempexport.getMinimumSize());
		tempexport.setMaximumSize(d);
		tempexport.invalidate();
		sp1.invalidate();
		sp1.validate();

		// sp2 places vertical glue under the scroll pane so the export list stays at the top.
		JPanel sp2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		sp2.add(sp1);
		sp2.add(Box.createVerticalGlue());
		
		// The image browser receives the import task panel and reads m_App, so initModule must
		// already have run.
		m_ProjectImageBrowser = new SmileDesignImageList(m_App,  m_ImportTaskPanel);
		
		// The image browser panel and the export list become the first two fade-box sections;
		// createFadeBoxPanel adds the volume panel as the third and puts it into m_FadePanel.
		createFadeBoxPanel(m_FadePanel, m_ProjectImageBrowser.getPanel(), sp2);		
		
		panel.add(m_FadePanel);		
		
		// Needs the application frame and the proxies set by initModule; this object is passed in
		// twice.
		m_ImageFrame = new MainImageFrame(m_App.getMainFrame(), m_ImagingProxy, m_BaseProxy, this, m_App, this);
		
		m_ImageFrame.setImageLayout();
		
		// Watches the frame's open images. When the list changes the undo history is disposed, and
		// when the current shell's face image is no longer in the list the dialogs and the shell
		// are closed as well.
		m_ImageFrame.addImageFrameListener( new IImageFrameListener() 
		{
			@Override
			public void studyChanged(CStudy study) 
			{
				
			}
			
			public void imageListChanged(LinkedList<CDecodedImage> imageList)
			{
				try {
					
					// The undo history is disposed only when the manager already has a UI.
					UndoManager mgr = getUndoManager();
					if (mgr != null && mgr.getUI()!= null)
					{
						mgr.DisposeAll();
					}
					if ( m_Project != null && m_Project.getShellCount() > 0)
					{
						Shell shell = (Shell)m_Project.getShell();
						LayerImage limg = (LayerImage)shell.getFaceImage();
						if (limg != null)
						{
							CDecodedImage cd = limg.getDecodedImage();
							
							// the face image is no longer open, so close the shell as well
							if ( imageList.contains(cd) == false)
							{
								RxLogWriter.LOG.debug("SD image was closed");
								closeAllDialogs();
								onCloseShell();
							}
						}
					}
				}
				catch(Exception e)
				{
					RxLogWriter.LOG.debug(e);
				}
			}
			

		});
		// Teeth transparency slider. A JSlider defaults to the range 0..100, so the midpoint
		// expression gives (100 - 0) / 2 = 50.
		m_TransparencySlider = new JSlider(); 
		m_TransparencySlider.setOpaque(false);
		m_TransparencySlider.setToolTipText(ResImg.L_TEETH_TRANSPARENCY);
		m_TransparencySlider.setValue((m_TransparencySlider.getMaximum() - m_TransparencySlider.getMinimum()) / 2);
		m_TransparencySlider.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e) 
			{
				// Value changes made by code through setValue also arrive here; while no image is
				// open they are ignored.
				if (isImageOpen())
					onTransparencySliderChange(e);
			}
		});
		// The simulation transparency starts at 0, unlike the other three sliders.
		m_SimTransparencySlider = new JSlider(); 
		m_SimTransparencySlider.setOpaque(false);
		m_SimTransparencySlider.setToolTipText(ResImg.L_SIMULATION_TRANSPARENCY);
		m_SimTransparencySlider.setValue(0);
		m_SimTransparencySlider.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e) 
			{
				if (isImageOpen())
					onSimTransparencySliderChange(e);
			}
		});
		m_SimTempSlider = new JSlider(); 
		m_SimTempSlider.setOpaque(false);
		m_SimTempSlider.setToolTipText(ResImg.L_SIMULATION_COLOR);
		// The midpoint is taken from m_TransparencySlider's range; both sliders use the default
		// 0..100, so this is also 50.
		m_SimTempSlider.setValue((m_TransparencySlider.getMaximum() - m_TransparencySlider.getMinimum()) / 2);
		m_SimTempSlider.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e) 
			{
				if (isImageOpen())
					onSimTempSliderChange(e);
			}
		});
		// Intra-oral overlay transparency, also starting at 50.
		m_TransparencyIntraSlider = new JSlider();
		m_TransparencyIntraSlider.setOpaque(false);
		m_TransparencyIntraSlider.setToolTipText(ResImg.L_INTRAORAL_TRANSPARENCY);
		m_TransparencyIntraSlider.setValue(	(m_TransparencyIntraSlider.getMaximum() - m_TransparencyIntraSlider.getMinimum()) / 2);
		m_TransparencyIntraSlider.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e) 
			{
				if (isImageOpen())
					onTransparencySliderIntraChange(e);
			}
		});
		m_TransparencySlider.setBackground(LAFConstants.BACKGROUND);
		m_SimTransparencySlider.setBackground(LAFConstants.BACKGROUND);
		m_SimTempSlider.setBackground(LAFConstants.BACKGROUND);
		m_TransparencyIntraSlider.setBackground(LAFConstants.BACKGROUND);
		
		// Every smile-design button shares the single action from createButtonAction, which tells
		// buttons apart by the ActionEvent id. The four sliders are handed to the frame here, so
		// they must be built before this call.
		m_ImageFrame.createSmileDesignButtons(createButtonAction(), m_TransparencySlider,m_TransparencyIntraSlider,m_SimTransparencySlider, m_SimTempSlider);
		
		// Only the dialog's inner panel is used below, wrapped in a scroll pane to the right of
		// the image frame.
		m_ImageAdjustmentDlg = new ImageAdjustment(m_App.getMainFrame(), m_Panel, m_App, m_ImageFrame, true);
		// In black mode the control panel is a plain JPanel; otherwise it is a gradient panel with
		// a GREY1 background.
		JPanel controlpanel = (FadeBoxPanel.m_BlackMode == true)? new JPanel():new GradientJPanel(LAFConstants.GREY1, false, false, 0, 0, 8, LAFConstants.GREY2);
		if (FadeBoxPanel.m_BlackMode != true)
			controlpanel.setBackground(LAFConstants.GREY1);
		controlpanel.setLayout(new BoxLayout(controlpanel, BoxLayout.X_AXIS));
		JPanel controlpaneli = m_ImageAdjustmentDlg.getInnerPanel();
		controlpaneli.setBorder(BorderFactory.createEmptyBorder());
		controlpanel.setAlignmentX(controlpaneli.getAlignmentX());
		controlpanel.setAlignmentY(controlpaneli.getAlignmentY());
		
		controlpanel.setOpaque(false);
		
		// The frame's own panel goes under the upper toolbar with an 8 pixel gap.
		JPanel framePanel = m_ImageFrame.getMainPanel() ;
		framePanel.setOpaque(false);
		
		JPanel innerPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		innerPanel.setOpaque(false);
		innerPanel.setBorder(BorderFactory.createEmptyBorder());
		JPanel innerYPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		innerYPanel.setOpaque(false);
		JPanel uppertoolbar = createUpperToolBar();
		
		innerYPanel.add(uppertoolbar);
		innerYPanel.add(Box.createVerticalStrut(8));
		innerYPanel.add(framePanel);
		innerPanel.add(innerYPanel);
		innerPanel.add(Box.createHorizontalStrut(6));
		// Unit increment 16 and block increment 100 set how far the wheel and paging scroll the
		// adjustment panel.
		JScrollPane sp = PanelFactory.wrapInAScrollPane(controlpaneli, true);
		sp.setWheelScrollingEnabled(true);
		sp.getVerticalScrollBar().setUnitIncrement(16);
		sp.getVerticalScrollBar().setBlockIncrement(100);
		controlpanel.add(sp);
	
		// The minimum width is the adjustment panel width plus 4, so the BoxLayout cannot squeeze
		// it narrower; the height minimum is 0.
		controlpanel.setMinimumSize(new Dimension(m_ImageAdjustmentDlg.m_PanelWidth+4,0));
		innerPanel.add(controlpanel);
		
		// Finds the control panel's index in innerPanel. With innerYPanel, the 6 pixel strut and
		// controlpanel added in that order, the loop stops at index 2.
		JPanel imageAdjustmentDlgParent = innerPanel;
		int imageAdjustmentDlgParentIndex = 0;
		for (int i=0;i < imageAdjustmentDlgParent.getComponentCount();i++)
		{
			if (imageAdjustmentDlgParent.getComponent(i) == controlpanel)
			{
				imageAdjustmentDlgParentIndex = i;
				break;
			}
		}
		// The frame receives the dialog, its panel, the parent and the index found above.
		m_ImageFrame.setAdjustmentControl(m_ImageAdjustmentDlg, controlpanel, imageAdjustmentDlgParent, imageAdjustmentDlgParentIndex);
		m_ImageFrame.frameMoved();
		m_VolumePanel.add(innerPanel );

		
		disableSmileDesignButtons();
		
		// "US" in any letter case selects ADA numbering; a null or any other value selects FDI.
		String country = RxSettings.getGS(RxSettings.KEY_GS_ENV_COUNTRY, "");
		if (country != null && country.equalsIgnoreCase("US"))
		{
			m_ToothNumberStandard = new String("ADA");
		}
		else
		{			
			m_ToothNumberStandard = new String("FDI");
		}

		// The object browser is built after the frame exists, because its panel is created by
		// m_ImageFrame.
		addObjectBrowser();
		
		// registerCommands reads command objects from m_ImageFrame, so it must follow the frame's
		// creation.
		registerCommands();

	}
	  
	 /**
	  * Buttons of the three upper toolbar groups. setPatient enables them only while a patient is
	  * set, and the registered commands look buttons up in these lists by name.
	  */
	 LinkedList<AbstractButton> m_ImportButtons = new LinkedList<AbstractButton>();
	 LinkedList<AbstractButton> m_OutputButtons = new LinkedList<AbstractButton>();
	 LinkedList<AbstractButton> m_ExportButtons = new LinkedList<AbstractButton>();
	
	/**
	 * Builds the upper toolbar: one import button, an output group with print, report, CAD/CAM and
	 * cloud export, and one image export button, each wired to its handler through an
	 * AbstractAction. The groups are placed side by side with glue and a 48 pixel strut inside a
	 * rounded border.
	 */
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
				// onPrint does not read its state argument; 0 only fills it.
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

		// The button panel is registered as the horizontal smile-design main toolbar before its
		// three sub-panels are created under that key.
		RomexisToolBar.registerMainToolBar(buttons, RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_HORIZONTAL, ResApp.T_SMILEDESIGN);
		
		buttons.add( RomexisToolBar.createToolBarPanel(ResImg.L_IMPORT,
				m_ImportButtons, SwingConstants.CENTER, 
			RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_HORIZONTAL, 
			RomexisToolBar.TOOLBAR_SUB_SMILEDESIGN_HORIZONTAL_S1, false, false));
		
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
	
	
	/**
	 * Applies the intra-oral slider. With an overlay on screen it updates the overlay and the
	 * intra layer and records an undo step; otherwise, if the rotate-and-scale controller is
	 * active, only that controller's transparency changes. The shell is read without a null check,
	 * relying on the listener's isImageOpen guard, which setImageOpen sets only when a project
	 * shell exists.
	 */
	protected void onTransparencySliderIntraChange(ChangeEvent e)
	{
	Shell shell = (Shell) m_Project.getShell();
	if (m_IntraControl != null)
	{
		((IntraImageOverlay) m_IntraControl).
		setTransparency(m_TransparencyIntraSlider.getValue());

		LayerImage intra =  (LayerImage) shell.getIntraImage();
		if (intra != null)
		{
			// The undo step is created before the layer changes, so intra.getTransparency() still
			// returns the old value that Undo restores.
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
	 * Same update as the slider handler but without an undo step; the undo executors call it so
	 * that replaying a value does not record another step.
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
	

	
	
	/**
	 * Builds the action shared by all smile-design buttons. The event id names the button and the
	 * modifiers carry extra data. The action ends the active control first (except for a few ids),
	 * lets deselecting a creation button only recheck the mask, and then dispatches to a handler;
	 * handled events end with a repaint.
	 */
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

				// Without an open image nothing happens, so buttons pressed before an image is
				// selected have no effect.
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

				// When the modifiers equal 110 and the id is 104, 105, 106, 107 or 111, the event
				// is consumed with only a repaint: no handler runs and the current control stays
				// active.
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


				// Most buttons end the current control before acting. Ids 108, 110, 111, 118 and
				// 201, and events whose modifiers equal 200, keep it, so for example the shade
				// change of id 201 applies while the teeth stay under edit.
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

				// Deselecting one of these buttons (state 0) only relinks the smile area and
				// refreshes button states through checkForMask; unselecting id 113, for example,
				// never reaches onTeethHolder. Id 112 is not in this list, so it reaches
				// onTeethHolder with state 0.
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
					
					// All these ids go to onTeethHolder with the id passed on as the shape type;
					// the empty uuid never counts as a new library shape in onTeethHolderUpdate.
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
					// For id 118 the event modifiers carry the picker state; onPickColorChange
					// shows teeth and smile only when that state is 2.
					case 118:
					{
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
						// The ids from 202 on need the button itself, so they are dispatched only
						// when the source is an AbstractButton.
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
						// The source was checked as an AbstractButton but is cast to
						// JToggleButton, so this id must come from a toggle button.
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
		
		// Outline style 2 is used while measurements are active and style 1 otherwise, the same
		// style showTeeth sets when it shows the teeth.
		if (state == 1)
		{
			TeethHolder th = getTeethHolder();
			if (th != null)
			{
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
		// Only events from a colour stripe item are handled; the item's colour and title are both
		// passed to the teeth holder.
		if (ae.getSource() instanceof ColorSelectionStripe.ColorItem)
		{
			ColorSelectionStripe.ColorItem colorItem = (ColorSelectionStripe.ColorItem) ae.getSource();
			// The toolbar action has already checked that a project shell exists, so no null check
			// is made here.
			Shell shell = (Shell) m_Project.getShell();
			shell.setModified();

			TeethHolder th = shell.getTeethHolder();
			if (th != null)	th.setTeethShade(colorItem.color, colorItem.title);

			// When a layer is selected, teeth and smile are shown again so the new shade becomes
			// visible.
			LayerImage selectedLayer = (LayerImage) shell.getSelectedImage();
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
		// Any state other than 2 hides both teeth and smile, and tooth edit mode is switched off
		// either way.
		if (m_Project != null && m_Project.getShell() != null)
		{
			if (!isImageOpen())
			{
				return;
			}
			RxLogWriter.LOG.debug("SmileDesignUI::onPickColorChange(): ae: id:" + ae.getID() + " ongoing ");
			showTeeth(state == 2);
			showSmile(state == 2);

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
		// State 1 hides teeth and smile and turns off tooth edit mode before the brush starts, so
		// the brush works on the bare photo.
		if (state == 1)
		{
			showTeeth(false);
			showSmile(false);

			if (m_TeethHolderController != null) m_TeethHolderController.setToothEditModeOff();
			
			ImageControl imageControl = getImageControl();

			// close the clone brush 
			ActionListener cloneOnCloseAction = new AbstractAction()
			{
				// The close action re-enters this method with state 0, which shows teeth and smile
				// again, and then unselects the toolbar button that started the brush.
				public void actionPerformed(ActionEvent e)
				{
					onCloneBrush(0, sourceButton);
					sourceButton.setSelected(false);
				}
			};

			// Without an image control the brush is not enabled, although teeth and smile stay
			// hidden.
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
		// Returns control 0 of the frame and may change the frame as a side effect: with no
		// controls it reloads the shell's selected image into the frame, and if there is still
		// none it creates a fresh control. The returned control is flagged for smile design, and
		// the shared ImageControlHandler is created and attached on the first call after it was
		// cleared.
		if( m_ImageFrame == null ) {
			return null;
		}
		ImageControl ctrl = null;
		// Only the first control is used; index stays 0.
		int index = 0;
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

			// The frame is emptied first so the selected image becomes its only control.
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

		// The fallback creates a control at (0, 0) when none was found.
		if (ctrl == null) {
			RxLogWriter.LOG.debug("SmileDesign::getImageControl() - is null");
			ctrl = m_ImageFrame.createImageControl(0, 0);
		}

		if (ctrl != null) {
			ctrl.SMILEDESIGN = true;
			ImageView view = ctrl.getImageView();
			if (view != null) view.SMILEDESIGN = true;
			
			//
			// adapt the mouse click handler
			//
			
			if (m_ImageControlHandler == null) {
				// Later calls reuse the existing handler without attaching it to a different
				// control; releaseAllCurrentControls and onShellChanged null it, so the next call
				// attaches a new one.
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
		// Starts or ends alignment of the face image with an AlignController. State 1 derives a
		// calibration, configures the controller from the face image's rotation and enables it at
		// z-order 60; state 0 applies the result to the display image and annotations. The toolbar
		// action of this class sends id 100 to onAlignImageFacialAnalysis instead.
		if (m_Project != null && m_Project.getShell() != null)
		{
			RxLogWriter.LOG.debug("onAlignImage :" + state);
			Shell shell = (Shell) m_Project.getShell();
			ImageControl imageControl = getImageControl();
			LayerImage faceImage = (LayerImage) shell.getFaceImage();
			// Without a face image there is nothing to align, so button 100 is unselected.
			if (faceImage == null)
			{
				setButtonState(100, false);
				return;
			}

			// Ending alignment: the display image and face annotations are rebuilt from the new
			// rotation, the view refits when the image is cropped, and the overview and image
			// browser are refreshed.
			if (state == 0)
			{
				shell.setModified();
				faceImage.updateDisplayImage();
				SmileDesignAnnotation.updateFaceAnnotations(faceImage);
				setButtonState(100, false);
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
				// Type 1 is the intra-oral layer type used throughout this class; alignment works
				// only on the face layer.
				if (shell.getSelectedImage().getType() == 1)
				{
					RxLogWriter.LOG.debug("not supported for intra image");
					return;
				}

				CImage cimg = faceImage.getDecodedImage().getCImage();
				double calibScale = cimg.getCalibScale();
				// A scale below 1e-05 counts as missing and is replaced by the image's default
				// pixel size.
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
					// Example: an image 3000 pixels wide gives 3000 / 3 = 1000 (integer division),
					// 1000 / 300 ≈ 3.33 and a caliber of 1 / (10 × 3.33) = 0.03. This overrides
					// the value found above whenever the image is not calibrated.
					double centerpart = imageControl.getImageView().getImageWidth() / 3;
					double imageScale2 = centerpart / 300.0;
					double calval = 1.0 / (10.0 * imageScale2);
					RxLogWriter.LOG.debug("Prescale to imageScale:" + imageScale2 + " setCaliber: " + calval);
					calibScale = calval;
				}

				// m_Controller now holds the align controller; finishCurrentControl later
				// unregisters it.
				m_Controller = new AlignController(imageControl, shell);

				// Screen size, offset and image size are read only for the console trace below.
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
						// Event id 1 from the controller ends alignment. The work is posted with
						// invokeLater, so it runs after the controller's callback has returned.
						if (e.getID() == 1)
						{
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

	/**
	 * Runs the interactive facial analysis on the face image. State 1 hides the teeth, calibrates
	 * a FacialAnalysisController as onAlignImage does, hands it feature data stored earlier and
	 * enables it at z-order 60; state 0 applies the result and clears cached buffers. When the
	 * controller unregisters, the image is refreshed, the features are stored on the face image
	 * and a teeth holder is built from them.
	 */
	protected void onAlignImageFacialAnalysis(int state)
	{
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}

		RxLogWriter.LOG.debug("onAlignImage :" + state);
		Shell shell = (Shell) m_Project.getShell();
		ImageControl imageControl = getImageControl();

		LayerImage faceImage = (LayerImage) shell.getFaceImage();
		if (faceImage == null) {
			setButtonState(100, false);
			return;
		}

		if (state == 0) {
			shell.setModified();
			faceImage.updateDisplayImage();

			SmileDesignAnnotation.updateFaceAnnotations(faceImage);

			setButtonState(100, false);

			if (faceImage.getDecodedImage().getCropRectangle() != null) {
				imageControl.zoomToFit();
			}

			if (imageControl.m_OverviewDlg != null) {
				imageControl.m_OverviewDlg.refreshImage();
				m_ProjectImageBrowser.repaint();
			}

			// After the image changed, cached smile-area and teeth buffers are cleared and the
			// view repainted.
			clearControlCache();
		}

		if (state == 1) {
			if (shell.getSelectedImage().getType() == 1) {
				RxLogWriter.LOG.debug("not supported for intra image");
				return;
			}
			// Teeth are hidden during the analysis; they come back when the teeth holder is
			// recreated from the new features.
			showTeeth(false);

			CImage cimg = faceImage.getDecodedImage().getCImage();
			double calibScale = cimg.getCalibScale();
			if (calibScale < .00001) {
				calibScale = (float) cimg.getDefaultPixelSize_mm();
				RxLogWriter.LOG.debug("image not calibrated, using default calibration: " + calibScale);
			}
			else
				RxLogWriter.LOG.debug("got cimage calib: " + calibScale);

			RxLogWriter.LOG.debug("image size: " + faceImage.getWidth() + "," + faceImage.getHeight() + " calib: " + calibScale);

			if (!cimg.isCalibrated()) {
				// The width is divided as an integer before the cast, so for example 3001 pixels
				// gives a center part of 1000.0.
				double centerpart = (double) (imageControl.getImageView().getImageWidth() / 3);
				double imageScale = centerpart / (double) 300;
				double calval = 1.0 / (10.0 * imageScale);
				RxLogWriter.LOG.debug("Prescale to imageScale:" + imageScale + " setCaliber: " + calval);
				calibScale = calval;
			}

			FacialAnalysisController alignController = new FacialAnalysisController(imageControl, shell);
			m_Controller = alignController;
			
			Rectangle s = imageControl.getImageView().getScreenImageSize();

			int w2 = imageControl.getImageView().getImageWidth();
			int h2 = imageControl.getImageView().getImageHeight();
			Point offset = imageControl.getImageView().getOffset();
			System.out.format("onAlignImage: screenSize(%d,%d)-(%d,%d), offset(%d,%d) w2:%d h2:%d \n", s.x, s.y, s.width, s.height, offset.x, offset.y, w2, h2);
			((FacialAnalysisController)m_Controller).setImageControl(imageControl);
			((FacialAnalysisController)m_Controller).setCaliber(calibScale);
			((FacialAnalysisController)m_Controller).setViewScale(imageControl.getZoomFactor());
			((FacialAnalysisController)m_Controller).preScale();

			// reuse the facial analysis data stored with the image, if any
			SmileDesignFacialAnalysisFeatureData m_FacialAnalysisFeature =	faceImage.getSmileDesignFacialAnalysisFeatureData();
			
			// Present only when an earlier analysis stored its features on the face image.
			if (m_FacialAnalysisFeature != null) {				
				((FacialAnalysisController)m_Controller).setFacialAnalysisDataStorage(m_FacialAnalysisFeature);
			}
			
			((FacialAnalysisController)m_Controller).addListener(new ActionListener() {
				// Event id 1 ends the control later on the event thread; the results are handled
				// by the unregister listener below.
				public void actionPerformed(ActionEvent e) {
					if (e.getID() == 1) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								finishCurrentControl();
							};
						});
					}
				}
			});

			((FacialAnalysisController)m_Controller).addUnregisterListener(new ActionListener() {
				// Runs after the controller unregisters. First the frame image, the browser and
				// the state-0 path are updated and the features stored on the face image; one
				// event later the teeth holder is built from those features.
				public void actionPerformed(ActionEvent e) {
					if (e.getID() == 1) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								try {
									// The image may have closed before this posted task ran; then
									// nothing is updated.
									if (!isImageOpen()) {
										return;
									}
									if (m_ImageFrame != null) {
										if((faceImage != null) && (faceImage.getDecodedImage() != null))
											m_ImageFrame.updateImage(faceImage.getDecodedImage(), false);
									}

									if (m_ProjectImageBrowser != null) {
										m_ProjectImageBrowser.updateSelectedImage();
									}

									onAlignImageFacialAnalysis(0);

									// alignController is final and freshly created, so this check
									// only guards the cast.
									if (alignController != null && alignController instanceof FacialAnalysisController) {
										SmileDesignFacialAnalysisFeatureData feature = alignController
												.getFacialAnalysisFeatures();
										if (feature != null) {
											faceImage.setSmileDesignFacialAnalysisFeatureData(feature);
											// Teeth creation is posted as a separate event so it
											// runs after the alignment updates above.
											SwingUtilities.invokeLater(new Runnable() {
												public void run() {																		
													onCreateTeethHolderWithFacialAnalysis();
												};
											});
										}
									}
								} catch (Exception e) {
									RxLogWriter.LOG.debug(e);
								}

							}
						});
					}
				}
			});

			onEnableController(imageControl, m_Controller, 60);
			
		}

		imageControl.repaint();
	}
	
	/**
	 * Aligns and crops the face image from detected facial landmarks. State 1 removes earlier crop
	 * and rotate-and-scale operations, searches the landmarks (retrying at 90, 180 and 270
	 * degrees), installs a new rotate-and-scale and crop with an undo step, rebuilds teeth holder
	 * and smile area from the computed features and fits the view. State 0 applies the result like
	 * onAlignImageFacialAnalysis.
	 */
	protected void onAlignImageFacialAnalysisAutoAlign(int state, AbstractButton source)
	{
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}

		RxLogWriter.LOG.debug("onAlignImage :" + state);
		
		// The button acts as a one-shot command, so its toggle state is cleared at once.
		if (source instanceof JToggleButton) {
			JToggleButton btn = (JToggleButton) source;
			btn.setSelected(false);
		}
		
		Shell shell = (Shell) m_Project.getShell();
		ImageControl imageControl = getImageControl();

		LayerImage faceImage = (LayerImage) shell.getFaceImage();
		if (faceImage == null) {
			setButtonState(100, false);
			return;
		}

		if (state == 0) {
			
			shell.setModified();
			faceImage.updateDisplayImage();

			SmileDesignAnnotation.updateFaceAnnotations(faceImage);

			setButtonState(100, false);

			if (faceImage.getDecodedImage().getCropRectangle() != null) {
				imageControl.zoomToFit();
			}

			if (imageControl.m_OverviewDlg != null) {
				imageControl.m_OverviewDlg.refreshImage();
				m_ProjectImageBrowser.repaint();
			}

			clearControlCache();
		}

		if (state == 1) {
			if (shell.getSelectedImage().getType() == 1) {
				RxLogWriter.LOG.debug("not supported for intra image");
				return;
			}

			CDecodedImage cdImage = faceImage.getDecodedImage();
			CImage cimg = cdImage.getCImage();
			double calibScale = cimg.getCalibScale();
			if (calibScale < .00001) {
				calibScale = (float) cimg.getDefaultPixelSize_mm();
				RxLogWriter.LOG.debug("image not calibrated, using default calibration: " + calibScale);
			}
			else
				RxLogWriter.LOG.debug("got cimage calib: " + calibScale);

			RxLogWriter.LOG.debug("image size: " + faceImage.getWidth() + "," + faceImage.getHeight() + " calib: " + calibScale);

			if (!cimg.isCalibrated()) {
				double centerpart = (double) (imageControl.getImageView().getImageWidth() / 3);
				double imageScale = centerpart / (double) 300;
				double calval = 1.0 / (10.0 * imageScale);
				RxLogWriter.LOG.debug("Prescale to imageScale:" + imageScale + " setCaliber: " + calval);
				calibScale = calval;
			}

			// remove the crop and rotate/scale operations before the face is searched
			cimg.removeImageOp(15);
			cimg.removeImageOp(14);
			// With the operations gone and crop disabled, the image is regenerated; the first
			// landmark search then runs on the original image.
			cdImage.setImageCropEnabled(false);
			cdImage.regenerateImage();

			// The current rotation is remembered so every failure path can restore it with
			// rotateAndRegen.
			int rotationAngle = cdImage.getImageInfo().getRotationAngle();
			BufferedImage img = cdImage.getOrigImage();
			
			//get facial analysis variables:
			Dliblandmark landmark = null;

			try {
				landmark = new Dliblandmark();
			} catch (Throwable e) {
				// If the landmark object cannot be created (any Throwable), the rotation is
				// restored and the user told.
				cdImage.rotateAndRegen(rotationAngle);
				JOptionPane.showMessageDialog(imageControl, "Can't create Smile Design AI");
				RxLogWriter.LOG.catching(e);
				return;
			}

			// find points
			try {
				// A face not found on the original is searched again on the processed image after
				// rotating by 90, 180 and 270 degrees; the loop stops at the first hit and leaves
				// that rotation applied.
				boolean bFound = landmark.findLand(img, false);

				// find face on different angle
				if (!bFound) {
					// rotate to right angles, check if found and return back to before the operation;
					for (int i = 90; i < 360; i+=90) {
						cdImage.rotateAndRegen(i);
						img = cdImage.getProcessedImage();

						RxLogWriter.LOG.debug("trying rotate to angle: " + i);

						bFound = landmark.findLand(img, false);

						if (bFound) {
							RxLogWriter.LOG.debug("found on rotated imagem rot angle: " + cdImage.getImageInfo().getRotationAngle());
							break;
						}
					}

					// When all three rotations fail, the original rotation comes back and the
					// action ends.
					if (!bFound) {
						cdImage.rotateAndRegen(rotationAngle);
						JOptionPane.showMessageDialog(imageControl, "Face analysis is not reliable, can't create Smile Design AI");
						return;
					}
				}
			} catch (Throwable e) {
				// Errors thrown by the search are caught as Throwable too; the rotation is
				// restored and a message shown.
				cdImage.rotateAndRegen(rotationAngle);
				JOptionPane.showMessageDialog(imageControl, "Can't load Smile Design AI libraries");
				RxLogWriter.LOG.catching(e);
				return;
			}

			// The grid is built from the eye positions in the searched image, while the feature
			// data below takes the rotated eye and nose positions.
			SmileDesignFacialAnalysisGridShape m_Grid = new SmileDesignFacialAnalysisGridShape(landmark.getRightEyePosition().getX(), landmark.getRightEyePosition().getY(),
					landmark.getLeftEyePosition().getX(), landmark.getLeftEyePosition().getY());

			// create object reference to the analysed data
			SmileDesignFacialAnalysisFeatureData featureData = new SmileDesignFacialAnalysisFeatureData();

			Rectangle cropRectFace = landmark.getCropRectangle();

			// get data from the analysis
			featureData.setEyePosition(landmark.getLeftEyePositionRotated(), landmark.getRightEyePositionRotated());
			featureData.setNosePointPosition(landmark.getNosePositionRotated());

			// The scale of an existing rotate-and-scale operation is kept, or 1.0 when none
			// exists, so only angle and center come from the landmarks.
			CImageOp opRotateAndScale1 = cimg.getCImageOpByCode(14);
			double oldScale = opRotateAndScale1!=null ? opRotateAndScale1.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_SCALE) : 1.0;
			
			CImageOp opRotateAndScale2 = new CImageOp(14);
			opRotateAndScale2.setRotateAndScale(landmark.getAngle(), landmark.getMiddleEyePosition().getX(), landmark.getMiddleEyePosition().getY(), oldScale);

			// The auto-crop rectangle of the rotated image at scale 1.0 is then limited by the
			// face crop from the landmark search.
			Rectangle cropRect = ImageTools.rotateAndScaleAutoCrop(img.getWidth(), img.getHeight(), landmark.getAngle(), landmark.getMiddleEyePosition().getX(), landmark.getMiddleEyePosition().getY(), 1.0);

			// Each field is clamped separately: x and y take the larger value, width and height
			// the smaller. Example: auto-crop (10, 20, 1800, 1200) and face crop (50, 0, 1500,
			// 1400) give (50, 20, 1500, 1200).
			cropRect.x = cropRect.x < cropRectFace.x ? cropRectFace.x : cropRect.x;
			cropRect.y = cropRect.y < cropRectFace.y ? cropRectFace.y : cropRect.y;
			cropRect.width = cropRect.width > cropRectFace.width ? cropRectFace.width : cropRect.width;
			cropRect.height = cropRect.height > cropRectFace.height ? cropRectFace.height : cropRect.height;

			CImageOp opCrop1 = cimg.getCImageOpByCode(15);
			// The old crop is cloned so the undo step holds its own object.
			opCrop1 = opCrop1 !=null ? opCrop1.cloneImageOp() : opCrop1; 
			CImageOp opCrop2 = new CImageOp(15);
			opCrop2.setCrop(cropRect.x, cropRect.y, cropRect.width, cropRect.height, 2);

			//create undo operation
			opRotateAndScale1 = opRotateAndScale1!=null ? opRotateAndScale1.cloneImageOp() : opRotateAndScale1;
			// All four operations are cloned (null stays null) before the new ones are installed,
			// so the undo step holds separate objects from those the image uses.
			opRotateAndScale2 = opRotateAndScale2!=null ? opRotateAndScale2.cloneImageOp() : opRotateAndScale2;
			opCrop1 = opCrop1!=null ? opCrop1.cloneImageOp() : opCrop1;
			opCrop2 = opCrop2!=null ? opCrop2.cloneImageOp() : opCrop2;
			createUndoCommandAlignCrop(faceImage, opRotateAndScale1, opRotateAndScale2, opCrop1, opCrop2, imageControl);

			// replaceImageOp installs the new operations in place of those removed at the start.
			cdImage.getCImage().replaceImageOp(opRotateAndScale2);
			cdImage.getCImage().replaceImageOp(opCrop2);
			cdImage.setImageCropEnabled(true);

			
			// The old smile area and teeth holder are discarded with their controllers and
			// controls; both are rebuilt below from the new feature data.
			shell.removeSmileArea();
			shell.removeTeethHolder();
			if (m_TeethHolderController != null) {
				m_TeethHolderController.unregister();
				m_TeethHolderController = null;
			}
			if (m_TeethControl != null) {
				m_TeethControl.cleanup();
				m_TeethControl = null;
			}

			if (m_SmileAreaController != null) {
				m_SmileAreaController.unregister();
				m_SmileAreaController = null;
			}		
			if (m_SmileAreaControl != null) {
				m_SmileAreaControl.cleanup();
				m_SmileAreaControl = null;
			}


			// The image is regenerated with the new operations and its thumbnail updated.
			cdImage.regenerateImage();
			MultiImageFrame.updateThumbnail(cdImage, m_ImagingProxy, m_Panel);
			
			//Calculate grid features

			m_Grid.setFacialAnalysisFeatures(featureData);
			// The grid works in the size of the image searched for landmarks; createGrid2 fills
			// the feature data, which is read back.
			m_Grid.setImageSize(img.getWidth(), img.getHeight());
			m_Grid.createGrid2();
			featureData = m_Grid.getFacialAnalysisFeatures();

			faceImage.setSmileDesignFacialAnalysisFeatureData(featureData);

			// FacialAnalysCalc derives further values from the grid features; its result replaces
			// the features stored on the face image.
			FacialAnalysCalc calc = new FacialAnalysCalc(null, featureData, img.getWidth(), img.getHeight()); 
			featureData = calc.getData();
			
			faceImage.setSmileDesignFacialAnalysisFeatureData(featureData);

			// Creates the teeth holder from the stored features; since the old holder was removed
			// above, it is created with the default angle.
			onCreateTeethHolderWithFacialAnalysis();
			
			finishCurrentControl();
			// Setting the slider to 100 fires its listener when the value changes; with an image
			// open this sets the teeth simulation transparency to 100 and records an undo step.
			setSimTransparencySliderValue(100);
			
			checkForMask();
			// onSmileArea(1) creates a smile area around the new teeth and opens it for editing;
			// the following finishCurrentControl closes that edit again.
			onSmileArea(1);
			finishCurrentControl();
			checkForMask();
			
			// Posted so the view refresh and fit run after the image changes above have been
			// processed.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateViewControl();												
					getImageControl().zoomToFit();
				};
			});
		}	

		// Runs for both states: rebuilds the scaled view image and repaints.
		updateViewControl();
	}

	private void clearControlCache()
	{
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}

		// Clears the cached drawing buffers of the smile area and teeth holder, repainting after
		// each clear.
		Shell shell = (Shell) m_Project.getShell();
		if (shell != null) {
			SmileArea sa = shell.getSmileArea();
			if (sa != null) {
				sa.clearCacheBufferes();
				repaintView();
			}

			TeethHolder th = shell.getTeethHolder();
			if (th != null) {
				th.clearTransparencyBuffer();
				repaintView();
			}
		}
	}
	
	/**
	 * These setters go through the JSlider, so the change listener fires when the value changes
	 * and, with an image open, applies the value and records an undo step.
	 */
	public void setTransparencySliderValue(int val)
	{
		m_TransparencySlider.setValue(val);
	}

	public void setSimTransparencySliderValue(int val)
	{
		m_SimTransparencySlider.setValue(val);
	}

	public void setSimTempSliderValue(int val)
	{
		m_SimTempSlider.setValue(val);
	}

	public void setTransparencyIntraSliderValue(int val)
	{
		m_TransparencyIntraSlider.setValue(val);
	}

	/**
	 * Whitening has no JSlider here: the value is stored and pushed to the smile area. m_Project
	 * must not be null when these setters are called.
	 */
	public void setWhiteningSliderValue(int val)
	{
		m_WhiteningSliderValue = val;
		Shell shell = (Shell) m_Project.getShell();
		if (shell != null) {
			SmileArea th = shell.getSmileArea();
			if (th != null) {
				th.setWhiteningValue(m_WhiteningSliderValue);
				repaintView();
			}
		}
	}

	/**
	 * Highlights and brightness go to the teeth holder, not to the smile area.
	 */
	public void setHighlightsSliderValue(int val)
	{
		m_HighlightsSliderValue = val;
		Shell shell = (Shell) m_Project.getShell();
		if (shell != null) {
			TeethHolder th = shell.getTeethHolder();
			if (th != null) {
				th.setHighlightsValue(m_HighlightsSliderValue);
				repaintView();
			}
		}
	}

	public void setBrightnessSliderValue(int val)
	{
		m_BrightnessSliderValue = val;
		Shell shell = (Shell) m_Project.getShell();
		if (shell != null) {
			TeethHolder th = shell.getTeethHolder();
			if (th != null) {
				th.setBrightnessValue(m_BrightnessSliderValue);
				repaintView();
			}
		}
	}

	/**
	 * JSlider-backed values are read from the sliders; the others come from the fields written by
	 * the setters.
	 */
	public int getTransparencySliderValue()
	{
		return m_TransparencySlider.getValue();
	}

	public int getSimTransparencySliderValue()
	{
		return m_SimTransparencySlider.getValue();
	}

	public int getSimTempSliderValue()
	{
		return m_SimTempSlider.getValue();
	}

	public int getTransparencyIntraSliderValue()
	{
		return m_TransparencyIntraSlider.getValue();
	}

	public int getWhiteningSliderValue()
	{
		return m_WhiteningSliderValue;
	}

	public int getHighlightsSliderValue()
	{
		return m_HighlightsSliderValue;
	}

	public int getBrightnessSliderValue()
	{
		return m_BrightnessSliderValue;
	}

	public int getUpperLipShadowSliderValue()
	{
		return m_UpperLIpShadowSliderValue;
	}

	public int getBackTeethShadowSliderValue()
	{
		return m_BackTeethShadowSliderValue;
	}

	/**
	 * Applies the teeth transparency slider. The undo step is recorded with the old value from the
	 * teeth holder before the new value is set.
	 */
	protected void onTransparencySliderChange(ChangeEvent e)
	{
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}

		JSlider slider = (JSlider) e.getSource();
		Shell shell = (Shell) m_Project.getShell();
		TeethHolder th = shell.getTeethHolder();
		if (th != null) {
			shell.setModified();
			createUndoCommandSliders(slider, slider.getValue(), th.getTransparency());
			th.setTransparency(slider.getValue());

			this.getImageControl().getImagePanel().repaint();
		}

	}

	/**
	 * Sets the value without recording undo; undo and redo call it when they replay a value.
	 */
	protected void setTransparencyValue(int value)
	{
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}

		Shell shell = (Shell) m_Project.getShell();
		TeethHolder th = shell.getTeethHolder();
		if (th != null) {
			shell.setModified();
			th.setTransparency(value);

			this.getImageControl().getImagePanel().repaint();
		}
	}

	/**
	 * Same pattern as the teeth transparency handler, for the simulation transparency.
	 */
	protected void onSimTransparencySliderChange(ChangeEvent e)
	{
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}

		JSlider slider = (JSlider) e.getSource();
		Shell shell = (Shell) m_Project.getShell();
		TeethHolder th = shell.getTeethHolder();
		if (th != null) {
			createUndoCommandSliders(slider, slider.getValue(), th.getSimTransparency());
			shell.setModified();
			th.setSimTransparency(slider.getValue());

			this.getImageControl().getImagePanel().repaint();

		}

	}

	protected void setSimTransparencyValue(int value)
	{
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}

		Shell shell = (Shell) m_Project.getShell();
		TeethHolder th = shell.getTeethHolder();
		if (th != null) {
			shell.setModified();
			th.setSimTransparency(value);

			this.getImageControl().getImagePanel().repaint();
		}
	}
    
    
    /**
     * Same pattern for the SimTemp value of the teeth holder.
     */
    protected void onSimTempSliderChange(ChangeEvent e)
    {
        if (m_Project == null || (m_Project.getShell()) == null) {
            return;
        }

        JSlider slider = (JSlider) e.getSource();
        Shell shell = ((Shell)m_Project.getShell());
        TeethHolder th = shell.getTeethHolder();
        if (th != null) {
            createUndoCommandSliders(slider, slider.getValue(), th.getSimTemp());
            shell.setModified();
            th.setSimTemp(slider.getValue());
            getImageControl().getImagePanel().repaint();
        }
    }

    protected void setSimTempValue(int value)
    {
        if (m_Project == null || (m_Project.getShell()) == null) {
            return;
        }

        Shell shell = (Shell)m_Project.getShell();
        TeethHolder th = shell.getTeethHolder();
        if (th != null) {
            shell.setModified();
            th.setSimTemp(value);
            getImageControl().getImagePanel().repaint();
        }
    }

    /**
     * Returns the first selected control of the shell, or null; m_Project must be set.
     */
    public IControl getActiveContol()
    {
        ArrayList<IControl> list = m_Project.getShell().getControls();
        for (IControl ctr: list) {
            if (ctr.isSelected()) {
                return ctr;
            }
        }
        return null;
    }

    /**
     * Detaches every controller and paint listener this class registered and forgets all control
     * references and cached images. The handler is unregistered completely and dropped; when a
     * control is found, the getImageControl call afterwards creates and attaches a new handler
     * before the image control is cleaned.
     */
    protected void releaseAllCurrentControls()
    {
        RxLogWriter.LOG.debug("releaseAllCurrentControls()");

        // releaseControls needs m_ImageControlHandler, so these calls come before the handler is
        // dropped.
        releaseControls(m_TeethHolderController, m_TeethControl, m_TeethContolPaintListener);
        releaseControls(m_SmileAreaController, m_SmileAreaControl, m_SmileAreaPaintListener);
        // The intra overlay has no controller, only a paint listener.
        releaseControls(null, m_IntraControl, m_IntraContolPaintListener);
        releaseControls(m_Controller, m_Control, m_ControllerPaintListener);
        if (m_ImageControlHandler != null) {
            m_ImageControlHandler.unregisterAll();
            m_ImageControlHandler = null;
        }

        ImageControl imageControl = getImageControl();
        imageControl.cleanUp(false);

        m_TeethHolderController = null;
        m_TeethControl = null;
        m_TeethContolPaintListener = null;
        m_SmileAreaController = null;
        m_SmileAreaControl = null;
        m_SmileAreaPaintListener = null;
        m_IntraControl = null;
        m_IntraContolPaintListener = null;
        m_Controller = null;
        m_Control = null;
        m_ControllerPaintListener = null;
        
        m_ExportImage = null;
        m_AfterImage = null;
        m_SmileAreaImage = null;
        m_AnnotationsImage = null;
        m_BeforeImage = null;
    }

    /**
     * Unregisters the paint listener and the controller's mouse listeners from the handler, then
     * unregisters the controller. A non-null controller must implement both MouseListener and
     * MouseMotionListener, or the casts throw; null passes the casts.
     */
    protected synchronized void releaseControls(IController controller, IControl control,
        IImageControlPaintListener paintListener)
    {
        if (m_ImageControlHandler != null) {
            m_ImageControlHandler.unregisterPaintListener(paintListener);
            m_ImageControlHandler.unregisterExternalMouseListener((MouseListener) controller);
            m_ImageControlHandler.unregisterExternalMouseListener((MouseMotionListener) controller);
        }
        if (controller != null) {
            controller.unregister();
        }
    }

    protected void finishCurrentControl()
    {
        // When the smile-area controller is the active one, editing ends but the area stays
        // visible: its paint listener is replaced by a fresh one at z-order 20 and m_Control keeps
        // pointing at the area. Otherwise both controller and control reference are cleared.
        if (m_Controller != null && m_Controller == m_SmileAreaController && m_SmileAreaControl != null)
        {
            ((SmileArea) m_SmileAreaControl).setEditModeOn(false);
            if (m_SmileAreaPaintListener != null) {
                m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
                m_SmileAreaPaintListener = null;
            }
            m_SmileAreaPaintListener = new ImagePaint((Shell) m_Project.getShell(), getImageControl(),
                (SmileArea) m_SmileAreaControl);
            m_ImageControlHandler.registerPaintListener(m_SmileAreaPaintListener, 20);
            onDisableController(m_Controller, m_ControllerPaintListener);
            if (m_Controller != null) {
                m_Controller.unregister();
            }
            m_Controller = null;
        } else {
            // A null controller is accepted; onDisableController then only unregisters listeners.
            onDisableController(m_Controller, m_ControllerPaintListener);
            if (m_Controller != null) {
                m_Controller.unregister();
            }
            m_Controller = null;
            m_Control = null;
        }
    }

    protected void onPrint(int state)
    {
        /* check for permission to print report */
        if (!m_PermissionService.authorizedForPrinting()) {
            return;
        }

        if (m_Project == null || (m_Project.getShell()) == null) {
            return;
        }

        if (!isImageOpen()) {
            return;
        }

        ImgPrintEditor setupDlg;

        IDentalRecordServices m_DentalRecordServices = m_App.getServiceProvider(
            IDentalRecordServices.class);
        XRayModule m_XRayModule = (XRayModule) m_ImagingService;
        IntraNavigatorState m_IntraNavigatorState = new IntraNavigatorState();
        LinkedList<CDecodedImage> images = new LinkedList<CDecodedImage>();

        ImageView imageView = getImageControl().getImageView();
        if (imageView != null && imageView.getViewImage() != null) {

            CDecodedImage current = getImageControl().getImageView().getViewImage();
            boolean bCropEnabled = current.imageCropEnabled();
            createSmileImagesForExport();

            CDecodedImage after = new CDecodedImage(new CImage(current.getCImage()));
            after.setDisplayImage(m_AfterImage);
            after.setProcessedImage(m_AfterImage);
            after.getCImage().setImageInfo(new ImageInfo(current.getCImage().getImageInfo()));
            after.getCImage().getImageInfo().setImageID(-1);

            CDecodedImage before = new CDecodedImage(new CImage(current.getCImage()));
            before.getCImage().setImageInfo(new ImageInfo(current.getCImage().getImageInfo()));
            before.setDisplayImage(m_BeforeImage);
            before.setProcessedImage(m_BeforeImage);
            before.getCImage().getImageInfo().setImageID(-2);

            images = new LinkedList<CDecodedImage>();
            images.add(after);
            images.add(before);

            setupDlg = new ImgPrintEditor(
                getDialogParent(),
                m_ImageFrame.getMainPanel(),
                m_App.getClientWorkstation(),
                m_BaseProxy,
                m_ImagingProxy,
                m_DentalRecordServices,
                false,
                m_App,
                m_IntraNavigatorState,
                m_XRayModule.getImageContext(),
                m_ImageFrame,
                m_XRayModule,
                m_Patient,
                m_CUser,
                images,
                m_ImageFrame.getSTLSplitter(), true);

            m_App.setSelectedModule("Print", true);
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    ((PrintModule) m_App.getModuleTable().get("Print")).setPrintEditor(
                        setupDlg, "SmileDesign");
                }
            });

            current.setImageCropEnabled(bCropEnabled);
        }
    }

    public BufferedImage getAfterImage()
    {
        return m_AfterImage;
    }
    
    public void createSmileImagesForPresentation()
    {
        createSmileImages(false, false, false);
    }
    
    public void createSmileImagesForReport()
    {
        createSmileImages(true, false, true);
    }
    
    public void createSmileImagesForExport()
    {
        createSmileImages(true, false, false);
    }
    
    public synchronized void createSmileImages(boolean bExport, boolean bAnnotations, boolean bSmileArea)
    {
        m_BeforeImage = null;
        m_AfterImage = null;
        m_ExportImage = null;
        m_AnnotationsImage = null;
        m_SmileAreaImage = null;

        if (m_Project == null || (m_Project.getShell()) == null) {
            return;
        }

        BufferedImage dispCopy;
        ImageView v;
        ImageView imageView = getImageControl().getImageView();
        CDecodedImage current = null;
  
        if (imageView == null) {
            JOptionPane.showMessageDialog(m_MainFrame, "Smile Design image creation failed");
            return;
        }

        current = imageView.getViewImage();
        final boolean isCropEnabled = current.imageCropEnabled();
        final Rectangle cropRect = current.getImageCrop();
        current.setImageCropEnabled(false);

        dispCopy = current.getDisplayImage(false);
        
        BufferedImage processedCopy = dispCopy;
        if (dispCopy != current.getProcessedImage()) {
            processedCopy = ImageTools.createCopy(current.getProcessedImage());
        }
        current.regenerateImage(); 
        final BufferedImage beforeImage = current.getDisplayImage(false);

        v = new ImageView(current);
        v.setZoomFactor(imageView.getZoomFactor());
        m_BeforeImage = beforeImage;

        current.setProcessedImage(processedCopy);
        current.setDisplayImage(dispCopy);
        m_AfterImage = ImageTools.createCopy(processedCopy);
        Graphics2D g2 = m_AfterImage.createGraphics();
        SDRenderingHints.setRenderingHints(g2);
              
        v.setScaledImage(ImageTools.createCopy(imageView.getScreenImage()));

        paintSmileDesign(g2, v, imageView, cropRect);
        
        g2.dispose();

        if (bExport) {
            m_ExportImage = ImageTools.createCopy(m_AfterImage);
            g2 = m_ExportImage.createGraphics();
            SDRenderingHints.setRenderingHints(g2);
            v.setZoomFactor(1.0);
            v.setIsPrinting(false);
            v.setShowAnnotationsMode(m_ImageFrame.isShowAnnotations());
            v.setShowMeasurementsMode(m_ImageFrame.isShowMesurements());
            v.paintAnnotations(g2, false);
            g2.dispose();
        }

        if (bAnnotations) {
            m_AnnotationsImage = ImageTools.createCopy(m_AfterImage);
            g2 = m_AnnotationsImage.createGraphics();
            SDRenderingHints.setRenderingHints(g2);
            v.setZoomFactor(1.0);
            v.setIsPrinting(false);
            v.setShowAnnotationsMode(true);
            v.setShowMeasurementsMode(true);
            v.paintAnnotations(g2, false);
            g2.dispose();
        }

        if (bSmileArea) {
            m_SmileAreaImage = ImageTools.createCopy(m_AfterImage);
            TeethHolder th = m_Project.getShell().getTeethHolder();
            if (th != null) {
                Rectangle r = th.getBoundBox();
                int gapX = (int) (r.getWidth() / 2);
                int gapY = (int) (r.getHeight() / 2);
                r.x -= gapX; r.y -= gapY; r.width += gapX * 2; r.height += gapY * 2;
                if (r.x < 1) r.x = 1;
                if (r.y < 1) r.y = 1;
                if (r.y + r.height > m_SmileAreaImage.getHeight()) {
                    r.height = m_SmileAreaImage.getHeight() - r.y - 1;
                }
                if (r.x + r.width > m_SmileAreaImage.getWidth()) {
                    r.width = m_SmileAreaImage.getWidth() - r.x - 1;
                }
                
                RxLogWriter.LOG.debug("getSmileImage: crop: pos:("+r.x+","+r.y+"), size:("+r.width+","+r.height+") ");
                m_SmileAreaImage = ImageTools.cropImage(m_SmileAreaImage, r.x, r.y, r.x + r.width, r.y + r.height, true);
            } else {
                SmileArea sa = m_Project.getShell().getSmileArea();
                if (sa != null) {
                    Rectangle2D r = sa.getBounds2D();
                    int gapX = (int) (r.getWidth() / 2);
                    int gapY = (int) (r.getHeight() / 2);
                    double x1 = r.getX() - gapX;
                    double y1 = r.getY() - gapY;
                    double w = r.getWidth() + gapX * 2;
                    double h = r.getHeight() + gapY * 2;

                    x1 = x1 < 1.0 ? 1.0 : x1;
                    y1 = y1 < 1.0 ? 1 : y1;
                    if (x1 + w > m_SmileAreaImage.getWidth()) {
                        w = m_SmileAreaImage.getWidth() - x1 - 1.0;
                    }
                    if (y1 + h > m_SmileAreaImage.getHeight()) {
                        h = m_SmileAreaImage.getHeight() - y1 - 1.0;
                    }
                    
                    RxLogWriter.LOG.debug("getSmileImage: crop: pos:("+x1+","+y1+"), size:("+w+","+h+") ");
                    m_SmileAreaImage = ImageTools.cropImage(m_SmileAreaImage, (int)x1, (int)y1, (int)x1+(int)w, (int) y1+(int)h, true);
                }
            }
        }

        if (isCropEnabled) {
            current.setImageCropEnabled(true);
            m_BeforeImage = current.getImageCroppedImage(m_BeforeImage, false);
            m_AfterImage = current.getImageCroppedImage(m_AfterImage, false);
            if (bExport) { m_ExportImage = current.getImageCroppedImage(m_ExportImage, false); }
            if (bAnnotations) { m_AnnotationsImage = current.getImageCroppedImage(m_AnnotationsImage, false); }
        }
    }

    private void paintSmileDesign(Graphics2D g2,
                                  ImageView v,
                                  ImageView imageView,
                                  final Rectangle cropRect)
    {
        SmileArea smilearea = m_Project.getShell().getSmileArea();
        if (smilearea != null && smilearea.isVisible()) {
            smilearea = smilearea.copy();
            smilearea.setImage(v);
            smilearea.clearCacheBufferes();
            smilearea.setVisible(true);
            smilearea.updatePoints();
            smilearea.draw(g2, null, imageView.getZoomFactor());
        }

        TeethHolder th = m_Project.getShell().getTeethHolder();
        if (th != null && th.isVisible()) {
            th = th.copy();
            th.updatePoints();
            th.calcBoxPoints();
            th.m_forcemac = false;
            th.clearCache();
            th.setSmileArea(smilearea);
            th.m_forcemac = false;
            th.setAnnotations(false);
            th.setModified();
            th.draw(g2, null, imageView.getImageScale());
        }
    }

    // ids of the smile design toolbar buttons
    static final int[] SMILEDESIGN_BUTTONS = new int[]
    {
        100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114,
            115, 116, 117, 118, 202
    };

    protected void disableSmileDesignButtons()
    {
    }

    protected void enableSmileDesignButtons()
    {
        for (int id: SMILEDESIGN_BUTTONS) {
            AbstractButton btn = m_ImageFrame.getSmileDesignButton(id);
            if (btn != null) {
                btn.setEnabled(true);
            }
        }
    }

    protected void setButtonState(int id, boolean state)
    {
        if (m_ImageFrame != null) {
            AbstractButton btn = m_ImageFrame.getSmileDesignButton(id);
            if (btn != null) {
                btn.setSelected(state);
            }
        }
    }

    protected boolean getButtonState(int id)
    {
        AbstractButton btn = m_ImageFrame.getSmileDesignButton(id);
        if (btn != null) {
            return btn.isSelected();
        }
        return false;
    }

    protected void onExportImage()
    {
        /* check for permission to export image */
        if (!m_PermissionService.authorizedForExport()) {
            return;
        }

        if (m_Project == null || (m_Project.getShell()) == null) {
            return;
        }

        if (!isImageOpen()) {
            return;
        }

        LinkedList<CDecodedImage> images = null;

        ImageControl ctrl = getImageControl();
        if (ctrl == null || ctrl.getImageView() == null || ctrl.getImageView().getViewImage() == null) {
            RxLogWriter.LOG.debug("no images loaded");
            return;
        }

        ImageView imageView = getImageControl().getImageView();
        if (imageView != null && imageView.getViewImage() != null) {

            CDecodedImage current = getImageControl().getImageView().getViewImage();
            boolean bCropEnabled = current.imageCropEnabled();

            createSmileImagesForExport();
            CDecodedImage temp = new CDecodedImage(current.getCImage());
            temp.setDisplayImage(m_ExportImage);
            temp.setProcessedImage(m_ExportImage);

            images = new LinkedList<CDecodedImage>();
            images.add(temp);

            ImgExporter.exportImages(
                m_ImageFrame.getMainPanel(),
                m_CUser,
                m_Patient,
                m_App,
                false,
                null,
                images,
                null,
                true, false, false);

            current.setImageCropEnabled(bCropEnabled);
        }
    }

    protected void onExportImageOld()
    {
        if (m_Project == null || (m_Project.getShell()) == null) {
            return;
        }

        if (!isImageOpen()) {
            return;
        }

        LinkedList<CDecodedImage> images = null;

        ImageControl ctrl = getImageControl();
        if (ctrl == null || ctrl.getImageView() == null || ctrl.getImageView().getViewImage() == null) {
            RxLogWriter.LOG.debug("no images loaded");
            return;
        }

        ImageView imageView = getImageControl().getImageView();
        if (imageView != null && imageView.getViewImage() != null) {
            boolean showAnnotations = m_ImageFrame.isShowAnnotations();
            boolean showMeasurements = m_ImageFrame.isShowMesurements();
            RxLogWriter.LOG.debug("onExportImage(): showAnnotations:" + showAnnotations + " showMeasurements:" +
                                  showMeasurements);

            CDecodedImage current = getImageControl().getImageView().getViewImage();
            boolean CROPPED = current.imageCropEnabled() && current.getImageCrop() != null;

            current.setImageCropEnabled(false);
            current.regenerateImage();
            CDecodedImage temp = new CDecodedImage(current.getCImage());

            BufferedImage disp = current.getDisplayImage(false);

            Rectangle bounds = new Rectangle(0, 0, disp.getWidth(), disp.getHeight());
            BufferedImage burned = new BufferedImage(disp.getWidth(), disp.getHeight(), BufferedImage.TYPE_INT_RGB);

            Graphics2D g2 = burned.createGraphics();

            g2.drawImage(disp, 0, 0, null);

            g2.setClip(0, 0, disp.getWidth(), disp.getHeight());

            IImageControlPaintListener.ImageControlPaintData paintData =
                new IImageControlPaintListener.ImageControlPaintData(g2, bounds, 1.0);
            m_ImageControlHandler.imageContolPaint(paintData);
            g2.dispose();

            current.setImageCropEnabled(CROPPED);
            temp.setImageCropEnabled(CROPPED);
            temp.setImageCrop(current.getImageCrop(), 0);
            temp.setImage(burned);
            temp.setDisplayImage(burned);
            temp.setProcessedImage(burned);

            images = new LinkedList<CDecodedImage>();
            images.add(temp);

            ImgExporter.exportImages(
                m_ImageFrame.getMainPanel(),
                m_CUser,
                m_Patient,
                m_App,
                false,
                null,
                images,
                null,
                true, showAnnotations, showMeasurements);

            CloneBrushListener.replayAnnotations(current);
        }
    }
 


    SilhuetteObjectBrowserGroup m_ObjectBrowserSilhuetteGroup;
    SmileAreaObjectBrowserGroup m_ObjectBrowserSmileGroup;
    

    
    /************************************************************************************
     * Deletes the active control and resets the smile design buttons.
     */
    protected void onDelete(final int state) 
    {
        RxLogWriter.LOG.debug("Delete active control");
        if (m_Project == null || m_Project.getShell() == null)
            return;

        if (m_Control == m_SmileAreaControl) 
        {
            deleteSmileArea();
            m_Control = null;
        }
        else if (m_Control == m_TeethControl) 
        {
            deleteTeeth();
            m_Control = null;
        }
        else if (m_Control == m_IntraControl) 
        {
            onShowIntraOral(0);
            m_Control = null;
        }
        
        if (m_Controller instanceof ControlWithPointsController)
        {
            deleteSmileArea();
            m_Controller = null;
        } else if (m_Controller instanceof TeethHolderController)
        {
            deleteTeeth();
            m_Controller = null;
        }

        ((Shell)m_Project.getShell()).setModified();
        setButtonState(108, false);
        resetSmileDesignButtonState();
        checkForMask(); 
        updateUI();      
    }

   
    
    
    /********************************************************************************
     * Smile design button state reset for all Smile design buttons.
     */    
    protected void resetSmileDesignButtonState()
    {
        m_ImageFrame.resetSmileDesignButtonState();
        onShowIntraOral(1);
        onShowHideTeeth(1);
        onSmileAreaLine(1);
    }
    
   
    
    /**********************************************************************************
     *  Removes the smile area, its controller and its paint listener.
     */
    public void deleteSmileArea()
    {
        if (m_Project == null || m_Project.getShell() == null)
            return;

        final Shell shell = (Shell)m_Project.getShell();        
        SmileArea sa = shell.getSmileArea();
        
        if (sa != null)
        {
            createUndoCommandDeleteSmileArea(sa);
        }
        
        shell.removeSmileArea();
        onDisableController(m_SmileAreaController, m_SmileAreaPaintListener);
        finishCurrentControl();
        if (m_SmileAreaPaintListener != null) 
        {
            m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
        }
        m_SmileAreaPaintListener = null;
        m_Control = null;
        m_SmileAreaControl = null;
        m_SmileAreaController = null;

        TeethHolder th = shell.getTeethHolder();
        if (th != null)
            th.setSmileArea(null);
        
        if (null != m_ObjectBrowserSmileGroup)
        {
            m_ObjectBrowserSmileGroup.deleteSmileArea();
        }

    }


    
    /**********************************************************************************
     * Removes the teeth holder, its controller and its paint listener.
     */
    public void deleteTeeth() 
    {
        if (m_Project == null || m_Project.getShell() == null)
            return;

        final Shell shell = (Shell)m_Project.getShell();
        TeethHolder th = shell.getTeethHolder();
        createUndoCommandDeleteTeeth(th);

        shell.removeTeethHolder();
        onDisableController(m_TeethHolderController, m_TeethContolPaintListener); 
        finishCurrentControl();
        if (m_TeethContolPaintListener != null) {
            m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
        }
        m_TeethContolPaintListener = null;
        m_Control = null;
        m_TeethControl = null;
        m_TeethHolderController = null;

        if (null != m_ObjectBrowserSilhuetteGroup)
        {
        }
    }

    
    /******************************************************************************
     * Registers the controller's mouse listeners and a paint listener drawing the controller.
     */
    protected IImageControlPaintListener onEnableController(final ImageControl imageControl, final IController controller, final int zorder)
    {
        m_ImageControlHandler.registerExternalMouseListener((MouseListener)controller);
        m_ImageControlHandler.registerExternalMouseListener((MouseMotionListener)controller);
        m_ImageControlHandler.setImageView(imageControl.getImageView());

        if (m_ControllerPaintListener != null)
        {
            m_ImageControlHandler.unregisterPaintListener(m_ControllerPaintListener);
            m_ControllerPaintListener = null;
        }
        m_ControllerPaintListener = null;

        
        m_ControllerPaintListener = new IImageControlPaintListener()
        {
            @Override
            public void imageContolPaint(ImageControlPaintData g)
            {
                if (controller == null)
                return;
                
                g.g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

                controller.draw(g.g, g.rect, g.scale);
            }
            
            
            @Override
            public void imageContolScale(double scale)
            {  
                if (controller == null)
                    return;                
                controller.setViewScale(scale);
            }


        };
        m_ImageControlHandler.registerPaintListener(m_ControllerPaintListener, zorder);
        return m_ControllerPaintListener;
    }

    
    protected void onDisableController(final IController controller, final IImageControlPaintListener paintListener)
    {
        if (m_ImageControlHandler != null)
        {
            if ( !((paintListener instanceof TeethHolder) || (paintListener == m_TeethContolPaintListener)))
            {
                m_ImageControlHandler.unregisterPaintListener(paintListener);
            }
            m_ImageControlHandler.unregisterExternalMouseListener((MouseListener)controller);
            m_ImageControlHandler.unregisterExternalMouseListener((MouseMotionListener)controller);
        }
    }

    
    /**************************************************************************************
     * Shows the teeth; with state 1 creates the teeth holder on a face image,
     * or updates the existing one.
     */
    protected void onTeethHolder(final int state, final int shapeType, final String uuid )
    {
        if (m_Project == null || m_Project.getShell() == null)
            return;

        if (!isImageOpen())
        {
            return;
        }

        final Shell shell = (Shell)m_Project.getShell(); 
        boolean bScale = false;
        getImageControl();
        LayerImage li = (LayerImage) shell.getSelectedImage();
        
        if (li == null)
        {
            return;
        }

        showTeeth(true);        
        getImageControl().repaint();

        if (state == 1)
        {
            if (shell.getTeethHolder() == null)   
            {
                m_TeethControl = null;
                m_TeethHolderController = null;
                if (li.getType() == 0)
                {
                    onTeethHolderCreate(shapeType, uuid, false);
                }            
            }
            else
            {
                onTeethHolderUpdate(shapeType, uuid);            
            }
        } 
        else
        {
            TeethHolder th = shell.getTeethHolder(); 
            if (th != null)
            {
                RxLogWriter.LOG.debug("TeethHolder edit done: m_TeethShapeID: " + m_TeethShapeID + "  shapeType: " + shapeType + " current th.uuid: " + th.getUUID() + " modified? : " + th.isModified());
            }
        }

        checkForMask();
        setButtonState(104, true);
        setButtonState(101, state == 1);
        shell.setModified();
        updateObjectBrowser();
        if(state == 1 && m_TeethHolderController != null)
            m_TeethHolderController.setToothEditModeOn();
        
    }

    
   
    /****************************************************************************
     * Prescales the teeth to the image calibration, or to the image width when
     * the image is not calibrated.
     */
    protected void prescaleTeeth(TeethHolder th)
    {
        RxLogWriter.LOG.debug("prescaleTeeth()<");
        final Shell shell = (Shell)m_Project.getShell(); 
        final ImageControl imageControl = getImageControl();
        LayerImage li = (LayerImage) shell.getSelectedImage();

        TeethHolderController controller = new TeethHolderController(imageControl, th);
        controller.setViewScale(imageControl.getZoomFactor());
        
        CImage cimage = li.getDecodedImage().getCImage();
        boolean imageCalibrated = false;
        double cimageCalib = cimage.getCalibScale();
        if (!cimage.isCalibrated())
        {
            cimageCalib = (float) li.getDecodedImage().getCImage().getDefaultPixelSize_mm();
            RxLogWriter.LOG.debug("image not calibrated, using default calibration: " + cimageCalib);
        }
        else
        {
            imageCalibrated = true;
            RxLogWriter.LOG.debug("got cimage calib: " + cimageCalib);
        }

        if (imageCalibrated)
        {
            RxLogWriter.LOG.debug("Prescale to calib:" + cimageCalib);
            controller.setCaliber(cimageCalib);
            controller.preScale();
        }
        else
        {
            double centerpart = imageControl.getImageView().getImageWidth() / 3;
            double imageScale = centerpart / (100 * 3);
            double calval = 1.0 / (10.0 * imageScale);
            
            RxLogWriter.LOG.debug("Prescale to imageScale:" + imageScale + " setCaliber: " + calval);
            controller.setCaliber(calval);
            controller.preScale();
        }
        
        th.setContoller(null); // remove controller; no longer needed
        
        RxLogWriter.LOG.debug("prescaleTeeth()>");
    }
    
    
    /*********************************************************************************
     * Tooth create, management, control, general creation.
     */
    protected void onTeethHolderCreate(int shapeType, String uuid, boolean bSetDefaultAngle)
    {
        if (m_Project == null || m_Project.getShell() == null)
            return;

        RxLogWriter.LOG.debug("\nonTeethCreate() >");
        final Shell shell = (Shell)m_Project.getShell(); 
        final ImageControl imageControl = getImageControl();
        LayerImage li = (LayerImage) shell.getSelectedImage();
        
        if (li == null)
            return;

        TeethHolder teethHolderBefore = null;

        if (m_TeethControl == null)
        {
            m_TeethControl = shell.getTeethHolder();
        }
        if (m_TeethControl != null)
        {
            teethHolderBefore = ((TeethHolder)m_TeethControl).copy();
        }

        LayerImage faceImage = (LayerImage)shell.getFaceImage();
        SmileDesignFacialAnalysisFeatureData featureData = faceImage.getSmileDesignFacialAnalysisFeatureData();
        TeethHolder th = shell.getTeethHolder();
        TeethHolderController thc = m_TeethHolderController;

        if (shell.getTeethHolder() == null)
        {   
            th = new TeethHolder(null);
            
            RxLogWriter.LOG.debug("Create new TeetHolder()" + ((li.getType() == 0) ? " face image ":"io-image") + " uuid: " + th.getUUID().toString());
            th.setType(0);
            th.setViewScale(imageControl.getZoomFactor());

            m_TeethShapeStyle = shapeType;
            switch (shapeType)
            {
            case 113:
                th.createDefaultList(0);
                break;
                
            case 114:
                th.createDefaultList(3);
                break;
                
            case 115:
                th.createDefaultList(2);
                break;
                
            case 116:
                th.createDefaultList(1);
                break;
                
            case 117:
                th.createDefaultList(4);
                break;
                
            case 118:
            {
                th.createDefaultList(0);
                prescaleTeeth(th);
        
                // fill the teeth        
                createTeethFromLibrary(th);
                
                TeethLibraryUI lib = TeethLibraryUI.getInstance();
                lib.setSelectedItem(th.getTeethUUID().toString());
                
            }
                break;
                
                
            default:
                th.createDefaultList();
                th.createDefaultList(0);
                
                TeethLibraryUI defaultLib = TeethLibraryUI.getInstance();
                defaultLib.setSelectedItem(th.getTeethUUID().toString());    
                break;
            }
            
            th.setTeethShapeStyle(m_TeethShapeStyle);
            if (shapeType != 118)
                th.setTeethShapeLibraryStyle(m_TeethShapeStyle);
            
            m_TeethShapeID = th.getTeethUUID().toString();
            thc = new TeethHolderController(imageControl, th);
            th.setContoller(thc);
            m_TeethHolderController = thc;
            m_TeethHolderController.setViewScale(imageControl.getZoomFactor());

            // initial position: facial analysis, smile area, intra image, else the center of the view
            if (isValidFacialAnalysisFeature(featureData))
            {
                th.setLocation(featureData.getTeethCenter());
            }
            else if (shell.getSmileArea() != null)
            {
                th.setLocation(shell.getSmileArea().getLocation());
            }
            else if (shell.getIntraImage() != null)
            {
                if (shell.getSelectedImage().getType() == 0)
                {
                    RxLogWriter.LOG.debug("Is a face image, using intra image location on face");
                    LayerImage intraImage = (LayerImage)shell.getIntraImage();
                    double scale2 = intraImage.getIntraImageScale();
                    double dx = intraImage.getIntraImageOffsetX();
                    double dy = intraImage.getIntraImageOffsetY();
                    double dx4 = dx;
                    double dy4 = dy + scale2 * intraImage.getHeight() / 4.0;
                    th.setLocation(new Point2D.Double(dx4, dy4));
                }
                else if (shell.getSelectedImage().getType() == 1)
                {
                    RxLogWriter.LOG.debug("Is IO image, using the center of intra image ");
                    LayerImage intraImage = (LayerImage)shell.getIntraImage();
                    double dx4 = intraImage.getWidth() / 2;
                    double dy4 = intraImage.getHeight() / 2;
                    th.setLocation(new Point2D.Double(dx4, dy4));
                    th.setType(1);
                }
            }
            else
            {
                RxLogWriter.LOG.debug("Using center of the view");
                int aw2 = imageControl.getImageView().getImageWidth();
                int ah2 = imageControl.getImageView().getImageHeight();
                RxLogWriter.LOG.debug("aw2 :" + aw2 + "," + ah2);
                Rectangle controlBounds = imageControl.getBounds();
                imageControl.getImageView().getScreenImageSize();
                Point offset = imageControl.getImageView().getOffset();
                double scale = imageControl.getZoomFactor();
                int x2 = (int) ((controlBounds.getWidth() / 2.0 + -offset.x) / scale + 0.5);
                int y2 = (int) ((controlBounds.getHeight() / 2.0 + -offset.y) / scale + 0.5);
                RxLogWriter.LOG.debug(" setLocation: " + x2 + "," + y2);
                th.setLocation(new Point2D.Double(x2, y2));
            }
            
            shell.addControls(th);
            m_Control = th;
            setDefaultSliderValuesTeethHolder();
            setSliderValuesToTeethHolder(th);
            setSliderValuesToObjectBrowser();

            th.setImageSize(faceImage.getWidth(), faceImage.getHeight());

            m_Controller = thc;
            if (m_TeethContolPaintListener != null)
            {
                m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
            }
            m_TeethContolPaintListener = null;
            m_TeethContolPaintListener = new ImagePaint(shell, imageControl, th);
            m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener, 40); 
            m_TeethContolPaintListener.zorder = 40;

            thc.calcRotatePoint();
            m_TeethContollerPaintListener = onEnableController(imageControl, m_Controller, 100);
            imageControl.repaint();
            thc.enableUndoManager();
        }
        
        if (m_TeethHolderController == null)
        {
            thc = new TeethHolderController(imageControl, th);
            m_TeethHolderController = thc;
            m_TeethHolderController.setViewScale(imageControl.getZoomFactor());
            th.setContoller(thc);
        }
        
        if (thc == null)
        {
            thc = m_TeethHolderController;
        }
        th.setSelected(true);
        th.setVisible(true);

        // Calibration: prefer the facial analysis features, then the image calibration,
        // else scale from the image width.
        
        CImage cimage = li.getDecodedImage().getCImage();
        
        boolean imageCalibrated = false;
        double cimageCalib = cimage.getCalibScale();
        
        if (!cimage.isCalibrated())
        {
            cimageCalib = (float) li.getDecodedImage().getCImage().getDefaultPixelSize_mm();
            RxLogWriter.LOG.debug("image not calibrated, using default calibration: " + cimageCalib);
            
        }
        else
        {
            imageCalibrated = true;
            RxLogWriter.LOG.debug("got cimage calib: " + cimageCalib);
        }
       
        
        if (isValidFacialAnalysisFeature(featureData))
        {
            RxLogWriter.LOG.debug("Using m_FacialAnalysisFeature");
            double eyewidth, eyeScale, toothScale, oldLength, tw;
        
            eyewidth = featureData.getEyeWidth(); 
            oldLength = th.LeftPoint.distance(th.RightPoint);
            eyeScale = eyewidth * 0.5 / oldLength;
        
            tw = th.getTooth(6).getToothWidth();
            toothScale = featureData.getToothWidth() / tw;

            RxLogWriter.LOG.debug("EyeWidth: " + eyewidth + " oldTHLength: " + oldLength + " thc_scale: " + 
                    eyeScale + " thc_scale2: " + toothScale + " th.getTooth(6).Width: " + tw + 
                    " feat.ToothWidth: " + featureData.getToothWidth());
        
            th.preScaleToScale(toothScale);
            thc.calcRotatePoint();
        
        
            //--------------- teeth rotation:
        
            featureData.getTeethCenter();
            Point2D thl = featureData.getTeethHolderPosition();
            Point2D mpl = featureData.getEyeMiddlePointPosition(); // eye middle on the image
            double angle = featureData.getVerticalAngle();
        
            if (DEBUG)
            RxLogWriter.LOG.debug("\n DEG:  teethHolder.angleTotal :" + Math.toDegrees(th.getAngleTotal()) +
                                                            " image.m_RotationAngle: " + Math.toDegrees(((LayerImage)m_Project.getSelectedImage()).getRotationAngle()));

            thl.distance(mpl);

            double s = Math.sin(angle);
            double c = Math.cos(angle);
            
            // calculate the rotation:

            thl.setLocation( (thl.getX() - mpl.getX()), (thl.getY() - mpl.getY()));
            
            // rotate point
            double xnew = thl.getX() * c - thl.getY() * s;
            double ynew = thl.getX() * s + thl.getY() * c;

            // translate point back:
            double x2 = xnew + mpl.getX(); 
            double y2 = ynew + mpl.getY(); 
            
            // Set point to teeth:
            Point2D newpos = new Point2D.Double(x2, y2);
            th.setLocation(newpos);
            th.setAnnotations(false);
            thc.clearModified();
            
        } else if ( imageCalibrated )
        {
            RxLogWriter.LOG.debug("Prescale to calib:" + cimageCalib);
            th.setCaliber(cimageCalib);
            th.preScale();
        }
        else
        {
            double centerpart = imageControl.getImageView().getImageWidth() / 3;
            double imageScale = centerpart / (100 * 3);
            double calval = 1.0 / (10.0 * imageScale);
            
            RxLogWriter.LOG.debug("Prescale to imageScale:" + imageScale + " setCaliber: " + calval);
            thc.setCaliber(calval);
            thc.preScale();
            
        }
            
        thc.updateScale();
        
        if (bSetDefaultAngle)
        {
            thc.setDefaultAngle();            
        }
        
        th.clearModified();
        th.setUserModified(false);
        th.clearModified();

        RxLogWriter.LOG.debug("THC created with scale: "+ th.getScale());
        RxLogWriter.LOG.debug("THC after teeth create: thc.getScale(): " + thc.getScale() + "  th.getInitScale(): " + th.getInitScale() + " th.getScale: " + th.getScale() + "\n + " );
        
        String uuid1 = th.getUUID().toString();
        String uuid2 = "";
        
        if (shell.getTeethHolder() != null)
        {
            uuid2 = shell.getTeethHolder().getUUID().toString();
        }
        RxLogWriter.LOG.debug("uuid1: " + uuid1 + ", shell uuid2: " + uuid2 + ", m_TeethControl: " + ((m_TeethControl != null)?((TeethHolder)m_TeethControl).getUUID().toString():"null"));

        
        m_TeethControl = th;
        
        shell.replaceTeethHolder(th);
        createUndoCommandCreateTeeth((TeethHolder)m_TeethControl, teethHolderBefore);
        RxLogWriter.LOG.debug("onTeethCreate() <\n");
        
        showTeeth(true);        
        getImageControl().repaint();
        
        updateObjectBrowser();
    }

	
	private boolean isValidFacialAnalysisFeature(SmileDesignFacialAnalysisFeatureData feat) {
		if (null == feat) 		
			return false;
		return true;
	}

	
	
	protected void onTeethHolderUpdate(int shapeType, String uuid) {
		
		Shell shell = (Shell)m_Project.getShell();
				
		boolean bScale = false;		
		ImageControl imageControl = getImageControl();
		double imageScale = imageControl.getImageView().getImageWidth() / 900.0;
		
		LayerImage li = (LayerImage)shell.getSelectedImage();
		if( li == null )
			return;
		
		if (li.getType() == 1) {
			showTeeth(true);
			RxLogWriter.LOG.debug("Not supported for intra image");
			return;
		}
			
		boolean imageCalibrated = false;
		double cimageCalib;
		CImage cimage = li.getDecodedImage().getCImage();
		cimageCalib = cimage.getCalibScale();
		if (!cimage.isCalibrated()) {
			cimageCalib = (float) li.getDecodedImage().getCImage().getDefaultPixelSize_mm();
			RxLogWriter.LOG.debug("image not calibrated, using default calibration: " + cimageCalib);
		}
		else {
			imageCalibrated = true;
			RxLogWriter.LOG.debug("got cimage calib: " + cimageCalib);
		}
		
		TeethHolder th = shell.getTeethHolder();
		if (th == null)
			return;
					
		TeethHolder thOriginal = th.copy();
		
		
		String thTeethUUID = th.getTeethUUID().toString();
		boolean bNewUUID = (!thTeethUUID.equals(uuid)) && (!uuid.isEmpty()) ? true : false;		
		boolean bNewShapeId = !m_TeethShapeID.equals(thTeethUUID) ? true : false;		
		boolean bNewTeethShape = m_TeethShapeStyle 	!= shapeType ||	bNewUUID || bNewShapeId;
		

		
		RxLogWriter.LOG.debug("OnTeethHolderUpdate: m_TeethShapeID: " + m_TeethShapeID +   "  shapeType: " + shapeType + " m_TeethShapeStyle: " + m_TeethShapeStyle				  
				  			 + "\n current th.uuid: " + th.getUUID() + " current th.teethUuid: " + th.getTeethUUID() + " modified? : " + th.isModified() + " bNewTeethShape?:" + bNewTeethShape);			
		

		// test for existing set
		if (shapeType != 112 && true == bNewTeethShape && th.isModified()) {
			RxLogWriter.LOG.debug(" TeethHolder teeth replace old: " + m_TeethShapeStyle + " new : " + shapeType);
			
			int ret = JOptionPane.showConfirmDialog(getDialogParent(), ResImg.L_SMILEDESIGN_REPLACE_EXISTING_SILHOUETTE, ResImg.L_REPLACE + "?", JOptionPane.YES_NO_OPTION);
				
			if (ret != JOptionPane.YES_OPTION){				
								
				m_ImageFrame.setSmileDesignTeethShape(m_TeethShapeStyle);
				
				setButtonState(104, true);
				setButtonState(101, false); 		

				checkForMask();
				return;
			}
			else
			{
				RxLogWriter.LOG.debug(" TeethHolder REPLACE teeth replace old: " + m_TeethShapeStyle + " new : " + shapeType);
			}
		}
			
		onDisableController(m_TeethHolderController, m_TeethContolPaintListener);
		finishCurrentControl();

		
		if (m_TeethContolPaintListener != null)
			m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);

		
		m_TeethHolderController = null; 
		
		if (imageCalibrated) {
				th.setCaliber(cimageCalib);
		}


		// get from image
		RxLogWriter.LOG.debug("Use existing  TeetHolder()"  + (li.getType() == 0 ? " face image " : "io-image"));
		
		if( bNewTeethShape) {
			
			TeethLibraryUI.getInstance();
			
			bScale = true;
			m_TeethShapeStyle = shapeType;

			m_ImageFrame.setSmileDesignTeethShape(m_TeethShapeStyle);

			if (shapeType != 112) {	
				
				// create default style from selection - independent of library
				switch (shapeType) {

				case 113:
					
					th.createDefaultList(0);
					RxLogWriter.LOG.debug("TH replace with TEETH_SHAPE_STANDARD");
					break;

				case 116:

					th.createDefaultList(1);
					RxLogWriter.LOG.debug("TH replace with TEETH_SHAPE_TRIANGULAR");					
					break;
					
				case 115:

					th.createDefaultList(2);
					RxLogWriter.LOG.debug("TH replace with TEETH_SHAPE_OVAL");					
					break;

				case 114:

					th.createDefaultList(3);
					RxLogWriter.LOG.debug("TH replace with TEETH_SHAPE_RECTANGULAR");
					break;
					
				case 117:

					th.createDefaultList(4);
					RxLogWriter.LOG.debug("TH replace with TEETH_SHAPE_SQUARE");
					break;
					
				case 118:
										
					th.createDefaultList(0);
					
					createTeethFromLibrary(th);
					
					break;					
					
				default:
					break;
				}
				m_TeethShapeID = th.getTeethUUID().toString();
				RxLogWriter.LOG.debug("new teeth shape, clear modified. set m_TeethShapeID to " + m_TeethShapeID);
				
				th.clearModified();
				
			}
			else
			// set clear teeth area
			{
				bNewTeethShape = false;												
			}			
		}
		else {			
			RxLogWriter.LOG.debug(	"teeth shape already active, no change");					
		}
				
	
		th.setTeethShapeStyle(m_TeethShapeStyle);		
		if (shapeType != 118)
			th.setTeethShapeLibraryStyle(m_TeethShapeStyle);
				
		TeethHolderController controller = new TeethHolderController(imageControl, th);		
		th.setContoller(controller);

		m_Control = th;
		m_Controller = controller;
		
		m_TeethHolderController = controller;
		th.setImageSize(li.getWidth(), li.getHeight());
		m_Controller.setViewScale(imageControl.getZoomFactor());

		if (m_TeethContolPaintListener != null)
			m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);

			
		m_TeethContolPaintListener = new ImagePaint(shell, imageControl, th);
		m_TeethContolPaintListener.zorder = 40;
		m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener, 40);	
	
		m_TeethContollerPaintListener = onEnableController(imageControl, m_Controller, 100);
		
		if(bNewTeethShape) {
			if (m_TeethControl != null) {
				createUndoCommandCreateTeeth((TeethHolder) m_TeethControl, thOriginal);
			}			
		}
	}

	
	
	private void createTeethFromLibrary(TeethHolder th) {
		
		RxLogWriter.LOG.debug("createTeethFromLibrary() for th: " + th.getUUID() + " teethUUID: " + th.getTeethUUID());
		
		TeethLibraryUI lib =  TeethLibraryUI.getInstance();		
		
		int selType = lib.getSelectedTeethType();
		
		if(selType != -1) {
			RxLogWriter.LOG.debug("createTeethFromLibrary() - creating defaultset type: " + selType);					
			th.createDefaultList(selType);
			th.setTeethShapeLibraryStyle(th.teethShapeIdFromLibrary(selType));
		}
		else {
			RxLogWriter.LOG.debug("createTeethFromLibrary() - setting teethPoints");					
			TeethHolder sel = lib.getSelectedItem();
			if(sel == null || sel.getTeeth().isEmpty()) {					
				RxLogWriter.LOG.debug("createTeethFromLibrary() - no teeth found in library");										
			}								
			th.setTeethPoints(sel);
			th.setTeethShapeLibraryStyle(selType + 1000);
		}
		RxLogWriter.LOG.debug("createTeethFromLibrary() done: " + th.getUUID());					
	}
	


	
	
	private void adjustTeethHolderToIntraImage(TeethHolder th, TeethHolderController controller){
		
		if(m_Project == null || m_Project.getShell() == null)
			return;
		
		Shell shell = (Shell)m_Project.getShell();

		RxLogWriter.LOG.debug("adjustTeethHolderToIntraImage()");
		
		boolean modified = th.isModified();

		LayerImage faceImage = (LayerImage)shell.getFaceImage();
		LayerImage intraImage = (LayerImage)shell.getIntraImage();

		if(faceImage == null || intraImage == null)
			return;
		
		BufferedImage m_Image = intraImage.getOriginalImage();
		double m_OffsetX = intraImage.getIntraImageOffsetX();
		double m_OffsetY = intraImage.getIntraImageOffsetY();
		double m_Scale = intraImage.getIntraImageScale(); 
		double m_Angle = intraImage.getIntraImageAngle(); 
		
		
		Point2D loc1 = th.getLocation();
	
		double cosa = Math.cos(m_Angle);
		double sina = Math.sin(m_Angle);			
		
		
		double ox = (loc1.getX() - m_OffsetX) / m_Scale;
		double oy = (loc1.getY() - m_OffsetY) / m_Scale;
		double x = (ox * cosa - oy * sina) + (m_Image.getWidth() / 2);
		double y = (ox * sina + oy * cosa) + (m_Image.getHeight() / 2);
		
		Point2D loc3 = new Point2D.Double(x,y);

		
		// move to intra coordinates
		controller.scale(1 / m_Scale);
		th.rotate(m_Angle);		
		th.setLocation(loc3);
		controller.calcRotatePoint();	
		
		int faceWidth = faceImage.getWidth();
		int faceHeight = faceImage.getHeight();
		int intraWidth = intraImage.getWidth();
		int intraHeight = intraImage.getHeight();
		double scale1 = faceImage.getScale();
		double scale2 =  intraImage.getIntraImageScale(); 
		
		String strDump = String.format("faceWidth: %d, faceHeight: %d, faceScale: %f,  intraWidth: %d, intraHeight: %d, intraScale: %f, intraRotationPoint(%.3f,%.3f)",
				faceWidth, faceHeight, scale1,
				intraWidth, intraHeight, scale2,
				intraImage.getRotationPointX(), intraImage.getRotationPointY()
				);

		RxLogWriter.LOG.debug(strDump);
		
		intraImage.debugIntraDumpInfo();
		
		double angle = -intraImage.getIntraImageAngle();

		RxLogWriter.LOG.debug("before adjustment: ");
		th.dumpControlPoints2();
		RxLogWriter.LOG.debug("unrotating to angle: " + Math.toDegrees(angle) + " rad: " + angle);
		

		th.setCaliber(th.getCaliber() * scale2);
		
		th.clearCache();
		th.setType(1);
		th.setSmileArea(null);
		
		th.dumpControlPoints2();

		
		if (modified)
			th.setModified();
		else
			th.clearModified();
		
	}
	
	
	private void adjustTeethHolderToFaceImage(TeethHolder th, TeethHolderController controller){
		
		if(m_Project == null || m_Project.getShell() == null)
			return;
		
		Shell shell = (Shell)m_Project.getShell();

		RxLogWriter.LOG.debug("adjustTeethHolderToFaceImage()");
		
		boolean modified = th.isModified();
		
		LayerImage faceImage = (LayerImage)shell.getFaceImage();
		LayerImage intraImage = (LayerImage)shell.getIntraImage();

		if(faceImage == null || intraImage == null)
			return;
		
		double m_OffsetX = intraImage.getIntraImageOffsetX();
		double m_OffsetY = intraImage.getIntraImageOffsetY();
		int faceWidth = faceImage.getWidth();
		int faceHeight = faceImage.getHeight();
		int intraWidth = intraImage.getWidth();
		int intraHeight = intraImage.getHeight();
		double scale1 = faceImage.getScale();
		double scale2 =  intraImage.getIntraImageScale(); 
		
		BufferedImage m_Image = intraImage.getOriginalImage();
		m_OffsetX = intraImage.getIntraImageOffsetX();
		m_OffsetY = intraImage.getIntraImageOffsetY();
		double m_Scale = intraImage.getIntraImageScale(); 
		double m_Angle = intraImage.getIntraImageAngle(); 
	
		Point2D loc1 = th.getLocation();
	
		double cosa = Math.cos(-m_Angle);
		double sina = Math.sin(-m_Angle);			
		
		
		double ox = (loc1.getX() - (m_Image.getWidth() / 2)) * m_Scale;
		double oy = (loc1.getY() - (m_Image.getHeight() / 2)) * m_Scale;
		double x = (ox * cosa - oy * sina) +  m_OffsetX;
		double y = (ox * sina + oy * cosa) + m_OffsetY;
		
		Point2D loc3 = new Point2D.Double(x,y);
		
		// move to global face coordinates
		
		controller.scale(m_Scale);
		th.rotate(-m_Angle);		
		th.setLocation(loc3);
		controller.calcRotatePoint();		
		
		
		String strDump = String.format("faceWidth: %d, faceHeight: %d, faceScale: %f,  intraWidth: %d, intraHeight: %d, intraScale: %f, intraRotationPoint(%.3f,%.3f)",
				faceWidth, faceHeight, scale1,
				intraWidth, intraHeight, scale2,
				intraImage.getRotationPointX(), intraImage.getRotationPointY()
				);

		RxLogWriter.LOG.debug(strDump);
		
		intraImage.debugIntraDumpInfo();
		
		th.clearCache();
		
		// adjust size - conversion to face image scale 
		th.setCaliber(th.getCaliber()/scale2);		
				
		th.setType(0);		
		th.setSmileArea(shell.getSmileArea());
		
		if (modified)
			th.setModified();
		else
			th.clearModified();
	}
	

	
	private void adjustTeethHolderImageMode() { 
		
		if(m_Project == null || m_Project.getShell() == null)
			return;
		
		Shell shell = (Shell)m_Project.getShell();
		
		if(null==shell) return;
		
		TeethHolder th = shell.getTeethHolder();
		LayerImage li = (LayerImage)shell.getSelectedImage();
		TeethHolderController controller = m_TeethHolderController;
		
		adjustTeethHolderImageMode(li, controller, th);
		
		if (!getButtonState(101)){			// disable unused controller - switch off from this layer
			onDisableController(controller, m_TeethContollerPaintListener);
			if(controller != null) {
				// unregister listener
				controller.unregister();
			}
		}
	}
		

	private void adjustTeethHolderImageMode(LayerImage li, TeethHolderController controller, TeethHolder th){ 
		
		ImageControl imageControl = getImageControl();
		
		if (th == null) 
			return;		

		boolean createTeethController = (controller == null) ? true : false;
		
		if (createTeethController) {
			controller = new TeethHolderController(imageControl, th);
			controller.setViewScale(imageControl.getZoomFactor());
			th.setContoller(controller);	
		}
		
		if(null == li || null == controller){			
			return;			
		}
		
		if (li.getType() == 1) {			
			if (th.getType() == 0) {
				adjustTeethHolderToIntraImage(th, controller);
			}
		} else {
			if (th.getType() == 1) {
				adjustTeethHolderToFaceImage(th, controller);
			}
		}

		// disable unused controller
		if (createTeethController) {
			// unregister listener
			controller.unregister();
			th.setSelected(false);
			th.setContoller(null);
			controller = null;
		}		
	}
			
	
	
	private void adjustTeethHolderImageModeToFaceImage() { 
		
		if(m_Project == null || m_Project.getShell() == null)
			return;
		
		ImageControl imageControl = getImageControl();
		
		Shell shell = (Shell)m_Project.getShell();
		
		TeethHolder th = shell.getTeethHolder();

		TeethHolderController controller = m_TeethHolderController;

		if (th == null || imageControl == null || imageControl.getImageView() == null) 
			return;		
		
		boolean modified = th.isModified();
		
		// disable unused controller
		boolean createTeethController = false;
		
		if (controller == null) {
			controller = new TeethHolderController(imageControl, th);
			controller.setViewScale(imageControl.getZoomFactor());
			th.setContoller(controller);	
			createTeethController = true;			
		}
		
		LayerImage li = (LayerImage)shell.getFaceImage();
		
		if(null == li || null == controller) {			
			return;			
		}
		
		if (li.getType() == 1) {			
			if (th.getType() == 0) {
				adjustTeethHolderToIntraImage(th, controller);
			}
		} else {
			if (th.getType() == 1) {
				adjustTeethHolderToFaceImage(th, controller);
			}
		}
		
		if (modified)
			th.setModified();
		else
			th.clearModified();							

		// disable unused controller
		if (createTeethController) {
			// unregister listener
			controller.unregister();
			th.setSelected(false);
			th.setContoller(null);
			controller = null;
		}			
		
		getImageControl().repaint();		
	}
			
	
	
	private void checkForMask() { 
		
		if(m_Project == null || m_Project.getShell() == null)
			return;
		
		Shell shell = (Shell)m_Project.getShell();
	
		SmileArea smile = shell.getSmileArea();

		TeethHolder th = shell.getTeethHolder();
				
		if(null != th){			
			th.setSmileArea(smile);	
		}
		
			
		
		showTeeth(true);
		
		setButtonState(107, (smile != null) ? true : false);
		setButtonState(104, (th  != null) ? true : false);				
	}
	

	
	public void showTeeth(boolean on) {
		
		if(m_Project == null || m_Project.getShell() == null)
			return;
		
		if (m_TeethHolderController != null) {
			// reset edit mode
			m_TeethHolderController.setToothEditModeOff();
		}

		Shell shell = (Shell)m_Project.getShell();
		
		TeethHolder th = shell.getTeethHolder();
		
		if(on) {
			if (m_TeethContolPaintListener != null) {
				m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
				m_TeethContolPaintListener = null;
			}
			
			if(th != null) {
				th.clearCache();
				m_TeethContolPaintListener = new ImagePaint(shell, getImageControl(), th);
				m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener, 40);
				
				th.setShowOutlines(false);
				th.setOutlineStyle(1);
			}
		}
		else {
			if (m_TeethHolderController != null) {
				// reset edit mode
				m_TeethHolderController.setToothEditModeOff();
			}

			
			if (m_TeethContolPaintListener != null) {
				m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
				m_TeethContolPaintListener = null;
			}
			if (m_TeethContollerPaintListener != null) {				
				m_ImageControlHandler.unregisterPaintListener(m_TeethContollerPaintListener);
				m_TeethContollerPaintListener = null;
			}
		}
		
		setButtonState(105, on);
		if (on == false) {
			setButtonState(101, false);
		}
		
		if (on)
			setButtonState(102, false);
		
		if(m_ObjectBrowserSilhuetteGroup != null) {
			m_ObjectBrowserSilhuetteGroup.setEyeButtonSelected(on);
		}
		getImageControl().repaint();
	}
	
	public void showSmile(boolean on) {
		
		if(m_Project == null || m_Project.getShell() == null)
			return;				
	
		if (on) {			
				
			if (m_SmileAreaPaintListener != null) {
				m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
				m_SmileAreaPaintListener = null;
			}
			
			Shell shell = (Shell)m_Project.getShell();
			LayerImage li = (LayerImage)shell.getSelectedImage();
			// display only if face image is selected
			if ((li != null) && (li.getType() == 0)) {

				SmileArea sa = shell.getSmileArea();

				if (sa != null) {
					sa.clearCacheBufferes();
					sa.setVisible(true);
					m_SmileAreaPaintListener = new ImagePaint(shell, getImageControl(), sa);
					m_ImageControlHandler.registerPaintListener(m_SmileAreaPaintListener, 30);
				}
			}
		}
		else {				
				
			if (m_SmileAreaPaintListener != null) {
				m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);					
				m_SmileAreaPaintListener = null;
			}
		}		
		
	
		if(on) {
			setButtonState(101, false);		
		}
		setButtonState(107, on);
		getImageControl().repaint();
		
		if(null != m_ObjectBrowserSmileGroup) {
			m_ObjectBrowserSmileGroup.setEyeButtonSelected(on);
		}		
		
	}

	IntraObjectBrowserGroup m_ObjectBrowserIOGroup;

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
		TeethHolder th = shell.getTeethHolder();
		LayerImage li = (LayerImage)shell.getSelectedImage();
		SmileArea smile = shell.getSmileArea();
		boolean bScale = false;
		boolean bCreatedNew = false;

		if ( li == null ) {
			return;
		}
		
		//if source image is calibrated, get estimated calibrated size in mm 
		boolean imageCalibrated = false;
		CImage cimage = li.getDecodedImage().getCImage();
		double cimageCalib = cimage.getCalibScale();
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
					int centerx = (int)((controlBounds.getWidth()/2.0 + (- offset.x))/scale + 0.5 );
					int centery = (int)((controlBounds.getHeight()/2.0 + (- offset.y))/scale + 0.5 );
					RxLogWriter.LOG.debug( " setLocation to center of image: "+centerx+","+centery);
					newSmile.setLocation( new Point2D.Double(centerx,centery ) );
					bScale = true;
					bPosFound = true;
				}
				m_Project.getShell().addControls(newSmile);
				smile = newSmile;
				
				setDefaultSliderValuesSmileArea();
				setSliderValuesToSmileArea( smile );
			}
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
		m_SmileAreaControl = m_Control;
		updateObjectBrowser();
	
	}
	
	public void onSmileAreaLine(int state){
		if ( m_Project == null || m_Project.getShell() == null ) {
			return;
		}
		ImageControl imageControl = getImageControl();

		Shell shell = (Shell)m_Project.getShell();
		if ( state == 1 ) {
			RxLogWriter.LOG.debug( "onSmileAreaLine on" );
			SmileArea smile = shell.getSmileArea();
			if ( smile != null ) {
				smile.setVisible(true);
			}
			TeethHolder th = shell.getTeethHolder();
			if ( th != null ) {
				th.setSmileArea(smile);
			}
		} else {
			RxLogWriter.LOG.debug( "onSmileAreaLine off" );
			SmileArea smile = shell.getSmileArea();
			if ( smile != null ) {
				smile.setVisible(false);
			}
			TeethHolder th = shell.getTeethHolder();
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
				m_IntraControl = new IntraImageOverlay( imageControl, li.getOriginalImage() );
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
		  
		  JPanel[] input_panels = new JPanel[task_titles.length];
		  PseudoButtonPanel[] input_pbps = new PseudoButtonPanel[task_titles.length];
		  int c = 0;
		  for ( JPanel pan : input_panels ) {
		  	input_pbps[c] = new PseudoButtonPanel(null, c, action, task_icons[c], task_titles[c], task_hints[c]);
		  	c++;
		  }

		  if ( input_pbps != null && input_pbps.length > 0 ) {
			  Dimension dim = input_pbps[0].getMinimumSize();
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
					pp.getContents().remove(pp.m_WidthPaddingStrut); 
				}
			  }
			  for (PseudoButtonPanel pbp : input_pbps ) {
				  panel.add(pbp);
			  }
		  }
		  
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
		UITools.setSystemLookAndFeel();
		RxFileFilter filter = new RxFileFilter(); 
		filter.addExtension("jpg"); 
		filter.addExtension("jpeg"); 
		filter.addExtension("tif"); 
		filter.addExtension("tiff"); 
		filter.addExtension("png"); 
		filter.addExtension("bmp"); 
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
			return selectedFiles[0].getAbsolutePath();
		}
		
		return null;
	
	}
	
	public String selectExportFile( String currentDir ) {

		UITools.setSystemLookAndFeel();
		String folder = "";
		Preferences prefs = Preferences.userRoot().node(getClass().getName());
		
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
		
		prefs.put("Romexis.SmileDesign.LastUsedFolder", folder);
		
		return folder;
		
	}

	public void onImportButton() {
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
		saveProjectToDatabase();
		File importzip = new File( filename );
		RxLogWriter.LOG.debug("SmileDesign::onImportCasefile - waiting for images");
	    CloudPackageInputHandler cloudInputHandler = new CloudPackageInputHandler( getDialogParent(), m_App, m_App.getResourceProxy(), m_App.getImagingProxy(), null);
	    CCloudCase cCase = null;
	    try {
	        m_ImageFrame.getMainPanel().setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
	        cCase = cloudInputHandler.importCloudCaseZip( importzip, m_Patient, true );
	    } catch( Exception ex ) {
	    	RxLogWriter.LOG.catching( ex );
	    	return;
	    } finally {
	        m_ImageFrame.getMainPanel().setCursor( Cursor.getDefaultCursor() );
	    }
		
	}

	private void onImportFacePhoto(String fname)
	{
		BufferedImage img = null;
		if (fname != null && new File(fname).exists())
			try
			{
				m_ImageFrame.getMainPanel().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				final long startTime = System.currentTimeMillis();
				String ext="";
				int i = fname.lastIndexOf('.');
				if (i >=0)
					ext = fname.substring(i+1);
				img = IpFile.readAsBufferedImage(fname,ext);
				if(img!=null)
					LOG.debug(" READING IMAGE ("+img.getWidth()+","+img.getHeight()+")");

				final long estimatedTime = System.currentTimeMillis() - startTime;
				System.out.format("image loaded in %ds\n",(int)(estimatedTime/1000.));
				img = ImageTools.createCopy(img);
				m_ImageFrame.getMainPanel().setCursor(Cursor.getDefaultCursor());
			} 
			catch (Exception e)
			{
				m_ImageFrame.getMainPanel().setCursor(Cursor.getDefaultCursor());
			}
		if(img != null)
		{
			Shell shell = null;
			if(m_Project==null)
			{
				m_Project = new Project(this);
				m_ProjectImageBrowser.setProject(m_Project);
			}
			LayerImage li = new LayerImage(img);
			li.setType(0);
			li.updateDisplayImage();
			LOG.debug("created layerimage: "+li.getId());
			
			
			CDecodedImage cdImage = li.getDecodedImage();
			CImage cimg= cdImage.getCImage();

			// Convert image and save to DB
			cimg.setSmileDesignSmilePhotoImage();
			CImage saved = m_DB.saveImage(cimg);
			
			MultiImageFrame.updateThumbnail(cdImage,this.m_ImagingProxy,m_Panel);
			if(saved!=null)
			{
				LOG.debug("onImportFacePhoto - createShell");

				shell = (Shell)m_Project.createShell();
				shell.addImage(li,true);
				
				LOG.debug("onImportFacePhoto - new shell id: "+shell.getId());
				
				m_Project.setShell(shell);
				update2DModule(cdImage);
				sortAllByDateDesc();
				
				updateImageBrowserUI();
				shell.setModified();
			}
			else
			{
				LOG.debug("onImportFacePhoto - image save to DB failed");

			}

			ImageControl ctrl = getImageControl();
			onSelectImage(shell);
			ctrl.zoomToFit();
		}
	}

	/** update 2D Module if present with newly created image
	 */
	private void update2DModule(CDecodedImage cdImage)
	{
		XRayModule m_XRayModule = (XRayModule)m_App.getServiceProvider(IImagingServices.class);
		if(m_XRayModule!=null)
		{
			m_XRayModule.addImage(cdImage);
		}
	}
	
	private class SimulationSettings
	{
		public int transparency;
		public int[] teethcolors;
		public int simtransparency;
		public int simtemperature;
		public int intratransparency;
		public int whitening;
		public int highlights;
		public int brightness;
		
		@Override
		public String toString()
		{
			String str = String.format("th-transp:%d, io-transp:%d, sim-transp:%d, sim-temp:%d",
					transparency, intratransparency, simtransparency, simtemperature);
			return str;
		}
	}

	/**
	 * Store current simulation settings
	 */
	private void storeSimulationSettings(SimulationSettings s)
	{
		Shell shell = (Shell)m_Project.getShell();
		if(shell!=null)
		{
			SmileArea sa = shell.getSmileArea();
			if(sa!=null)
			{
				s.whitening = sa.getWhiteningValue();
				LOG.debug("storeSimulationSettings using SA values");
			}
			else
			{
				s.whitening = m_WhiteningSliderValue;
				LOG.debug("storeSimulationSettings  SA is null, using slider values");
			}
			
			TeethHolder th = shell.getTeethHolder();
			if(th!=null)
			{
				s.transparency = th.getTransparency();
				s.simtemperature = th.getSimTemp();
				s.simtransparency = th.getSimTransparency();
				s.teethcolors = th.getToothShades();
				
				s.highlights = th.getHighlightsValue();
				s.brightness = th.getBrightnessValue();
				LOG.debug("storeSimulationSettings using TeethHoler values");
			}
			else
			{
				s.transparency = m_TransparencySlider.getValue();
				s.simtemperature = m_SimTempSlider.getValue();
				s.simtransparency = m_SimTransparencySlider.getValue();

				s.highlights = m_HighlightsSliderValue;
				s.brightness = m_BrightnessSliderValue;
				LOG.debug("storeSimulationSettings  TeethHoler is null, using slider values");
			}
			
			LayerImage intra = (LayerImage)shell.getIntraImage();
			if(intra!=null)
				s.intratransparency = intra.getTransparency();
			else
				s.intratransparency = m_TransparencyIntraSlider.getValue();
			
			LOG.debug("storeSimulationSettings : "+s);
		}
	}
	
	private void restoreSimulationSettings(SimulationSettings s)
	{
		if(s!=null)
		{
			LOG.debug("restoreSimulationSettings : "+s);
			Shell shell = (Shell)m_Project.getShell();
			if(shell!=null)
			{
				TeethHolder th = shell.getTeethHolder();
				restoreSimulationSettings(s,th);
			}
		}
	}

	private void restoreSimulationSettings(SimulationSettings s,TeethHolder th)
	{
		if(s!=null)
		{
			LOG.debug("restoreSimulationSettings : "+s);
			Shell shell = (Shell)m_Project.getShell();
			if(shell!=null)
			{
				if(th!=null)
				{
					th.setTransparency(s.transparency);
					th.setSimTransparency(s.simtransparency);
					th.setSimTemp(s.simtemperature);
					
					th.setHighlightsValue(s.highlights);
					th.setBrightnessValue(s.brightness);
				}
				LayerImage intra = (LayerImage)shell.getIntraImage();
				if(intra!=null&&s.intratransparency>0)
				{
					intra.setTransparency(s.intratransparency);
				}

				setTransparencyIntraValue(s.intratransparency);
				setTransparencyValue(s.transparency);
				setSimTransparencyValue(s.simtransparency);
				
				m_TransparencySlider.setValue(s.transparency);

				m_TransparencyIntraSlider.setValue(s.intratransparency);
				m_SimTempSlider.setValue(s.simtemperature);
				m_SimTransparencySlider.setValue(s.simtransparency);
				
				m_WhiteningSliderValue = s.whitening;
				m_HighlightsSliderValue = s.highlights;
				m_BrightnessSliderValue = s.brightness;
				
			}
		}
	}

	  private void onImportIntraImageNew(int state)
		{
			if(m_SmileAreaPaintListener != null)
			{
				m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
				m_SmileAreaPaintListener = null;
			}

			if(m_Controller != null)
				finishCurrentControl();
			saveImageViewPosition();


			if (state == 0)
			{
				setButtonState(103, false);
				LOG.debug("onImportIntraImage: done");
				return;
			}


			Shell shell = null;
			if(m_Project==null)
			{
				m_Project = new Project(this);
				shell = (Shell)m_Project.createShell();
				m_ProjectImageBrowser.setProject(m_Project);
			}
			shell = (Shell)m_Project.getShell();
			if(shell.getSelectedImage()!=null)
			{
				if(shell.getSelectedImage().getType() == 1)
				{
					LOG.debug("not supported for intra image");
					return;
				}
			}
			LayerImage faceImage = (LayerImage)shell.getFaceImage(); 
			
			if(faceImage == null)
			{
				setButtonState(103, false);
				return;
			}
			LayerImage intraImage = (LayerImage)shell.getIntraImage();
			String fname = null;
			if( intraImage != null)
			{
				LOG.debug("onImportImage - intra image aleady exits");
			}
			else
			{
				LOG.debug("onImportImage - load intra image");
				fname = selectFileRx(null);
			}
			
			boolean createNewImage = (intraImage == null);
			BufferedImage img = null;
			
			if(fname == null && intraImage == null)
			{
				setButtonState(103, false);
				return;
			}
			if(fname != null)
			{
				try
				{
					m_ImageFrame.getMainPanel().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					String extension = "jpg";
					int i = fname.lastIndexOf('.');
					int p = Math.max(fname.lastIndexOf('/'),fname.lastIndexOf('\\'));
					if (i > p)
						extension = fname.substring(i + 1);
		
					final long startTime = System.currentTimeMillis();
					
					img = IpFile.readAsBufferedImage(fname, extension);
					img = ImageTools.createCopy(img);
					final long estimatedTime = System.currentTimeMillis() - startTime;
					System.out.format("image loaded in %ds\n", (int) (estimatedTime / 1000.));
					
					m_ImageFrame.getMainPanel().setCursor(Cursor.getDefaultCursor());
				} 
				catch (Exception e)
				{
					LOG.catching(e);
					m_ImageFrame.getMainPanel().setCursor(Cursor.getDefaultCursor());
				}
			}
			
			Shell currentShell = shell;
			int parentId = faceImage.getDecodedImage().getCImage().getImageID();
			
			ImageControl imageControl =  getImageControl();
			
			if(m_IntraContolPaintListener!=null)
			{
				m_ImageControlHandler.unregisterPaintListener(m_IntraContolPaintListener);
				m_IntraControl = null;
				m_IntraContolPaintListener = null;
			}
			
			BufferedImage thumb = null;
			// create new io image
			if(createNewImage)
			{
				if (img == null)
					return;
				LOG.debug("Creating new IntraImage");
				intraImage = new LayerImage(img);
				intraImage.setType(1);
				intraImage.setParentImage(faceImage);
				intraImage.setTransparency(50);
				
				// Convert image and save to DB
				thumb = ImageTools.createRoundIconImage(img,120);
				CImage parentImg = intraImage.getParentImage().getDecodedImage().getCImage();
				CImage cimg = intraImage.getDecodedImage().getCImage();
				cimg.setSmileDesignIntraPhotoImage(parentImg.getImageID());
				cimg.replaceAttribute(CImage.AT_SMILEDESIGN_PARENT_PHOTO_ID,parentId);
				
				ImageInfo imageInfo = cimg.getImageInfo();
				imageInfo.setImageFormat("png");
				byte[] arrImage = null;
				try
				{
						arrImage = ImageTools.getImageAsByteArr(img, imageInfo.getImageFormat());
				} catch (Exception e1)
				{
						LOG.error(e1);
				}
				cimg.setImageArr(arrImage);
				LOG.debug("onImportIntraImage: imageid: "+cimg.getImageID());

				CImage saved = m_DB.saveImage(cimg);
				MultiImageFrame.updateThumbnail(intraImage.getDecodedImage(),m_ImagingProxy,m_Panel);
				cimg.updateContents(saved);
				LOG.debug("onImportIntraImage: saved imageid: "+(saved!=null ? saved.getImageID() : -1));
				if(saved!=null)
				{
					update2DModule(intraImage.getDecodedImage());
					
					
					final BufferedImage thumbFinal = thumb;
					LOG.debug("IntraImage : "+"saved imageId: "+cimg.getImageID()+" parentId: "+faceImage.getDecodedImage().getImageID());
					LOG.debug("IntraImage pos:" + intraImage.getDebugIntraDumpInfo());
					currentShell.addImage(intraImage,thumbFinal,false);
					
					updateImageBrowserUI();
				}
				else
					LOG.debug("IntraImage : "+"save to DB failed imageId: "+cimg.getImageID()+" parentId: "+faceImage.getDecodedImage().getImageID());

				SmileDesignAnnotation.updateIntraAnnotations(intraImage);
			}
			else
			{
				LOG.debug("Adjusting existing IntraImage");
				thumb = intraImage.getOriginalImage();
			}
			
			final BufferedImage thumbFinal = thumb;
			LayerImage intraImageFinal = intraImage;
			

			LOG.debug("IntraImage Offset was: "+intraImage.getIntraImageOffsetX()+","+intraImage.getIntraImageOffsetY()+
					" ANGLE: "+intraImage.getIntraImageAngle()+
					" ROT POINT: "+intraImage.getRotationPointX()+","+intraImage.getRotationPointY());
			
			ImageFittingDlg dlg = new ImageFittingDlg();
			dlg.createUI(getDialogParent());
			
			final boolean useCroppedImage = true;
			
			createSmileImagesForPresentation();

			
			dlg.setLeftImage(m_BeforeImage);
			dlg.setRightImage(intraImage.getOriginalImage());
			
			ArrayList<Point> facePoints = new ArrayList<Point>();
			ArrayList<Point> intraPoints = new ArrayList<Point>();

			/* If an cropped image is present in the dialog, we must adjust match points
			 * to match the cropped dimensions
			 * match points are stored in original size, so the offset must be corrected.
			 * */
			int facePointsCropOffsetX=0;
			int facePointsCropOffsetY=0;
			
			Rectangle crop = faceImage.getDecodedImage().getImageCrop();
			if(crop!=null && faceImage.getDecodedImage().imageCropEnabled())
			{
				if(crop.x>-1&&crop.y>-1)
				{
					facePointsCropOffsetX = crop.x;
					facePointsCropOffsetY = crop.y;
					LOG.debug("Adjust offset to crop 1: "+facePointsCropOffsetX+","+facePointsCropOffsetY);
				}
				else
					LOG.debug("Crop is not valid, no adjustment");
			}
			else
				LOG.debug("Crop is not enabled, no adjustment");

			if(createNewImage)
			{
				dlg.setDefaultPointsLeft();
				dlg.setDefaultPointsRight();
				LOG.debug("Set default match point positions ");
			}
			else
			{
				// Copy saved points
				for (Point p:intraImage.getMappingPointsFace())
					facePoints.add(new Point(p.x,p.y));
				
				for (Point p:intraImage.getMappingPointsIntra())
					intraPoints.add(new Point(p.x,p.y));
				
				// correct face points offset wrt cropped image
				Rectangle crop1 = faceImage.getDecodedImage().getImageCrop();
				if(crop1!=null && faceImage.getDecodedImage().imageCropEnabled())
				{
					if(crop1.x>-1&&crop1.y>-1)
					{
						LOG.debug("Adjust offset to crop 2: "+facePointsCropOffsetX+","+facePointsCropOffsetY);
						for (Point p:facePoints)
						{
							LOG.debug("Adjust offset to crop: point was: "+p.x+","+p.y+" now :"+(p.x-facePointsCropOffsetX)+","+(p.y-facePointsCropOffsetY));
							p.x-=facePointsCropOffsetX;
							p.y-=facePointsCropOffsetY;
						}
					}
				}
			}

			if ((facePoints.size() >= 2) && (intraPoints.size() >= 2))
			{
				dlg.setFacePoints(facePoints);
				dlg.setIntraPoints(intraPoints);
			}
			else
			{
				dlg.setDefaultPointsLeft();
				dlg.setDefaultPointsRight();
				LOG.debug("Set default match  points");

			}

			dlg.updateMatch();		
			dlg.show();
			

			if (!dlg.isCanceled())
			{
				if(dlg.isIntraOralImageChanged())
				{
					LOG.debug("User has replaced io image");
					LayerImage newLayerImage = replaceIntraImage(faceImage,intraImage,dlg.getIntraOralImage());
					// Start using new imgage
					intraImage=newLayerImage;
					intraImageFinal=intraImage;
				}
				
				
				// make visible
				if(intraImage.getTransparency()<0)
					intraImage.setTransparency(50);
				
				double overlayAngle = dlg.getOverlayAngle();
				double overlayScale = dlg.getOverlayScale();
				ArrayList<Point> listIntraPoints = dlg.getIntraPoints();
				ArrayList<Point> listFacePoints = dlg.getFacePoints();
				
				// adjust io match points offset wrt to temp cropped image
				LOG.debug("Adjust offset back from crop 3: "+facePointsCropOffsetX+","+facePointsCropOffsetY);
				for (Point p: listFacePoints)
				{
					LOG.debug("Adjust offset to crop: point was: "+p.x+","+p.y+" now :"+(p.x+facePointsCropOffsetX)+","+(p.y+facePointsCropOffsetY));
					p.x += facePointsCropOffsetX;
					p.y += facePointsCropOffsetY;
				}
				
				intraImage.setMappingPointsIntra(listIntraPoints);
				intraImage.setMappingPointsFace(listFacePoints);
				
				m_IntraOffset = new Point2D.Double();
				m_IntraOffset.setLocation(dlg.getOverlayOffsetX(), dlg.getOverlayOffsetY());

				intraImageFinal.setIntraImageOffset(m_IntraOffset.getX(), m_IntraOffset.getY());
				intraImageFinal.setIntraImageAngle(overlayAngle);
				intraImageFinal.setIntraImageRotationPointX(dlg.getRotationPointX());
				intraImageFinal.setIntraImageRotationPointY(dlg.getRotationPointY());
				intraImageFinal.setIntraImageScale(overlayScale);
			}
			
			// delete image from DB and UI
			else if(createNewImage&&intraImage!=null)
			{
				ArrayList<CDecodedImage> imageList = new ArrayList<CDecodedImage>();
				
				LOG.debug("Intra import canceled, deleting intra image: "+intraImage.getDecodedImage().getImageID());
				imageList.add(intraImage.getDecodedImage());
				
				XRayModule m_XRayModule = (XRayModule)m_ImagingService;
				
				boolean bDeleted = m_XRayModule.deleteImage(m_Panel,imageList,false);
				LOG.debug("Intra image deleted: "+bDeleted);
				
				// delete from Smiledesign module shell
				shell.setModified();
				for(CDecodedImage cdDeleted:imageList)
				{
					shell.deleteImageWithId(cdDeleted.getImageID());
				}
			}
			
			if(!createNewImage)
			{
				int val = m_TransparencyIntraSlider.getValue();
				if(val<20)
				{
					setTransparencyIntraSliderValue(20);
					intraImageFinal.setTransparency(m_TransparencyIntraSlider.getValue());
				}
			}
			currentShell.setModified();
			
			
			
			if(createNewImage)
			{
				if(createNewImage)
				{
					setTransparencyIntraSliderValue(30);
					intraImageFinal.setTransparency(m_TransparencyIntraSlider.getValue());
				}
				
				SmileDesignAnnotation.updateIntraAnnotations(intraImageFinal);
				LOG.debug("now IntraImage pos:" + intraImageFinal.getDebugIntraDumpInfo());
			}
			onShowIntraOral(1);
			setButtonState(103, false);
			imageControl.repaint();
			updateImageBrowserUI();
			updateUI();
		}
	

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
				cimg.replaceAttribute(CImage.AT_SMILEDESIGN_PARENT_PHOTO_ID, parentId);
				ImageInfo imageInfo = cimg.getImageInfo();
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
					cimg.updateContents(saved);
					RxLogWriter.LOG.debug("onImportIntraImage: saved imageid: " + saved.getImageID());
					update2DModule(intraImage.getDecodedImage());
					RxLogWriter.LOG.debug("IntraImage : saved imageId: " + cimg.getImageID() + " parentId: "
							+ faceImage.getDecodedImage().getImageID());
					RxLogWriter.LOG.debug("IntraImage pos:" + intraImage.getDebugIntraDumpInfo());
					Shell currentShell = (Shell) m_Project.getShell();
					currentShell.deleteImage(oldIntraImage);
					currentShell.addImage(intraImage, thumb, false);
					updateImageBrowserUI();
				} else {
					RxLogWriter.LOG.debug("IntraImage : save to DB failed imageId: " + cimg.getImageID() + " parentId: "
							+ faceImage.getDecodedImage().getImageID());
				}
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
		m_WhiteningSliderValue = 0;
	}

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
		if (m_Project == null || (m_Project != null && m_Project.getShell() == null))
			return;
				
		finishCurrentControl();
		
		setSliderValues();
		
		Shell shell = (Shell) m_Project.getShell();
	   	TeethHolder th = shell.getTeethHolder();
	   	if (th != null) {
	   		th.setTeethShapeStyle(m_TeethShapeStyle);
	   		if(m_TeethShapeStyle == -1) {
	   			m_TeethShapeStyle = 113;
	   		}  		

		   	onTeethHolder(1, m_TeethShapeStyle, new String());
	   	}
	   	
	   	LayerImage intra = (LayerImage)shell.getIntraImage();
	   	if (intra != null) {
	   		RxLogWriter.LOG.debug("createProjectControls - intra is visible: " + intra.isVisible());
	   		onShowIntraOral(intra.isVisible()?1:0);
	   	}
	   	
		finishCurrentControl();						
		checkForMask();			
		updateUI();
	}

	
	protected void onExportCloud() {
		if (!m_PermissionService.authorizedForExport()) {
			return;
		}
		
		if (m_Project == null)
			return;

		if (m_Project != null && m_Project.getShell() == null)
			return;

		if (!isImageOpen())
			return;

		saveProjectToDatabase(false);

		LinkedList<CDecodedImage> imgList = new LinkedList<CDecodedImage>();
		boolean showAnnotations = m_ImageFrame.isShowAnnotations();
		boolean showMeasurements = m_ImageFrame.isShowMesurements();

		ImageControl ctrl = getImageControl();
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
							BufferedImage burned = ImagePaintTools.getPaintedImage(cd, paintView);
							Graphics2D g2 = burned.createGraphics();
							Rectangle r = new Rectangle(0, 0, burned.getWidth(), burned.getHeight());
							g2.setClip(0, 0, burned.getWidth(), burned.getHeight());
							IImageControlPaintListener.ImageControlPaintData pd = new IImageControlPaintListener.ImageControlPaintData(g2, r, 1.0d);
							m_ImageControlHandler.imageContolPaint(pd);
							g2.dispose();
							cd.setProcessedImage(burned);
							
							firstPic = false;
							
						}
					}
		    	} 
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
		
		if (m_CadCamExport != null) {
				m_CadCamExport.onCloseCadCamExport();
		}		
		if (m_Project.getShell().getTeethHolder() == null) {
			JOptionPane.showMessageDialog(null, ResImg.L_CREATE_TEETH_SILHOUETTES_FIRST);
			return;
		}

		ImageControl ctrl = getImageControl();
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
		if (ctrl != null && ctrl.getImageView() != null && ctrl.getImageView().getDisplayImage() != null) {
		    m_Presentation = new SmileDesignPresentation(this);
		    m_Presentation.create(); 
		}
		
		updateUI();
	}
	
	public void createFadeBoxPanel(JPanel panel, JComponent import_tasks, JComponent export_tasks) {
		BorderFactory.createEmptyBorder(5, 5, 5, 5);
		m_VolumePanel.setBorder(null);
		m_VolumePanel.setOpaque(false);

		JComponent[] compos = new JComponent[] {};
		JComponent[] full_compos = new JComponent[] {};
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

		if (UITools.isSmileDesignStandalone()) {
			m_FadeBoxPanel.setBackAction(new AbstractAction(/*Back action*/ ResResource.L_PATIENT_RELATED_TASKS) 
			{
				@Override
				public void actionPerformed(ActionEvent ae) {
				if(m_ImageAdjustmentDlg != null && m_ImageAdjustmentDlg.isVisible()) { m_ImageAdjustmentDlg.setVisible(false);}
				Object patients_module = m_App.getServiceProvider(IPatientModule.class);
				m_App.selectModule((IRxModule) patients_module, false);
				}
			});
		}
		
		panel.add(m_VolumePanel);
	}

	public void createUI() {
		createMainPanel(m_Panel);
	}

	class SomeAction extends AbstractAction {

		public SomeAction(String name) {
			putValue(NAME, name);
			putValue(ACTION_COMMAND_KEY, "Command: " + name);
		}

		public void actionPerformed(ActionEvent e) {
			RxLogWriter.LOG.debug("Name: " + getValue(NAME));
			RxLogWriter.LOG.debug(e.getActionCommand());
		}
	}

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
		m_DB.setApp(m_App);
		// register for Romexis imaging services
		m_ImagingService = m_App.getServiceProvider(IImagingServices.class);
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
		if (m_Project == null) {
			m_Project = new Project(this);
		}
		// check for smileImage or intraImage
		Shell shell = getShell();
		LayerImage refImage = null;
		CDecodedImage refcd = null;
		for (IImage li : shell.getImages()) {
			CDecodedImage cdi = ((LayerImage) li).getDecodedImage();
			if (cdi.getImageID() == cdimage.getImageID()) {
				refImage = ((LayerImage) li);
				refcd = cdi;
				break;
			}
		}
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
			ImageAttrib att = refcd.getCImage().getAttrib(CImage.AT_SMILEDESIGN_PARENT_PHOTO_ID);
			int parentId = att != null ? att.getIntValue() : -1;
			ArrayList<LayerImage> list = shell.getFaceImages();
			LayerImage faceImg = null;
			for (LayerImage li : list) {
				if (li.getDecodedImage().getImageID() == parentId) {
					faceImg = li;
					break;
				}
			}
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
		if (m_Project == null || m_Project.getShell() == null) {
			return;
		}
		if (shell == null) {
			return;
		}
		createTeethLibraryDialog(); // creates TeethLibraryUI
		RxLogWriter.LOG.debug("\n onSelectImage() shell: " + shell.getId() + " imageIndex: " + shell.getSelectedIndex());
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
					if (cd.getImageThumbnail() == null) {
						MultiImageFrame.updateThumbnail(cd, m_ImagingProxy, m_Panel);
					}

					boolean bUpdated = shell.checkForThumb(faceImage);
					if (bUpdated) {
						m_ProjectImageBrowser.updateUI();
					}
				}
				CImage cimg = cd.getCImage();
				if (!cimg.isSmileDesignSmilePhotoImage() && !cimg.isSmileDesignIntraPhotoImage()) {
					cimg.setSmileDesignSmilePhotoImage();
				}
				cd.setImageCropEnabled(true);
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
		if (!shell.isLoaded()) {
			RxLogWriter.LOG.debug("onSelectImage - loading smiledesign controls");
			loadControlsFromAnnotations(shell);
			shell.setLoaded(true);
			RxLogWriter.LOG.debug("onSelectImage - loading smiledesign controls: loaded");
		} else {
			RxLogWriter.LOG.debug("onSelectImage - image already loaded");
		}
		addImageToFrame(selImage, 0);
		checkForMask();
		createContolPainters();
		TeethHolder th = shell.getTeethHolder();
		if (th != null) {
			th.setSmileArea(shell.getSmileArea());
			th.setTeethShapeStyle(m_TeethShapeStyle);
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
		if (shell == null || shell.getSelectedImage() == null || m_ImageControlHandler == null) {
			return;
		}
		m_TeethControl = shell.getTeethHolder();
		m_SmileAreaControl = shell.getSmileArea();
		if (m_TeethControl != null) {
			if (m_TeethContolPaintListener != null) {
				m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
				m_TeethContolPaintListener = null;
			}
			m_TeethContolPaintListener = new ImagePaint(shell, imageControl, m_TeethControl);
			m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener, 40);
			m_TeethContolPaintListener.zorder = 40;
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
		thread.run();
		try {
			thread.join();
		} catch (InterruptedException e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	private void getFullSizedImage(CDecodedImage cd) {
		if (!cd.getCImage().isThumbnail() && !cd.getCImage().getCAnnotations().isEmpty() && cd.getOrigImage() != null) {
			RxLogWriter.LOG.debug("getFullSizedImage - skipped");
		} else {
			ImgLoader.getFullSizedImage(cd, m_ImagingProxy, m_MainFrame, true);
			RxLogWriter.LOG.debug("getFullSizedImage - done");
		}
	}
  
  
  private LayerImage loadIntraImageFromFace(LayerImage faceImage, ImgContext imageContext)
  {

    CDecodedImage cd = faceImage.getDecodedImage();
    ArrayList<CDecodedImage> intraImagelist = m_DB.getSmileIntraImages(imageContext, cd);
    Iterator iterator = intraImagelist.iterator(); 
    if( iterator.hasNext()) 
    {
      CDecodedImage cdIntra = (CDecodedImage)iterator.next();   
      ImageInfo info = cdIntra.getImageInfo();
      String dateTime = String.format("imageDate: %d, imageTime: %d, updatedDate: %d, updatedTime:%d\n",info.getImageDate(),info.getImageTime(),
          info.getUpdatedDate(),info.getUpdatedTime());
       RxLogWriter.LOG.debug("INTRA adding image to project: ID:"+ cdIntra.getImageID() + dateTime);
       LayerImage intra = loadIntraImage(cdIntra, faceImage, imageContext);
       
       return intra;
    }  
    return null;
  }
  
  
  private LayerImage loadIntraImage(CDecodedImage cdIntra, LayerImage faceImage, ImgContext imageContext)
  {
    RxLogWriter.LOG.debug("loadFaceImage - getFullSizedImage"); 
    CImage cimageIntra = cdIntra.getCImage();
    ImageInfo info = cdIntra.getImageInfo();
    String dateTime = String.format("imageDate: %d, imageTime: %d, updatedDate: %d, updatedTime:%d\n",info.getImageDate(),info.getImageTime(),
      info.getUpdatedDate(),info.getUpdatedTime());
     RxLogWriter.LOG.debug("INTRA adding image to project: ID:"+ cdIntra.getImageID() + dateTime);
    getFullSizedImage(cdIntra);
     BufferedImage thu = cdIntra.getImageThumbnail();  
     if (thu != null)
     {
       RxLogWriter.LOG.debug("found thumbnail");
     }
     else
     {
        if((cdIntra.getCImage()).isThumbnail())
        {
                  thu = cdIntra.getOrigImage();   
                  RxLogWriter.LOG.debug("isthumbnail, : " + (thu == null ? "null": " found"));                      
        }
        if  (thu == null)
        {
          // try to create thumbnail in standalone mode
          if (UITools.isSmileDesignStandalone())
          {
            RxLogWriter.LOG.debug("updateThumbnail");
            MultiImageFrame.updateThumbnail(cdIntra, m_ImagingProxy, m_Panel);
          }
        }                 
     }                       
     
     LayerImage intra = new LayerImage(cdIntra);
     intra.setType( 1); // intra image
     intra.updateDisplayImage();
     if (faceImage != null)
     { 
        intra.setParentImage(faceImage);  
     }
    
     SmileDesignAnnotation.setIntraImageFromAnnotation( intra, cimageIntra.getActiveCAnnotations());
    return intra;
  }
  
  private LayerImage loadFaceImage(CDecodedImage cd, ImgContext imageContext)
  {
    RxLogWriter.LOG.debug("loadFaceImage - getFullSizedImage");   
    getFullSizedImage(cd);    
         if((cd.getCImage()).isThumbnail()) 
           RxLogWriter.LOG.debug("is thumbnail");
         else
            RxLogWriter.LOG.debug("is not thumbnail");
         
         
    BufferedImage oimg = cd.getOrigImage();   
    if(oimg == null)
            RxLogWriter.LOG.debug("getOrigImage is null");
    else if(oimg != null)
            RxLogWriter.LOG.debug("getOrigImage is: " + oimg.getWidth() + "," + oimg.getHeight());
    
    BufferedImage thu = cd.getImageThumbnail();  
    if (thu != null)
    {
      RxLogWriter.LOG.debug("found thumbnail" + thu.getWidth() + "," + thu.getHeight());
    }
    else 
    {
      if((cd.getCImage()).isThumbnail())
      {
          thu = cd.getOrigImage();   
          RxLogWriter.LOG.debug("isthumbnail, : " + (thu == null ? "null": " found"));     
                      
      }
      if  (thu == null)
      {  
          // try to create thumbnail in standalone mode
          if (UITools.isSmileDesignStandalone())
          {          
            RxLogWriter.LOG.debug("updateThumbnail");  
            MultiImageFrame.updateThumbnail(cd, m_ImagingProxy, m_Panel);
          }
          
      }  
    }
    LayerImage faceImage = new LayerImage( cd);
    faceImage.setType( 0); // face image
    faceImage.updateDisplayImage();
   
    // if found annotation, set face image origin
    SmileDesignAnnotation.setFaceImageFromAnnotation( faceImage, cd.getCImage().getActiveCAnnotations());                  
    
    return faceImage;
  }
  
  
  private LayerImage loadFaceImageFromIntra(CDecodedImage cdintra, ImgContext imageContext)
  {
    ArrayList<CDecodedImage> list = imageContext.getImages( 4);

    // check if intra has parent image
    ImageAttrib att = cdintra.getCImage().getAttrib( CImage.AT_SMILEDESIGN_PARENT_PHOTO_ID);
    int parentImageId=(att != null) ? att.getIntValue() : -1;
    if(parentImageId == -1)
    {
      // no parent image
      RxLogWriter.LOG.debug("loadFaceImageFromIntra: missing parentId in image "+ cdintra.getImageID());  
      return null;

    }
    for(CDecodedImage cd : list)
    {
      if(cd.getImageID() == parentImageId)
      { 
        CImage cimage = cd.getCImage();
        if( cimage.isSmileDesignSmilePhotoImage())
        {
          LayerImage faceImage = loadFaceImage(cd, imageContext);
          return faceImage;                 
        }
      }
    }      
    return null;
  }
  
 
  
     /**
    * notification when user selects close patient.
    * 
    */
  public void onClosePatient() 
  {
  	RxLogWriter.LOG.debug("SmileDeisgn::onClosePatient()");
    // check if shell exits and contain images
    if((m_Project == null) || (m_Project.getShell()  == null) || m_Project.getItems().isEmpty())
        return;
    
    closeAllDialogs();
            
            

    createProgressMonitor("Saving smile design project");
  		// add teethholder actions for current image layer    
  		adjustTeethHolderImageModeToFaceImage();
  		finishCurrentControl();
    
  	// save last scroll position also
  	saveImageViewPosition();
  	
  	//ensure that project has been saved
  	saveProjectToDatabase();
  	
  	onCloseShell();
  	// cleanup everything from memory
  	m_ProjectImageBrowser.cleanup();
  	m_ProjectImageBrowser.setProject(null);
  	updateImageBrowserUI();
  	
    removeContolPointers();
   

    stopProgressMonitor();
    disableSmileDesignButtons();	
    m_ImageOpen = false;
    m_ImageFrame.updateAnnotationObjectBrowser(null);
  }
    
    public void cleanup()
    {
      if (m_ProjectImageBrowser != null)
      {
        m_ProjectImageBrowser.cleanup();
      }
        if (m_ImageFrame != null)
        {
          m_ImageFrame.setImageToFrame(null,  0);
          m_ImageFrame.repaintFrame();
        }
        
        if (m_Project != null)
        {
          m_Project.cleanup();
          m_Project = null;
        }
      if (m_ImageFrame != null)
      {
        m_ImageFrame.closeAll();
      } 
      if (m_ImageAdjustmentDlg != null)
      {
        m_ImageAdjustmentDlg.setVisible(false);
        m_ImageAdjustmentDlg.clear();
      } 
    }

    public void onDeactivateImage( Shell shell, IImage image)
    {
    	if (shell == null)
    		return;
    	
    	// user wants to deactivate/delete image in the project
    	// intra images of the image will be deleted also
    	adjustTeethHolderImageModeToFaceImage();
    	finishCurrentControl();
      boolean bDeleted = false;
      ArrayList<CDecodedImage> imageList = new ArrayList<>();
      LayerImage li = (LayerImage) image;
      if( li == null)
      {
          RxLogWriter.LOG.debug("can't deactivate, image is null: shell: " + shell.getId() + " \n");
          return;
      }
      CDecodedImage cd = li.getDecodedImage(); 
      CImage cimage = cd.getCImage();
      imageList.add(li.getDecodedImage());
      RxLogWriter.LOG.debug("add to deletelist image Id: " + cimage.getImageID() + " type: " + (li.getType() == 0 ? "face" : "intra"));
      
      ArrayList<LayerImage> intraImages = shell.getIntraImages( cimage.getImageID());
      for (LayerImage intraImage:intraImages)
      {
      	CDecodedImage cdIntra = intraImage.getDecodedImage(); 
      	CImage cimageIntra = cdIntra.getCImage();

      	imageList.add(cdIntra);
        RxLogWriter.LOG.debug("add to deletelist subimage Id: " + cimageIntra.getImageID() + " type: " + (intraImage.getType() == 0 ? "face" : "intra"));
      }

      try {
        XRayModule m_XRayModule = (XRayModule)m_ImagingService;
        if (UITools.isSmileDesignStandalone())
        {
          RxLogWriter.LOG.debug("Deleting image: " + cimage.getImageID());
          // delete image permanently
          bDeleted = m_XRayModule.deleteImage( m_Panel, imageList);
          RxLogWriter.LOG.debug("Image deleted: "+ bDeleted);   
        }
        else
        {
          RxLogWriter.LOG.debug("Inactivating image: " + cimage.getImageID());
          // just inactivate image
          bDeleted = m_XRayModule.inactivateImage( m_Panel, imageList);    
          RxLogWriter.LOG.debug("Image inactivated: "+ bDeleted);         
        }
            
        if (bDeleted)
        {
          shell.setModified();
          for (CDecodedImage cdDeleted : imageList)
          {
            shell.deleteImageWithId(cdDeleted.getImageID());
          }          
          if (li.getType() == 0)
          {
            shell.removeTeethHolder();
            shell.removeSmileArea();
          }
          
          if (shell.getImageCount() == 0)
          {
            // user deleted last image from shell, so delete the shell
            RxLogWriter.LOG.debug("Last image was deleted, remove the empty shell");
            m_Project.deleteShell(shell);
          }
          updateImageBrowserUI();
          m_ImageFrame.updateAnnotationObjectBrowser(null); // clear all current smiledesign data
          onSelectImage(shell);
        }
      } catch (Throwable e) {
          String msg = ResImg.E_DELETE_IMAGE + " " + cimage.getImageID() + "\n" + e;
          RxLogWriter.LOG.info(msg,true);
          JOptionPane.showMessageDialog(m_Panel, msg, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);
      }
    }
    

    
    // save zoom and position for current used image
    public void saveImageViewPosition()
    {
       Shell shell = (Shell) m_Project.getShell();
       LayerImage li = (LayerImage) shell.getSelectedImage();
      if (li == null)
        return;
      if ((getImageControl() == null) || (getImageControl().getImageView() == null))
        return;
      ImageControl ctl = getImageControl();
      Point p = ctl.getImageView().getOffset();
      double scale = ctl.getImageView().getZoomFactor();
      if (p != null)
      {  
        // store position for current image
        li.setImageViewOffset(p);
        li.setImageViewScale(scale);
        int id = 0;
        if ((li != null) && (li.getDecodedImage() != null) && (li.getDecodedImage().getCImage() != null))
        {
          id = li.getDecodedImage().getCImage().getImageID();
        }
        System.out.format("saveImageViewPosition imageid %d: pos (%d,%d) scale: %f\n",id, p.x, p.y, scale);
      } 
    }
    
    public void restoreImageViewPosition(LayerImage li)
    {

      if (li == null)
        return;
      ImageControl ctl = getImageControl();

      ImageView view = ctl.getImageView();
      try {
        Point2D p = li.getImageViewOffset();
        double scale = li.getImageViewScale();
        if (p != null )
        {
            int id = 0;
            if ((li != null) && (li.getDecodedImage() != null) && (li.getDecodedImage().getCImage() != null))
            {
              id = li.getDecodedImage().getCImage().getImageID();
            } 
             System.out.format("restoreImageViewPosition imageid %d: Id: %s, pos (%f,%f) scale: %f\n" ,id, li.getId(), p.getX(), p.getY(), scale);
             
            if (view != null)
            {
              view.getImageScale();
                        
              if  ((p.getX() == 0) && (p.getY() == 0) && (scale == 1))
              {
                 //if scale is 1, it may also mean empty memory. so fit to screen instead
                 RxLogWriter.LOG.debug("no stored pos found, fit to screen instead");
                 SwingUtilities.invokeLater(() -> {
                     SwingUtilities.invokeLater(() -> {
                           SwingUtilities.invokeLater(() -> {
                              ImageControl actl = getImageControl();
                              if (actl != null)
                              {
                                   actl.zoomToFit();
                             }
                           });
                        });
                     });                        
              }
              else
              {
                  if (scale < (view.getMinZoomFactor()))
                  {
                    scale = view.getMinZoomFactor();
                    li.setImageViewScale(scale);
                  }
                  if (scale > view.getMaxZoomFactor())
                  {
                    scale = view.getMaxZoomFactor();
                    li.setImageViewScale(scale);
                  }
                  
                  view.setOffset(new Point((int)p.getX(), (int)p.getY()));
                  view.setImageScale(scale);
                  // setOffset again after scale has been changed
                  view.setOffset(new Point((int)p.getX(), (int)p.getY()));
                  view.resized(true, false);
               }
              view.getDisplayImage(); 
             }
           }
            
            
        }catch ( OutOfMemoryError e)
        {
          // out of memory while displaying scrolled/zoomed image --> free saved values and fit to screen
          RxLogWriter.LOG.debug("Failed to restore stored position, fit to screen instead");
          view.zoomToFit();
          li.setImageViewScale(view.getImageScale());
        }
    }

    
    
    public void onAssignPhoto( Shell shell, IImage image)
    {
      if(shell != null)
      {
        LayerImage li = (LayerImage)image;
        if( li == null)
          return;
        CDecodedImage cdimage =  li.getDecodedImage();
        getFullSizedImage( cdimage);
        m_ImageFrame.assignPhoto(cdimage, getImageControl());
        RxLogWriter.LOG.debug("onAssignPhoto shell: "+ shell.getId() + ", image: " + image.getId());
      }
    }

    
  // copies the image of the current control to the clipboard
  public void copyToClipboard( int shellid, int imageid)
  {
    ImageControl ctrl = getImageControl();
    ctrl.copyToClipboard();
  }
  
  @Override
  public void selectionChanged() {
  }

  @Override
  public void viewSelected(boolean studyView) {
  }

  @Override
  public void viewStudy(CStudy cstudy) {        
  }

  @Override
  public boolean deleteStudy(CStudy cstudy) {
      return false;
  }

  @Override
  public void imageRightClicked(Object cdimage, int x, int y){
  }

  @Override
  public void imageDblClicked(Object cdimage) {
  }


  @Override
  public void setOverviewImages(boolean resetImageFrame) {
  }


  @Override
  public void prepareImageDblClicked(Object cdimage) {
  }
  
  @Override
  public void refreshImageList(boolean flushOldImageList)
  {

  }
  
  @Override
  public void showOverview(boolean show)
  {
  }
  @Override
  public boolean getSelectedAsFullSized()
  {
    return false;
  }

  @Override
  public boolean deleteImage(Component source, CDecodedImage cdimage)
  {

    return false;
  }
  
  @Override
  public boolean inactivateImage(Component source, CDecodedImage cdimage)
  {

    return false;
  }
 
  
  @Override
  public boolean inactivateImage(Component source, ArrayList<CDecodedImage> cdimageStack)
  {
      return false;
  }
  @Override
  public boolean moveImage(Component source, CDecodedImage cdimage)
  {

    return false;
  }
  
  @Override
  public boolean moveImage(Component source, ArrayList<CDecodedImage> cdimageStack)
  {
      return false;
  }
  @Override
  public void exportImages(AbstractList<CDecodedImage> cdimages)
  {
  }
  @Override
  public ImgContext getImageContext()
  {
    XRayModule xrayModule = (XRayModule)m_ImagingService;
    ImgContext m_ImgContext = xrayModule.getImageContext();
      return m_ImgContext;
  }
  
  @Override
  public IRxApplication getApp()
  {
    return m_App;
  }
  
  public void exportAsSmileDesignProject(String filename) 
  { 
      RxLogWriter.LOG.debug("SmileDesign:: exportAsSmileDesignProject");
  
      if((m_Project == null)|| (m_Project.getShell()  == null))
      {
           return;
      }
      saveProjectToDatabase(false);
         
      LinkedList<CDecodedImage> imgList = new  LinkedList<>();
     
      IShell shell =  m_Project.getShell();
      for (IImage img : ((Shell)shell).getImages())
      {
          LayerImage li = (LayerImage)img;
          CDecodedImage cd = li.getDecodedImage();
          imgList.add(cd); 
      }
      RxLogWriter.LOG.debug("exportAsSmileDesignProject: list has " + imgList.size() + " images. Annotations dump: ");
      
      XRayModule m_XRayModule = (XRayModule)m_ImagingService;      
      if (! filename.endsWith(".zip"))
      {
          filename = filename.concat(".zip");
      }
                
      RxLogWriter.LOG.debug("exportAsSmileDesignProject: filename:  " + filename);   
      boolean sendAsProcessed = false;
      m_XRayModule.onSmileDesignZipExport(imgList, filename, sendAsProcessed);
      
       return;  
        
  }

    // returns a copy of the viewed image with the control's paintings drawn on it, or null if no image is viewed
    public LinkedList<CDecodedImage> getViewedImages()
    {
        LinkedList<CDecodedImage> images = null;
        if (getImageControl().getImageView().getViewImage() != null)
        {
            CDecodedImage current = getImageControl().getImageView().getViewImage();
            CDecodedImage temp = new CDecodedImage(current.getCImage());
            BufferedImage disp = current.getDisplayImage(false);
            BufferedImage burned = new BufferedImage(disp.getWidth(), disp.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = burned.createGraphics();
            g2.drawImage(disp, 0, 0, null);
            Rectangle bounds = new Rectangle(0, 0, disp.getWidth(), disp.getHeight());
            g2.setClip(0, 0, disp.getWidth(), disp.getHeight());
            IImageControlPaintListener.ImageControlPaintData paintData = new IImageControlPaintListener.ImageControlPaintData(g2, bounds, 1.0);
            m_ImageControlHandler.imageContolPaint(paintData);
            g2.dispose();
            temp.setImage(burned);
            temp.setDisplayImage(burned);
            temp.setProcessedImage(burned);
            images = new LinkedList<>();
            images.add(temp);
        }
        return images;
    }

    @Override
    public void imagesLoaded(ImgContext context) {
        
    }

    public void setSelected() {
        RxLogWriter.LOG.debug("SmileDesignUI::setSelected()");
        if (m_Project == null)
        {
          m_Project= new Project(this); 
          RxLogWriter.LOG.debug("created empty project: " + m_Project.getId());
          Shell shell = (Shell)m_Project.createShell();
          RxLogWriter.LOG.debug("created empty shell: " + shell.getId());
        }
        updateImageBrowserUI();
    }

    
    public void sortAllByDateDesc()
  {
     if(m_Project != null)
     {
       m_Project.sortAllByDateDesc();
     }
  }
    
    protected void createProgressMonitor(String text)
    {
      RxLogWriter.LOG.debug("createProgressMonitor: " + text);
      
      
      if(m_ProgressMonitor != null)
        stopProgressMonitor();
      
      m_ProgressMonitor = new ProgressMonitor(getDialogParent(), text,ResImg.L_PLEASE_WAIT, 0, 100);
      m_ProgressMonitor.setMillisToDecideToPopup(100);
      m_ProgressMonitor.setMillisToPopup(500);
      m_ProgressMonitor.setProgress(30);
    }
    
    
    protected void stopProgressMonitor()
    {
      if(m_ProgressMonitor != null)
      {
        m_ProgressMonitor.close();
        m_ProgressMonitor = null;
      }
    }

    protected void updateProgressMonitor(int n)
    {
      if(m_ProgressMonitor != null)
      {
        m_ProgressMonitor.setProgress(n);
      }
    }
		
	protected SmileDesignReportData createReportContent() {
		
		if(m_Project == null || m_Project.getShell() == null) 
			return null;
		
		SmileDesignReportData data = new SmileDesignReportData();

		// get strings
		data.setLabelPatientInformation(ResImg.L_PATIENT);
		data.setLabelComments(ResImg.L_COMMENTS);
		data.setLabelClinicInformation(ResImg.L_CLINIC);
		data.setLabelRefferingClinic(RxText.L_NAME);
		data.setLabelContactEmail(ResImg.L_CLINIC_EMAIL);
		data.setLabelContactName(ResImg.L_CONTACT_NAME);
		data.setLabelPatientName(RxText.L_NAME);
		data.setLabelPatientId(ResourceLabels.L_PersonID);
		data.setLabelPatientAge(ResImg.L_PATIENT_AGE);
		data.setLabelPatientGender(ResourceLabels.L_Gender);
		data.setLabelBeforeAfter(ResImg.L_BEFORE_AFTER_IMAGES);
		data.setLabelSmileDesign(ResImg.L_SMILE_DESIGN);
		data.setLabelToothMeasurements(ResImg.L_TOOTH_MEASUREMENTS);
		data.setLabelAnnotations(ResImg.L_OTHER_IMAGES_STR);
		data.setDocumentTitle(ResImg.L_SMILEDESIGN_REPORT);
		data.setLabelToothLength(RxText.L_HEIGHT);
		data.setLabelToothWidth(RxText.L_WIDTH);
		data.setLabelToothShade(ResImg.L_TOOTH_SHADE);

		
		byte[] logoByteArray = null;
		
		try {
			logoByteArray = m_App.getBaseProxy().getSysFile("logo.png");
			
		} catch(Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		
		if(logoByteArray != null && logoByteArray.length > 0)
			data.setLogoImage(logoByteArray);
		
		String patGender = m_Patient.getGender();
		if (patGender == null)			
			patGender = "U"; // Unknown		
		
		String strPatientName = m_Patient.getFirstName().trim() + " " + m_Patient.getLastName().trim();	
		
		// set patient information		
		data.setDocumentDate(Calendar.getInstance());
		data.setPatientName(strPatientName);	
		data.setPatientGender(patGender);
		data.setPatientId(String.format("%d", m_Patient.getPersonID()));
		
		int dob = m_Patient.getPerson().getDateOfBirth();
		int age = 0;		
		if (dob > 0)
			age = RxTimeTools.getAge(dob);
		if (age > 0)
			data.setPatientAge(String.format("%d", age));
		
		// create images for report and get it
		createSmileImagesForReport(); 	
		TeethHolder th = m_Project.getShell().getTeethHolder();
			
		BufferedImage beforeImage = m_BeforeImage;
		BufferedImage afterImage = m_AfterImage;
		BufferedImage smileImage = m_SmileAreaImage;
		BufferedImage teethImage = getTeethImage();
		BufferedImage annotationsImage = m_ExportImage;
		BufferedImage intraoralImage = getIntraOralImage(true);

		byte[] pngdata;
		
		BufferedImage img2;

		// save before image scaled    
		if(beforeImage != null) {
			img2 = resizeToPrint(beforeImage, 150);
			pngdata = ImageTools.ImagetoPNG(img2, 150);
			data.setBeforeImage(pngdata);
		}

		// save after image    
		if(afterImage != null) {
			img2 = resizeToPrint(afterImage, 150);
			pngdata = ImageTools.ImagetoPNG(img2, 150);
			data.setAfterImage(pngdata);
		}
		
		// smile image
		if(smileImage != null) {
			img2 = resizeToPrint(smileImage, 300);
			pngdata = ImageTools.ImagetoPNG(img2, 300);
			data.setSmileImage(pngdata);
		}
		
		if (teethImage != null) 		// teeth
			data.setTeethImage(ImageTools.ImagetoPNG(resizeToPrint(teethImage, 150), 150));
		
		// annotations image
		if(annotationsImage != null) {
			img2 = resizeToPrint(annotationsImage, 300);
			pngdata = ImageTools.ImagetoPNG(img2, 300);
			data.setAnnotationsImage(pngdata);
		}
		
		if (intraoralImage != null) // intra oral
			data.setIntraOralImage(ImageTools.ImagetoPNG(resizeToPrint(intraoralImage, 150), 150));
					
		// add teeth measurements
		data.setToothMeasurements(getTeethMeasurements());
								
		// set ratio labels and flags
		if(th != null) {
			boolean on = th.getGoldenRatioMode();
			data.setGoldenRatioOn(on);
			
			if (on)
				data.setLabelToothRatio(ResImg.L_TOOTH_RATIO_FDI22ADA10);
			else
				data.setLabelToothRatio(ResImg.L_TOOTH_RATIO_WIDTH_HEIGHT);
		} else
			data.setLabelToothRatio(ResImg.L_TOOTH_RATIO_WIDTH_HEIGHT);
	
		if (m_ToothNumberStandard.equals("ADA"))
            data.setLabelToothNumber(ResImg.L_TOOTH_NUMBER_ADA);
        else 
            data.setLabelToothNumber(ResImg.L_TOOTH_NUMBER_FDI);
                    
		return data;
	}
		
	private BufferedImage resizeToPrint(BufferedImage img, int dpi) {
		
		final int wPrint = 275;
		final int hPrint = 275;

		int printScale = dpi / 75;  
		
		int w = img.getWidth();
		int h = img.getHeight();
		
		double scale = Math.min(w/wPrint, h/hPrint);
		
		if (scale <= printScale) // return original size
			return img;

		double scaleFactor = printScale / scale;
		int targetWidth = (int)(w * scaleFactor);
		int targetHeight = (int)(h * scaleFactor);

		// resample		
		int loop = 1;
		do {
			// halve the size in each step until the target size is reached
			if (w > targetWidth) {
				w /= 2; // resize to half size
				if (w < targetWidth)
					w = targetWidth;
			}
			if (h > targetHeight) {
				h /= 2; // resize to half size
				if (h < targetHeight)
					h = targetHeight;
			}
			
			BufferedImage img2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			// bilinear scaling down (resize image)
			ImageTools.bilinearScale(img2, img, null);
			
			RxLogWriter.LOG.debug("resizeToPrint: [" + loop + "] img: " + img.getWidth() + "," + img.getHeight() 
					+ " dpi: " + dpi 
					+ " to img: " + img2.getWidth() + "," + img2.getHeight()
					+ " scale: " + scale 
					+ " printScale: " + printScale
					+ " scaleFactor: " + scaleFactor);
			
			img = img2; // must assign img here!
			loop++;
			
		} while (w > targetWidth || h > targetHeight);
		
		return img;
	}
	
	private boolean needForAnnotationImage() {
		
		ImageControl ctrl = getImageControl();
		if(ctrl == null  || ctrl.getImageView()== null)
			return false;
		
		Shell shell = (Shell)m_Project.getShell();
		if(shell != null && shell.getIntraImage() != null)
			return true;
		
		// annotation types that require an annotation image
		int[] annos_type = {2, 7, 6, 53, 31, 1, 21, 22, 20, 12, 4, 3, 8, 11, 41};
		
		// get image view's annotations
		CDecodedImage current = ctrl.getImageView().getViewImage();
		CImage cimg = current.getCImage();
		LinkedList<CAnnotation> annos = cimg.getActiveCAnnotations();
		
		for(CAnnotation an : annos) {
			int t = an.getType();
			
			for(int j = 0; j < annos_type.length; j++)
				if( t == annos_type[j] ) return true;
		}
		
		return false;
	}

	/**
	 * Measurements data
	 * 
	 * @return
	 */
	private Collection<ToothMeasurements> getTeethMeasurements() {
			
		Collection<ToothMeasurements> list = new ArrayList<ToothMeasurements>();
		
		TeethHolder th = m_Project.getShell().getTeethHolder();
		if(th == null) {
			return list;
		}
		
		ArrayList<IControl> teeth = new ArrayList<IControl>();
		teeth.addAll(th.copy(th.getTeeth()));		
		RxLogWriter.LOG.debug("getTeethMeasurements() : got teeth count: " + teeth.size());
		
 		Collections.reverse(teeth); // list teeth in reversed order
		
		for(IControl c : teeth) {
			Tooth t = (Tooth)c;
			if(t == null || !t.isVisible())
				continue;
		
			t.updatePoints();
					
            // create item
            ToothMeasurements tt = new ToothMeasurements();
            
            tt.setToothHeight(String.format("%.2f mm", t.getBoxHeight()));
            tt.setToothWidth(String.format("%.2f mm", t.getBoxWidth()));
            tt.setToothNumber(String.format("%s", t.getToothNumber(m_ToothNumberStandard)));
            
            if (t.isGoldenRatioOn())
            	tt.setToothRatio(String.format("%.2f", t.getBoxRatio()));
            else
            	tt.setToothRatio(String.format("%d %%", (int)t.getBoxRatio()));
            
            Color color = t.getShade();
            String strShade = t.getShadeName();
            
            if((strShade == null || strShade.isEmpty() || strShade.equalsIgnoreCase("custom"))
            		&& color != null) {
            	strShade = String.format("(%d,%d,%d)", color.getRed(), color.getGreen(), color.getBlue());
            }       
            
            tt.setToothShade(strShade);         
            
            list.add(tt);
		}
		
		return list;
	}

	public BufferedImage getAnnotationsImage() {
		return m_AnnotationsImage;		
	}
	
	/** 
	 * Get Smile image without intra image for report generating
	 * 
	 * @return image
	 */
	public BufferedImage getSmileImage() {
		
		BufferedImage img = getImageControl().getImageView().getDisplayImage();
		if(getImageControl().getImageView().getViewImage() == null)
			return img;
		
		// get disp image and copy it into unscaled image with antialiasing
		ImageView view = getImageControl().getImageView();
				
		CDecodedImage current = view.getViewImage();
		new CDecodedImage(current.getCImage());
		BufferedImage disp = current.getDisplayImage(false); // no scale	
			
		BufferedImage burned = new BufferedImage(disp.getWidth(), disp.getHeight(), BufferedImage.TYPE_INT_ARGB);		
		Graphics2D g2 = burned.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		
		g2.drawImage(disp, 0, 0, null);
		
		Rectangle bounds = new Rectangle(0, 0, disp.getWidth(), disp.getHeight());
		g2.setClip(0, 0, disp.getWidth(), disp.getHeight());
		
		SmileArea smilearea = m_Project.getShell().getSmileArea();
		
		if(smilearea != null && smilearea.isVisible()) {
			smilearea = smilearea.copy();
			smilearea.setImage(view);
			smilearea.clearCacheBufferes();
			smilearea.setVisible(true);
 
			smilearea.draw(g2, bounds, view.getZoomFactor());
		}
		
		TeethHolder th = m_Project.getShell().getTeethHolder();
		if(th != null) {
			th = th.copy();
			th.m_forcemac = false;
			th.setVisible(true);
			th.setViewScale(0.10);
			th.setOutlineStyle(true);
			th.setAnnotations(false);
			th.setToothEditEnabled(false);    // no handles when move or resize
			th.setShowEmptyBoxes(false);
			th.setShowOutlines(false);
			th.setSmileArea(smilearea);
			th.calcBoxPoints();
			th.draw(g2, bounds, 0.10);
		}
	
		g2.dispose();

		img = burned;
		
		if(th != null) {
			
			Rectangle r = th.getBoundBox();
			
			int gapX = (int)(r.getWidth() / 2);
			int gapY = (int)(r.getHeight() / 2);
			r.x -= gapX;
			r.y -= gapY;
			r.width += (2 * gapX);
			r.height += (2 * gapY);
			
			if(r.x < 1) r.x = 1;
			if(r.y < 1) r.y = 1;
			if(r.y + r.height > burned.getHeight()) r.height = burned.getHeight() - r.y - 1;
			if(r.x + r.width > burned.getWidth()) r.width = burned.getWidth() - r.x - 1;			
			
			RxLogWriter.LOG.debug("getSmileImage: crop: pos:(" + r.x + "," + r.y + "), size:(" + r.width + "," + r.height + ") ");
			
			img = ImageTools.cropImage(burned, r.x, r.y, r.x + r.width, r.y + r.height, true);
		}
		else {
			img = null;
		}
		
		return img;
	}

	public BufferedImage getTeethImage() {
						
		TeethHolder th = m_Project.getShell().getTeethHolder();		
		if(th == null)
			return null;
		
		// get BlackBox image
		final int w = 800, h = 600;
		BufferedImage img = SmileDesignImageGenerator.getTeethImage2(th, true, w, h, false);	
		return img;
	}
	
	/**
	 * blackbox image for job description
	 * 
	 * @return
	 */
	public BufferedImage getTeethImageA() {				
		
		BufferedImage img = getImageControl().getImageView().getDisplayImage();
		if(getImageControl().getImageView() == null)
			return img;
		
		ImageView view = getImageControl().getImageView();
		BufferedImage disp = view.getViewImage().getDisplayImage(false); // get unscaled image
				
		BufferedImage burned = new BufferedImage(disp.getWidth(), disp.getHeight(), BufferedImage.TYPE_INT_ARGB);		
		Graphics2D g2 = burned.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			
		Rectangle rect = new Rectangle(disp.getWidth(), disp.getHeight());
		
		TeethHolder th = m_Project.getShell().getTeethHolder();
		if(th != null) {
			th = th.copy(); // new clean TeethHolder to draw on
			th.m_forcemac = false;
			th.setVisible(true);
			th.setOutlineStyle(true);
			th.setAnnotations(true);    // draw annotation points
			th.setToothEditEnabled(false);    // no handles when move or resize
			th.setShowEmptyBoxes(false);
			th.setShowBoxes(true);
			th.setShowOutlines(true);
			th.setSimTransparency(0);
			th.setTransparency(0);
			th.setSmileArea(null);
			th.calcBoxPoints();
			th.setTextFadeOut(false);
			
			th.draw(g2, rect, 1.0);
		}
		
		g2.dispose();
		img = burned;
		
		if(th != null) {
			
			Rectangle r = th.getBoundsTeeth();
			double ps = th.getCaliber();
			
			if(ps < 0.001 || ps > 1.0) ps = 0.17142857142857143; // fall back to default calibration
			
			r.x = (int)(r.x - ps * 10.0 * 100.0);
			r.y = (int)(r.y - ps * 10.0 * 100.0);
			r.height = (int)(r.height + ps * 20.0 * 100.0);
			r.width = (int)(r.width + ps * 20.0 * 100.0);
			
			if(r.x < 1) r.x = 1;
			if(r.y < 1) r.y = 1;
			if(r.y + r.height > burned.getHeight()) r.height = burned.getHeight() - r.y - 1;
			if(r.x + r.width > burned.getWidth()) r.width = burned.getWidth() - r.x - 1;			
			
			RxLogWriter.LOG.debug("getSmileImage: crop: pos:(" + r.x + "," + r.y + "), size:(" + r.width + "," + r.height + ") calib: " + ps);
			
			img = ImageTools.cropImage(burned, r.x, r.y, r.x + r.width, r.y + r.height, true);
		}
		else {
			img = null;
		}
			
		return img;
	}

	public BufferedImage getIntraOralImage(boolean bWithTeeth) {
		
		BufferedImage img = null;
		
		if(m_Project == null || m_Project.getShell() == null)
			return img;
		
		if( ((Shell)m_Project.getShell()).getIntraImage() == null)
			return img;
		
		// get image copy
		Shell shell = (Shell)m_Project.getShell();
		img = ((LayerImage)shell.getIntraImage()).getOriginalImage();
		img = ImageTools.createCopy(img);
		
		if( bWithTeeth ) {
			// draw Teeth on Original Image
			TeethHolder th = shell.getTeethHolder();
			if(th != null) {
				th = th.copy(); // new clean TeethHolder to draw on
				
				TeethHolderController controller = new TeethHolderController(null, th);
				
				adjustTeethHolderToIntraImage(th, controller);
				
				controller = new TeethHolderController(null, th);
				th.setContoller(controller);
				
				LayerImage intra = (LayerImage)shell.getIntraImage();
				
				Graphics2D g2d = img.createGraphics();
				SDRenderingHints.setRenderingHints(g2d);
						
				Rectangle bounds = new Rectangle(0, 0, img.getWidth(), img.getHeight());
				th.setTransparency(0);
				th.setShowOutlines(true);
				th.setOutlineStyle(Color.DARK_GRAY);
				th.setViewScale(0.5);
				th.drawSimpleShapeStyle(g2d, bounds, true);
				
				g2d.dispose();
			}
		}				
		
		return img;		
	}
	
	
	BufferedImage getBeforeImage() {		
		return m_BeforeImage;
	}
	
	BufferedImage getBeforeImage(boolean cropped) {
		BufferedImage image = null;
		
		ImageView imageView = getImageControl().getImageView();
		if (imageView != null) {
			
			// get current image
			CDecodedImage cd = imageView.getViewImage();	
			
			// force crop, if necessary
			boolean wasCropped = cd.imageCropEnabled();     // remember image crop
			cd.setImageCropEnabled(cropped);                // apply crop
			
			cd.regenerateImage();
			cd.getDisplayImage(false);
			
			// copy original image			
			BufferedImage img = cd.getProcessedImage();
			if (img == null)
				img = cd.getOrigImage();
				
			if (cropped)
				image = cd.getImageCroppedImage(img, false);
			else
				image = img;			
			
			// copy image data using the bit depth of the original image
			int bitsPerPixel = ImageTools.getBitDepth(cd.getOrigImage());		
			image = ImageTools.copyImageData(image, null, bitsPerPixel);
						
			// switch back to previous state
			cd.setImageCropEnabled(wasCropped);
			
			// replay annotations to restore the cloned image regions
			CloneBrushListener.replayAnnotations(cd);
		}
		
		return image;		
	}
 

	private String m_LabReportClinic = new String("");
	private String m_LabReportComments = new String("");
	private UndoManager m_UndoManager;
	ObjectBrowserPanel m_ObjectBrowserPanel;
	ObjectBrowserPanel m_ObjectBrowserIO;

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
		dlg.setReportDataProvider(new ReportDataProvider() {
			@Override
			public SmileDesignReportData getReportData() {
				// get data for dialog from provider
				SmileDesignReportData data = createReportContent();
				return data;
			}
		});
		dlg.setVisible(true);

		if (dlg.getReturnValue() == 0) {
			File file = dlg.getFile();
			if (file != null && file.exists()) {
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

	 
	public void onCloseShell() {
		// finish current control and store data for selected image
		saveImageViewPosition();
		finishCurrentControl();
		
		// unregister all controllers
		releaseAllCurrentControls();
	}
	
	/**
	 * initializes the undo manager
	 */
	public void enableUndoManager() {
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

		if (m_UndoManager == null || smileArea == null || m_Project == null || m_Project.getShell() == null)
			return;
		
		// prepare controllers for undo
		SmileArea sa = ( SmileArea )smileArea;
		sa = sa.copy();
		sa.setContoller( null );
		// prepare old values
		SmileArea saOld = m_Project.getShell().getSmileArea();
		if( saOld != null ) {
			saOld = saOld.copy();
			saOld.setContoller( null );
		}
		if( DEBUG ) RxLogWriter.LOG.debug( "SmileDesignUI::createUndoCommandDeleteSmileArea() - create Undo Object: " + sa.getUUID() );
		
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

		TeethHolder th = shell.getTeethHolder();
		if( th != null ) th.setSmileArea( smile );
		onEnableController(imageControl, m_Controller, 101 );

		imageControl.getImagePanel().repaint();

		// enable the like buttons
		setButtonState( 102, true );
		// disable teeth buttons
        showTeeth(false);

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
				th.setSmileArea( null );
            }
			
            SmileArea smile = (SmileArea) cmd.getValue( "UndoValue" );
            if( smile == null ) return;
            smile = smile.copy();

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
            smile = smile.copy();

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
		sa = sa.copy();
		sa.setContoller(null);
		// prepare old values
		SmileArea saOld = m_Project.getShell().getSmileArea();
		if (saOld != null) {
			saOld = saOld.copy();
			saOld.setContoller(null);
		}
		if (DEBUG) RxLogWriter.LOG.debug("SmileDesignUI::createUndoCommandCreateSmileArea() - create Undo Object: " + sa.getUUID());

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
		if( th == null ) return;
		th = th.copy();
		th.setContoller( null );
		TeethHolder oldTh = m_Project.getShell().getTeethHolder();
		if( oldTh != null ) {
			oldTh = oldTh.copy();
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
		if( oldth != null ){
			oldth = oldth.copy();
			oldth.setContoller( null );
		}
		// prepare controllers for undo
		if( th != null ){
            tmp = th.copy();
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
        if (bUndo) {
			RxLogWriter.LOG.debug( "SmileDesignUI::createUndoCommandDeleteTeeth() - THC UNDO" );

			ImageControl imageControl = getImageControl();
			Shell shell = (Shell) m_Project.getShell();
			TeethHolder th = shell.getTeethHolder();
			
			replaceTeethHolder( th, (TeethHolder) cmd.getValue( "UndoValue" ) );
			
			imageControl.getImagePanel().repaint();
			shell.setModified();
    		imageControl.repaint();
		}
		else {
			ImageControl imageControl = getImageControl();
			Shell shell = (Shell) m_Project.getShell();
			TeethHolder th = shell.getTeethHolder();

			replaceTeethHolder(th, (TeethHolder) cmd.getValue( "Value" ));

			if (DEBUG) RxLogWriter.LOG.debug("SmileDesignUI::createUndoCommandDeleteTeeth() - THC REDO");
			imageControl.getImagePanel().repaint();
			shell.setModified();
    		imageControl.repaint();
		}
	}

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
			if (UndoTH != null && th != null) {
				RxLogWriter.LOG.debug("THC CREATE UNDO: restore TH :"+(UndoTH!=null?UndoTH.getUUID():"null"));
				replaceTeethHolder(th, UndoTH);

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

			if (thRedo == null) {
				RxLogWriter.LOG.debug("THC REDO: remove current TH :"+(th!=null?th.getUUID():"null"));	
				shell.removeTeethHolder();
			}

			if (thRedo != null) {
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

	private void createUndoCommandSliders(JSlider slider, int valNew, int valOld) {
		if (m_UndoManager == null) {
			return;
		}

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
		m_UndoManager.addCommand(cmd, 1);
	}

	public UndoManager getUndoManager() {
		return UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN");
	}

	public void setTestImage(CDecodedImage cd, CDecodedImage cd2) {
		
		ImageControl c = getImageControl();
		
		c.setImage(cd, true,true);	
		
	
		Shell shell = null;
		if (m_Project == null) {
			m_Project = new Project(this);
			m_ProjectImageBrowser.setProject(m_Project);
		}

		// create the smile photo layer image
		LayerImage li = new LayerImage(cd.getOrigImage());
		li.setType(0);
		li.updateDisplayImage();

		// set custom image
		CDecodedImage cdImage = li.getDecodedImage();
		CImage cimg = cdImage.getCImage();
		cimg.setSmileDesignSmilePhotoImage();
		
		RxLogWriter.LOG.debug("setTestImage - createShell");
		shell = (Shell) m_Project.createShell();
		shell.addImage(li, true);

		RxLogWriter.LOG.debug("setTestImage - new shell : "+shell.getId());

		ImageControl ctrl = getImageControl();
		onSelectImage(shell);
		ctrl.zoomToFit();
		
		/* simulate loading of the intraoral image */
		LayerImage intraImage = new LayerImage(cd2.getOrigImage());
		intraImage.setType(1);
		intraImage.updateDisplayImage();

		intraImage.setIntraImageOffset(2759.19, 1593.3);
		intraImage.setIntraImageAngle(0.0900000000000);
		intraImage.setIntraImageScale(1.1155834068072685);
		intraImage.setIntraImageRotationPointX(974);
		intraImage.setIntraImageRotationPointY(828);

		ArrayList<Point> facePoints = new ArrayList<Point>();
		facePoints.add(new Point(1669, 1690));
		facePoints.add(new Point(3410, 1590));

		intraImage.setMappingPointsFace(facePoints);

		ArrayList<Point> intraPoints = new ArrayList<Point>();
		intraPoints.add(new Point(974, 828));
		intraPoints.add(new Point(2536, 889));
		intraImage.setMappingPointsIntra(intraPoints);

		/* set the image id and show intraoral */
		CDecodedImage cdImageIntra = intraImage.getDecodedImage();
		CImage cimgIntra = cdImageIntra.getCImage();
		cimgIntra.setSmileDesignIntraPhotoImage(cimg.getImageID());
		shell.addImage(intraImage);
		updateImageBrowserUI();
		onShowIntraOral(1);
	}
	

	protected void onExportSTL() {
		if ( !m_PermissionService.authorizedForExport() )
			return;
		if ( !isImageOpen() )
			return;
		
		UITools.setSystemLookAndFeel();

		File chosenFile = null;
		String lastUsedFolder = "";
		Preferences prefs = Preferences.userRoot().node(getClass().getName());

		{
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
				String folderName = jfc.getSelectedFile().getAbsolutePath();
				prefs.put("Romexis.SmileDesign.LastUsedFolder", folderName);
			}

		}
		
		UITools.setRomexisLookAndFeel();
		if(chosenFile != null){
		String filename = chosenFile.getAbsolutePath();
        if (!filename.toLowerCase().endsWith(".stl")){
        	filename += ".stl";
        }
		
		exportSTL(filename);
		}
	}

	public void exportSTL(String filename){
		if ( m_Project == null ||m_Project.getShell() == null )
			return;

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
	

	private void closeAllDialogs() {
		try {
			if ( m_ImageFrame != null ) {				
				LinkedList<ImageControl> controlList = m_ImageFrame.getImageControls();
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
	
	private final String OB_SILHUETTE = "SD_SILHUETTE";
	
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
			
			
			m_ObjectBrowserPanel.addGroup( m_ObjectBrowserSilhuetteGroup);
			m_ObjectBrowserPanel.add(Box.createVerticalStrut(8));
			
			m_ObjectBrowserPanel.addGroup(m_ObjectBrowserIOGroup);
			
			m_ObjectBrowserPanel.addGroup(m_ObjectBrowserSmileGroup);
			HidingToolPanel m_HidingPanel = m_ImageFrame. getHidingToolPanel("TP.SMILE_DESIGN");
			m_HidingPanel .addPanel(m_ObjectBrowserPanel);
			m_HidingPanel.setPanelActionListener(m_ObjectBrowserPanel);	
			m_ObjectBrowserPanel.setParent(m_HidingPanel );	
		}
		m_ObjectBrowserPanel.onContentChanged();		
	}
	
	private  void onCreateTeethHolderWithFacialAnalysis()  {		

		if ( m_Project== null || m_Project.getShell() == null)
			return;
		
		int type = 113; // facial analysis silhouette command
		String uuid = new String();// no UUID for the library - used for Facial Analysis
		
		boolean bTeethHolderAlreadyExits = m_Project.getShell().getTeethHolder() != null; 
		onTeethHolderCreate(type, uuid, !bTeethHolderAlreadyExits);

		finishCurrentControl();		
		
	}
	
	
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

	public void showTeethLibraryDialog(boolean visible) {
		if ( visible ) {
			if ( m_TeethLibraryList == null || m_TeethLibraryList.getParentFrame() != getDialogParent() ) {
				closeTeethLibrary(); //close library for previous parent
				createTeethLibraryDialog(getDialogParent());
			}
		}
		if (m_TeethLibraryList != null)
			m_TeethLibraryList.setVisible(visible); 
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
		TeethLibraryUI lib  = TeethLibraryUI.getInstance();		
		lib.setApp(m_App);
		lib.setFrame(frame);
		if ( m_TeethLibraryList == null ) {
			m_TeethLibraryList = lib.createTeethListDialog( true);
			lib.addActionListener(new ITeethLibrarySelectionListener() {
				@Override
				public void onSelected(TeethLibraryUI.TeethLibraryElement t) {
					if ( !isImageOpen() )
						return;
					RxLogWriter.LOG.debug("SmileDesignUI: got selection from Library: " + t.title + " shapeId: " + t.shapeId );
					// selected state, silhouette from library command
					onTeethHolder(1, 118, t.shapeId);
				}				
			});
		}
		
	}

	public void setTeethEditModeOff() {
		onDisableController(m_TeethHolderController, m_TeethContolPaintListener);
		finishCurrentControl();
		if ( m_TeethContolPaintListener != null &&  m_ImageControlHandler != null )
		{
			m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
		}		
	}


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
	
	public void setUpperLipShadowSliderValue(int val) {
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
		if ( m_UndoManager == null  ) {
			m_UndoManager = getUndoManager();
		}
		if ( m_UndoManager != null)
			m_UndoManager.RedoLast();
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
		source.setSelected(false);
		source.repaint();
		source = null;
		ImageControl ctr; 
		
		if ( m_UndoManager == null  ) {
			m_UndoManager = getUndoManager();
			ctr = getImageControl();
			ctr.getImagePanel();
			if ( m_UndoManager.getUI() instanceof UndoManagerDropDownListUI) {
				UndoManagerDropDownListUI ui = (UndoManagerDropDownListUI)m_UndoManager.getUI();				
				ui.setParent(ctr); // temporary make ImageControl the parent
			}
		}
		if ( m_UndoManager != null) {
			final UndoManager undoManager = m_UndoManager;
			ctr = getImageControl();
			if ( m_UndoManager.getUI() instanceof UndoManagerDropDownListUI ) {
					UndoManagerDropDownListUI ui = (UndoManagerDropDownListUI)undoManager.getUI();
					if ( ui != null)
						ui.setParent(ctr.getImagePanel()); // set the ParentUI explicitly
			}
			if (ctr != null){
					final ImageControl imageControl = ctr;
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
