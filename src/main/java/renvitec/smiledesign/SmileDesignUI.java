package renvitec.smiledesign;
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

public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener
{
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
	private JPanel m_FadePanel;
	private FadeBoxPanel m_FadeBoxPanel;
	private JPanel m_VolumePanel;
	private JPanel m_ImportTaskPanel;
	SmileDesignImageList m_ProjectImageBrowser;
	JSlider m_TransparencySlider;
	JSlider m_SimTransparencySlider;
	JSlider m_SimTempSlider;
	JSlider m_TransparencyIntraSlider;
	public Project m_Project;
	private IControl m_TeethControl;
	private IControl m_SmileAreaControl;
	private IControl m_IntraControl;
	private IControl m_Control;
	private IController m_Controller;
	private ImageControlHandler m_ImageControlHandler = null;
	private IImageControlPaintListener m_ControllerPaintListener;
	private ImagePaint m_TeethContolPaintListener;
	private ImagePaint m_SmileAreaPaintListener;
	private ImagePaint m_IntraContolPaintListener;
	private SmileDesignCadCamExport m_CadCamExport;
	private final String LAST_USED_FOLDER = "Romexis.SmileDesign.LastUsedFolder";
	/**
	 * Layering follows the numeric values, not the declaration order. ZORDER_TEETHOLDER is 40,
	 * while ZORDER_SMILEAREA, declared after it, is 30.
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
	 * This default is always overwritten in createMainPanel.
	 */
	private String m_ToothNumberStandard = new String("FDI");
	SmileDesignDB m_DB;
	private IImageControlPaintListener m_TeethContollerPaintListener;
	private ControlWithPointsController m_SmileAreaController;
	private TeethHolderController m_TeethHolderController;
	private IImagingServices m_ImagingService;
	private IPermissionService m_PermissionService;
	private int m_TeethShapeStyle = 113;
	private String m_TeethShapeID = ResImg.L_STANDARD;
	private final int m_SortMode = 1;
	private boolean m_ImageOpen = false;
	private JPopupMenu m_TeethLibraryPopup;
	private TeethSelectionListDialog m_TeethLibraryList;
	private int m_WhiteningSliderValue = 100;
	private int m_HighlightsSliderValue = 100;
	private int m_BrightnessSliderValue = 30;
	private int m_UpperLIpShadowSliderValue = 0;
	private int m_BackTeethShadowSliderValue = 0;
	private BufferedImage m_ExportImage;
	private BufferedImage m_AfterImage;
	private BufferedImage m_SmileAreaImage;
	private BufferedImage m_AnnotationsImage;
	private BufferedImage m_BeforeImage;
	public static boolean DEBUG = false;

	/**
	 * Forwards the image control's paint and scale callbacks to one IControl. With a null control,
	 * both callbacks do nothing.
	 */
	final class ImagePaint implements IImageControlPaintListener
	{
		public ImagePaint(Shell shell, ImageControl imgControl,IControl ctrl)
		{
			m_Shell = shell;
			m_ImageControl = imgControl;
			m_Control = ctrl;
		}
		

		@Override
		public String toString()
		{
			String s0 = "";
			if (super.toString() != null)
				s0 = super.toString();			
			String s1 = (m_Shell != null) ? String.format("%d",m_Shell.getId()):"null";
			String s2 = (m_Control !=null) ? m_Control.getClass().getSimpleName(): "null" ;
			String s3 = (m_ImageControl !=null) ? m_ImageControl.getClass().getSimpleName(): "null" ;
			// Includes zorder, and ends with a newline so that several listeners print one per
			// line.
			String str = String.format("%s: Shell: %s, CTRL:%s, IMG_CRL:%s zorder: %d\n",s0,s1,s2,s3,zorder);
			return str;
		}

		@Override
		public void imageContolPaint(ImageControlPaintData g) 
		{
			if (m_Control != null)
			{
				// The hints are set on the passed Graphics2D on every paint, before drawing. They
				// stay set on that object after this returns.
				g.g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
				g.g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g.g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
				g.g.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
				m_Control.draw(g.g, g.rect,g.scale);
			}
		}

		@Override
		public void imageContolScale(double scale)
		{			
			if (m_Control != null)
				m_Control.setViewScale(scale);
		}		

		Shell m_Shell;
		IControl m_Control;
		ImageControl m_ImageControl;
		int zorder = 0;
	}
	
	/**
	 * Only the panel, its hide listener and the database are created here. m_App is dereferenced
	 * in createMainPanel, so it must be set before that call.
	 */
	public 	SmileDesignUI(SmileDesignModule parent)  
	{		
		m_Panel = new JPanel();	
		m_Panel.setBorder(BorderFactory.createEmptyBorder());
		m_Panel.setOpaque(false);
		m_Panel.addComponentListener(new ComponentAdapter() 
		{		
			
		      // When the panel is hidden, the frame goes back to default mode. The adjustment
		      // dialog gets onOK before it is hidden, and the remaining dialogs are closed after
		      // that.
		      @Override
		      public void componentHidden(ComponentEvent e) 
		      {
		    	  RxLogWriter.LOG.debug("SmileDesign::hidden");
		    	  if (m_ImageFrame != null)
		    		  m_ImageFrame.setDefaultMode();
		    	  if (m_ImageAdjustmentDlg != null && m_ImageAdjustmentDlg.isVisible())
		    	  {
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
	   * This panel doubles as m_VolumePanel. Every callback returns at once until m_ImageFrame
	   * exists. The prepare methods call prepareToResize, and the set methods call
	   * afterResize(true) and then repaint.
	   */
	  private class ResizePanelListener extends JPanel implements FadeBoxPanelResizeListener
	  {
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

	public void createMainPanel(JPanel panel) 
	{
		m_VolumePanel = new ResizePanelListener();	
		m_VolumePanel.setLayout(new BoxLayout(m_VolumePanel, BoxLayout.Y_AXIS));
		m_VolumePanel.setAlignmentX(0.0f);
		m_VolumePanel.setAlignmentY(0.0f);
		
		panel.setOpaque(false);
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		
		
		createFadePanel();

		m_ImportTaskPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ImportTaskPanel.setOpaque(false);
		createImportTasksPanel(m_ImportTaskPanel);
		
		JPanel tempexport = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		tempexport.setOpaque(false);
		tempexport.add(Box.createVerticalGlue());			
		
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
		// A block increment of 1 makes page scrolling move a single pixel.
		sp1.getVerticalScrollBar().setBlockIncrement(1);
		
		sp1.getVerticalScrollBar().setOpaque(true);
		sp1.getHorizontalScrollBar().setOpaque(true);
		// The export column's maximum size is pinned to its minimum size, so the Y-axis BoxLayout
		// does not stretch it.
		Dimension d = new Dimension(tempexport.getMinimumSize());
		tempexport.setMaximumSize(d);
		tempexport.invalidate();
		sp1.invalidate();
		sp1.validate();

		JPanel sp2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		sp2.add(sp1);
		sp2.add(Box.createVerticalGlue());
		
		m_ProjectImageBrowser = new SmileDesignImageList(m_App,  m_ImportTaskPanel);
		
		createFadeBoxPanel(m_FadePanel, m_ProjectImageBrowser.getPanel(), sp2);		
		
		panel.add(m_FadePanel);		
		
		m_ImageFrame = new MainImageFrame(m_App.getMainFrame(), m_ImagingProxy, m_BaseProxy, this, m_App, this);
		
		m_ImageFrame.setImageLayout();
		
		m_ImageFrame.addImageFrameListener( new IImageFrameListener() 
		{
			@Override
			public void studyChanged(CStudy study) 
			{
				
			}
			
			// Any change to the open image list throws away all undo history. If the project's
			// face image is no longer in the list, the dialogs and the shell are closed too.
			// Exceptions are only logged, so they never reach the frame that fires this.
			public void imageListChanged(LinkedList<CDecodedImage> imageList)
			{
				try {
					
					UndoManager mgr = getUndoManager();
					if (mgr != null && mgr.getUI()!= null)
					{
						mgr.DisposeAll();
					}
					// getShell is called only after the count check, so a project with no shells
					// is skipped.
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
		m_TransparencySlider = new JSlider(); 
		m_TransparencySlider.setOpaque(false);
		m_TransparencySlider.setToolTipText(ResImg.L_TEETH_TRANSPARENCY);
		// This is half the range width, not min plus half, so it is the true midpoint only while
		// the minimum is 0. With the default range 0..100 it gives 50.
		m_TransparencySlider.setValue((m_TransparencySlider.getMaximum() - m_TransparencySlider.getMinimum()) / 2);
		// The listener is added after setValue, so the initial value does not reach the handler.
		// Later changes are ignored while no image is open.
		m_TransparencySlider.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e) 
			{
				if (isImageOpen())
					onTransparencySliderChange(e);
			}
		});
		m_SimTransparencySlider = new JSlider(); 
		m_SimTransparencySlider.setOpaque(false);
		m_SimTransparencySlider.setToolTipText(ResImg.L_SIMULATION_TRANSPARENCY);
		// Simulation transparency starts at 0, unlike the other sliders, which start at the
		// midpoint.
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
		// This takes its midpoint from m_TransparencySlider's range, not its own. Both use the
		// default JSlider range of 0..100, so the start value is still 50.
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
		
		// The sliders must exist before this call, because the frame receives them here.
		m_ImageFrame.createSmileDesignButtons(createButtonAction(), m_TransparencySlider,m_TransparencyIntraSlider,m_SimTransparencySlider, m_SimTempSlider);
		
		m_ImageAdjustmentDlg = new ImageAdjustment(m_App.getMainFrame(), m_Panel, m_App, m_ImageFrame, true);
		// In black mode a plain panel is used. Otherwise a gradient panel is used, and only it
		// gets the GREY1 background.
		JPanel controlpanel = (FadeBoxPanel.m_BlackMode == true)? new JPanel():new GradientJPanel(LAFConstants.GREY1, false, false, 0, 0, 8, LAFConstants.GREY2);
		if (FadeBoxPanel.m_BlackMode != true)
			controlpanel.setBackground(LAFConstants.GREY1);
		controlpanel.setLayout(new BoxLayout(controlpanel, BoxLayout.X_AXIS));
		JPanel controlpaneli = m_ImageAdjustmentDlg.getInnerPanel();
		controlpaneli.setBorder(BorderFactory.createEmptyBorder());
		controlpanel.setAlignmentX(controlpaneli.getAlignmentX());
		controlpanel.setAlignmentY(controlpaneli.getAlignmentY());
		
		controlpanel.setOpaque(false);
		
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
		JScrollPane sp = PanelFactory.wrapInAScrollPane(controlpaneli, true);
		sp.setWheelScrollingEnabled(true);
		// Scrolling moves 16 pixels per unit and 100 per block.
		sp.getVerticalScrollBar().setUnitIncrement(16);
		sp.getVerticalScrollBar().setBlockIncrement(100);
		controlpanel.add(sp);
	
		// The adjustment column cannot shrink below the dialog's panel width plus 4 pixels. A
		// height of 0 leaves the height unconstrained.
		controlpanel.setMinimumSize(new Dimension(m_ImageAdjustmentDlg.m_PanelWidth+4,0));
		innerPanel.add(controlpanel);
		
		// The index of controlpanel inside innerPanel is looked up rather than hard-coded. With
		// the current layout it is 2 (innerYPanel, strut, controlpanel), and it stays correct if
		// components are added before it. If controlpanel is not found, the index stays 0.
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
		m_ImageFrame.setAdjustmentControl(m_ImageAdjustmentDlg, controlpanel, imageAdjustmentDlgParent, imageAdjustmentDlgParentIndex);
		// This runs after setAdjustmentControl, so the frame already knows the adjustment panel
		// and its slot.
		m_ImageFrame.frameMoved();
		m_VolumePanel.add(innerPanel );

		
		// The Smile Design buttons start disabled once the layout is built.
		disableSmileDesignButtons();
		
		// The numbering standard is ADA only when this setting equals "US", ignoring case. A null
		// value or any other value gives FDI.
		String country = RxSettings.getGS(61, "");
		if (country != null && country.equalsIgnoreCase("US"))
		{
			m_ToothNumberStandard = new String("ADA");
		}
		else
		{			
			m_ToothNumberStandard = new String("FDI");
		}

		addObjectBrowser();
		
		registerCommands();

	}
	  
	 LinkedList<AbstractButton> m_ImportButtons = new LinkedList<AbstractButton>();
	 LinkedList<AbstractButton> m_OutputButtons = new LinkedList<AbstractButton>();
	 LinkedList<AbstractButton> m_ExportButtons = new LinkedList<AbstractButton>();

}
