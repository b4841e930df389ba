package belsatec.ui;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import belsatec.implant.ActionStateChangeEvent;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ImplantActionController;
import belsatec.implant.ImplantControl;
import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.tools.STLSplitter;
import belsatec.types.FlashlightSettings;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxTextField;

import cyrerex.LAFConstants;
import ralradex.tools.RxLogWriter;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CImplant;

/**
 * Image frame panel that hosts a single image view, its toolbars, its popup menu,
 * its mouse and wheel listeners, and its border and cursor handling.
 */
public class ImageControl extends JPanel implements IAdjustListener, IUndoListener, 
	ActionStateChangeListener, ModelChangeListener {		
	
	private class ImageCtrlAdapter extends ComponentAdapter
	{
		@Override
		public void componentResized(ComponentEvent e)
		{
			// A resize runs the same frameMoved() as a move, but only after the contents are
			// resized and repainted.
			acceptAdjustment();
			resizeContents();
			repaintFrame();
			frameMoved();
		}

		@Override
		public void componentMoved(ComponentEvent e) 
		{
			frameMoved();
		}
	}
	
	//---------------------------------------------------------------
	//				Zoom In Listener... 
    //---------------------------------------------------------------

    private final class ZoomInListener extends ImgListener 
    {
        @Override
        public void mouseClicked(MouseEvent e) 
        {
            if(m_ImageView != null)
            {
                // Left button passes 1 and any other button passes 2. The zoom-out listener swaps
                // these values, so a right click does the opposite of the selected tool.
                int zoomType = SwingUtilities.isLeftMouseButton(e)? 1: 2;
                if (m_ImageView.zoom(e.getX(), e.getY(), zoomType)) 
                {                    
                    repaintFrame();
                    updateOverview();
                    // The flag is set only when zoom() reports that it changed the view.
                    m_ZoomFactorChanged = true;
                }
            }
        }
    }

    //---------------------------------------------------------------
    //				Zoom Out Listener... 
    //---------------------------------------------------------------

    private final class ZoomOutListener extends ImgListener 
    {
        @Override
        public void mouseClicked(MouseEvent e) 
        {
            if(m_ImageView != null)
            {
                int zoomType = SwingUtilities.isLeftMouseButton(e)? 2: 1;
                if (m_ImageView.zoom(e.getX(), e.getY(), zoomType)) 
                {                    
                    repaintFrame();
                    updateOverview();
                    m_ZoomFactorChanged = true;
                }
            }
        }
    }

    //---------------------------------------------------------------
    //				Stack Mouse Wheel Listener... 
    //---------------------------------------------------------------
	
	private final class StackMouseWheelListener implements MouseWheelListener
	{
		@Override
		public void mouseWheelMoved(MouseWheelEvent mwe) 
		{
			if(m_StackScrollBar != null && m_StackScrollBar.isEnabled())
			{
				// Each event moves exactly one slice, whatever the rotation size.
				// JScrollBar.setValue keeps the value inside the bar's range.
				m_StackScrollBar.setValue(m_StackScrollBar.getValue() + (mwe.getWheelRotation() > 0 ? 1: -1));
			}
		}		
	}
	
    //---------------------------------------------------------------
    //				Magnifier Listener... 
    //---------------------------------------------------------------

    private final class MagnifierListener extends ImgListener 
    {
        @Override
        public void mouseEntered(MouseEvent e) 
        {
        }

        @Override
        public void mouseExited(MouseEvent e) 
        {
            if (m_ImageView != null) 
            {
                // -1 marks the pointer as outside the image panel.
                m_X = m_Y = -1;
                repaintFrame(false);
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) 
        {
            if (m_ImageView != null) 
            {
                m_X = e.getX();
                m_Y = e.getY();
                repaintFrame(false);
            }
        }
        
        @Override
        public void mouseReleased(MouseEvent e) 
        {
            if (SwingUtilities.isRightMouseButton(e) && e.getClickCount() == 1)
            {
                // Only a single right click cycles the magnifier mode through 0 to 4, wrapping
                // back to 0.
                m_MaginifierMode = (m_MaginifierMode + 1) % 5;
                repaintFrame(false);
            }
        }
    }

    //---------------------------------------------------------------
    //				Flash Mouse Wheel listener... 
    //---------------------------------------------------------------

    private final class FlashMouseWheelListener implements MouseWheelListener 
    {
        @Override
        public void mouseWheelMoved(MouseWheelEvent mwe) 
        {
            int w = getWidth();
            int h = getHeight();
            int m = Math.min(w, h);
            m = Math.max(0, m);
            // Each wheel notch changes the flashlight size by scroll amount times rotation times
            // 5, so a scroll amount of 3 and one notch down adds 15 pixels. The result is clamped
            // to the range 80 to the smaller panel side.
            m_SubImgSize = m_SubImgSize + mwe.getScrollAmount() * mwe.getWheelRotation() * 5;
            int nMaxSize = (int)(m * 1.0);
            if (m_SubImgSize >= nMaxSize) 
            {
                m_SubImgSize = nMaxSize;
            }
            // The lower bound is applied last, so it wins. A panel only 60 pixels high still gets
            // a size of 80.
            if (m_SubImgSize < 80)
            {
                m_SubImgSize = 80;
            }

            repaintFrame(false);
            updateOverview();
        }
    }


    boolean m_IsFullScreenMode = false;

    public static final double MIN_WEIGHT = 0.5;

    private IImagingProxy m_ImagingProxy;
    
    protected ImageView        m_ImageView;
    
    // support for image stacking...
    private ArrayList<ImageView> m_ImageViewStack = new ArrayList<ImageView>();
    
    protected ImagePanel        m_ImagePanel;
    protected TitlePanel        m_TitlePanel;
    protected TitlePanel		m_SmileDesignPanel;
    private JPanel              m_PrevNextPanel;
    private JPanel              m_PrevNextStudyPanel;
    private JPanel				m_AnnotationPanel;
    private RxTextField				m_AnnotationWidth;
    private JPanel				m_AnnotationColor;
    private CAnnotation			m_AnnotationSelection;
    
    private JPanel				m_ToolBarPanel;
    private JPanel				m_ToolBar;
    private JPanel				m_SmileDesignToolBar;
    private JPanel				m_EastPanel;
    private JPanel              m_StudyToolBarPanel;
    private JPanel              m_SmileDesignToolBarPanel;
    protected JPopupMenu        m_PopupMenu;

    private int                 m_IpToolBarHeight;
    
   
    private JButton             m_ButtonMaximizeFullScreen;
    private JButton             m_ButtonMaximize;
    private boolean				m_Maximized;    

    protected JButton	m_ButtonUndo;
    protected JButton   m_ButtonRedo;
    private JButton       m_ButtonClose;
    
    protected JButton	m_ButtonZoomToFit;
    protected JButton	m_ButtonProperties;
    protected JButton   m_ButtonDiagnosis;    
    
    protected JButton   m_UnsharpButton;    

    protected JToggleButton m_ButtonPseudoColors;
    protected JToggleButton m_ButtonOptimizeContrast;

    protected JButton m_ButtonRotate;

    protected JButton   m_ButtonCopyToClipboard;
    
    private LinkedList<AbstractButton>     m_Buttons;

    private AdjustmentDlg		m_AdjustmentDlg;

    public OverviewDlg          m_OverviewDlg;   
    
    public ImageOpHistoryDlg	m_ImageOpHistoryDlg;

    public boolean              m_ShowTitlePanel;

    
    private boolean             m_PaintSelection;
    private boolean             m_PaintImageDate;
    private boolean             m_PolyMeasure;
    
    private int                 m_X;
    private int                 m_Y;

    private int                 m_Row;
    private int                 m_Col;

    public MultiImageFrame      m_Parent;
    protected Frame				m_ParentFrame;

    // mouse listeners...
    private ImgListener         m_CurrentListener;  // current listener of ImagePanel image events...

    private ZoomInListener      m_ZoomInListener;

    private ZoomOutListener     m_ZoomOutListener;

    private PanListener         m_PanListener;

    private MagnifierListener   m_MagnListener;

    private FlashlightListener  m_FlashListener;
    /**
     * Starts below the 80 pixel minimum. The first wheel event in flashlight mode raises it to at
     * least 80.
     */
    private int                 m_SubImgSize        = 10;

    private DrawListener        m_DrawListener;

    private ROIListener         m_ROIListener;

    private ImplantAddListener  m_ImplantAddListener;

    private CalibrationListener m_CalibrationListener;

    private AnnotationListener  m_AnnotationListener;

    private AdjustmentListener	m_AdjustmentListener;

    private CephFilterListener  m_CephFilterListener;

    private ProfileListener  m_ProfileListener;


    private UndoController                  m_UndoController;
    
    // mouse wheel listeners...
    private ZoomMouseWheelListener          m_ZoomMouseWheelListener;
    private FlashMouseWheelListener         m_FlashMouseWheelListener;
    private StackMouseWheelListener			m_StackMouseWheelListener;

   
    private OptContrastListener    m_OptContrastListener;

    private FlashlightSettings     m_FlashSettings;

    private BufferedImage          m_FlashBufferBig;
    private BufferedImage          m_FlashBufSmall;
    private BufferedImage          m_FlashBufColor;

    /**
     * Defaults for the per-control sharpen radius and amount below.
     */
    protected final static int SHARPEN_FILTER_RADIUS = 3;
    protected final static double SHARPEN_FILTER_AMOUNT = 1.3;
    private int m_nSharpenFilterRadius = SHARPEN_FILTER_RADIUS;
    private double m_SharpenFilterAmount = SHARPEN_FILTER_AMOUNT;

    private int                    m_MaginifierMode = 0;

    private static Cursor          m_ZoomInCursor;
    private static Cursor          m_ZoomOutCursor;
    private static Cursor          m_MagnifierCursor;
    private static Cursor          m_DrawingCursor = new Cursor(Cursor.CROSSHAIR_CURSOR);
    private static final Cursor    m_SelectionCursor = ResImg.getCursor("c_select_object.gif");   
    private static Cursor          m_AdjustmentCursor;    
    private static Cursor m_HandCursor = ResImg.getCursor("c_hand.gif");
    
    private boolean				   m_ZoomFactorChanged;
    
    protected boolean			   m_AllowIPoperations = true;
    protected boolean			   m_RefreshMainFrame = false;
    
    private JScrollBar			   m_StackScrollBar;  
    
    /**
     * Static, so sketch colour and width are shared by every ImageControl.
     */
    private static Color     m_SketchColor = null;
    private static double    m_SketchWidth = -1.0;
    
    private int					   m_StackIndex = -1;
    
    private ImplantActionController m_ActionController;
    
    private STLSplitter		m_STLSplitter;
    
    private ImgPropertiesDlg m_PropertiesDlg;

	private ImageControlHandler m_ImageControlHandler;

	private static final Color BORDER_COLOR = LAFConstants.BACKGROUND;

	private boolean m_SetBorder;
	
	
	/**
	 * Static, so this index is shared across all instances.
	 */
	private static int m_toolBarIndex = 0;
	
	public boolean SMILEDESIGN;

	private boolean isPopup = false;

	private MouseAdapter m_M1Listener;
 
    public ImageControl(Frame parentFrame, MultiImageFrame parent, boolean setBorder, boolean showTitlePanel, int row, int col) 	
    {
    	// Delegates with smile design mode off.
    	this(parentFrame,parent,setBorder,showTitlePanel,row,col,false);
    }
    	
    
    public ImageControl(Frame parentFrame, MultiImageFrame parent, boolean setBorder, boolean showTitlePanel, int row, int col, boolean smiledesign) {
    	
    	 SMILEDESIGN = smiledesign;
    	 
        m_ImageView = null;
        
        m_ParentFrame = parentFrame;
        m_Parent = parent;
        if(m_Parent != null)
        {
        	// The imaging proxy is taken from the parent once here and stays null when there is no
        	// parent.
        	m_ImagingProxy = m_Parent.getImagingProxy();
        }
        m_Row = row;
        m_Col = col;

        m_ShowTitlePanel = showTitlePanel;
        
        m_SetBorder = setBorder;

        setLayout(new BorderLayout());
        
        // create undo controller & register listener(s)...
        m_UndoController = new UndoController();
        m_UndoController.addListener(this);
        
        // The toolbars and popup menu are created only for controls that show a title panel. Other
        // code must allow for them being absent.
        if (m_ShowTitlePanel) 
        {
            createToolbarPanel();
            createIpToolbar();
            createPopupMenu();
        }

        m_ImagePanel = new ImagePanel();
        m_ImagePanel.setBackground(new Color(0xFF37373C)); // Dark gray

        if(FadeBoxPanel.m_BlackMode)
        {
            m_ImagePanel.setOpaque(false);
            setOpaque(false);
        }
        // The title panel starts hidden with its buttons disabled. It exists only when titles are
        // shown and isVoid() is false.
        if (m_ShowTitlePanel && !isVoid()) 
        {
        	m_TitlePanel = new TitlePanel();
        	
        	add(m_TitlePanel, BorderLayout.NORTH);
        	m_TitlePanel.setVisible(false); // make title panel invisible (on the moment);
        	
        	enableButtons(false);
        }

        add(m_ImagePanel, BorderLayout.CENTER);

        // The setBorder() call below is the body of this if, even though blank lines separate
        // them.
        if(setBorder) 

        	setBorder();

        
        addComponentListener(new ImageCtrlAdapter());
        m_FlashSettings = new FlashlightSettings();        
        
        if(!m_ShowTitlePanel)
        {
        	// forwards clicks on the image to the parent's listeners
        	m_M1Listener = new MouseAdapter() {
        		
        		@Override
        		public void mouseMoved(MouseEvent e) {
        		}
        		
        		@Override
        		public void mousePressed(MouseEvent e) {
        			
        		}
        		
        		@Override
        		public void mouseClicked(MouseEvent e) {
        			// Conversion targets the main panel's grandparent, so both of its ancestors
        			// must exist before any click is forwarded.
        			if(m_Parent != null && m_Parent.m_MainPanel.getParent()!= null && m_Parent.m_MainPanel.getParent().getParent()!= null)
                    {
                        for(MouseListener ml : m_Parent.m_MainPanel.getMouseListeners())
                        {
                          	 RxLogWriter.LOG.debug("M1Listener:"+ml+":POINT:"+e.getPoint());
                            MouseEvent me = SwingUtilities.convertMouseEvent(m_ImagePanel, e, m_Parent.m_MainPanel.getParent().getParent());
                            RxLogWriter.LOG.debug("NEWPOINT:"+me.getPoint()+":"+m_ImagePanel.getLocationOnScreen()+":"+m_Parent.m_MainPanel.getParent().getParent().getLocationOnScreen());
                            // The event is converted to the main panel's grandparent, then moved
                            // up 35 pixels before every listener registered on the main panel
                            // receives it.
                            me.translatePoint(0, -35);
                            ml.mouseClicked(me);
                            
                        }
                    }
                    if(m_Parent != null && m_Parent.m_ImagePanel != null)
                    {
                        for(MouseListener ml : m_Parent.m_ImagePanel.getMouseListeners())
                        {
                          	 RxLogWriter.LOG.debug("M2Listener:"+ml+":POINT:"+e.getPoint());
                            MouseEvent me = SwingUtilities.convertMouseEvent(m_ImagePanel, e, m_Parent.m_ImagePanel);
                            RxLogWriter.LOG.debug("NEWPOINT:"+me.getPoint()+":"+m_ImagePanel.getLocationOnScreen()+":"+m_Parent.m_ImagePanel.getLocationOnScreen());
                            ml.mouseClicked(me);
                        }
                    }
        		}
			};
			m_ImagePanel.addMouseListener(m_M1Listener);
        	
        }
        
        // Both panels end up non-opaque whatever the black mode setting is, so
        // super.paintComponent does not fill their backgrounds.
        m_ImagePanel.setOpaque(false);
        setOpaque(false);
        
       
        addComponentListener(new ComponentAdapter() {
        	
        	@Override
        	public void componentMoved(ComponentEvent e)
        	{        			
        		checkTitlePosition();
        	}
        	
        	@Override
        	public void componentResized(ComponentEvent e)
        	{
        		checkTitlePosition();
        	}
        });
    }
    
    public void setIsPopup(boolean popup)
    {
    	isPopup = popup;
    }
    
    public void setParentFrame(Frame parentFrame)
    {
    	m_ParentFrame = parentFrame;
    }
    
    /**
     * Writes sizes, offsets and screen positions to the debug log. m_ImageView must not be null.
     */
    public void dumpPosition()
    {
    			
    	Point p = m_ImageView.getOffset();
    	// The same offset is fetched twice so that p keeps panel coordinates while p2 is converted
    	// to screen coordinates.
    	Point p2 = m_ImageView.getOffset();
    	SwingUtilities.convertPointToScreen(p2, this);
    		
    	m_ImageView.getScreenImageSize();
    	
    	Rectangle r2 = m_ImageView.getScreenImageSize();
    	Point p11 = new Point((int)r2.getLocation().getX(),(int)r2.getLocation().getY());
		Point p22 = new Point((int)r2.getMaxX(),(int)r2.getMaxY());
		SwingUtilities.convertPointToScreen(p11, this);
		SwingUtilities.convertPointToScreen(p22, this);
		
    	Point p3 = new Point(r2.getLocation());
    	Point p4 = new Point((int)r2.getMaxX(),(int)r2.getMaxY());
    	SwingUtilities.convertPointToScreen(p3, this);
    	SwingUtilities.convertPointToScreen(p4, this);
    	
    	
    	
    	RxLogWriter.LOG.debug("ImgControll size: w:"+this.getWidth()+", h:"+this.getHeight());
    	RxLogWriter.LOG.debug(" view imagesize: w:"+m_ImageView.getImageWidth()+", h:"+m_ImageView.getImageHeight());
    	RxLogWriter.LOG.debug(" offset        : "+p.x+","+p.y+" screenImage: (" + p11.x + ","+p11.y+") ("+p22.x+","+p22.y+")");    	
    	RxLogWriter.LOG.debug(" offset screeen: "+p2.x+","+p2.y+" screenImage: (" + p3.x + ","+p3.y+") ("+p4.x+","+p4.y+")");
    	RxLogWriter.LOG.debug(" ZoomFactor     : "+getZoomFactor());
    }
    
    private void checkTitlePosition()
    {    	
    }

	Color m_BorderColorBrighter = Color.LIGHT_GRAY;
    Color m_BorderColorDimmer = Color.DARK_GRAY;

	private JComponent m_UndoPanel;

	private JComponent m_UndoPanelHolder;

	IImageControlMouseListener m_ExternalMouseListener;

	private IUndoManagerListener m_UndoManagerListener;
    
    public void setBorder()
    {    	
    	m_BorderColorBrighter = LAFConstants.GREY4;
        m_BorderColorDimmer = Color.DARK_GRAY;
    	
    	if(m_ImageView != null)
    	{
    		
    		if(m_ImageView.getCImage() != null)
    		{
    			if(m_ImageView.getCImage().isReadOnly())
    				m_BorderColorBrighter = Color.BLACK;
    		}
    		if(m_ImageView.isSelected())
    		{
    			// Selection colours appear only when the layout has more than one entry, or a
    			// single entry greater than 1.
    			if(m_Parent.getCurrentLayout().getLayout().length > 1 || (m_Parent.getCurrentLayout().getLayout().length == 1 && m_Parent.getCurrentLayout().getLayout()[0] >1))
    			{
	    			m_BorderColorBrighter = LAFConstants.CTA_BLUE;    			
	    			m_BorderColorDimmer = LAFConstants.DARK_BLUE;	
    			}
    		}
    	}
    	
    	// Smile design overrides the brighter colour last, after the read-only and selection
    	// choices.
    	if(SMILEDESIGN)
    	{
    		m_BorderColorBrighter = LAFConstants.GREY2;
    	}
    	
    	boolean selected = (m_ImageView != null)? m_ImageView.isSelected(): false;
    	
    	
    	// The title panel gets the real selection state before it is cleared below for a frame
    	// holding only one control.
    	if(m_TitlePanel != null)
    		m_TitlePanel.setSelected(selected);

    	if(m_Parent != null && m_Parent.m_ImageControls != null && m_Parent.m_ImageControls.size() == 1)
    	{
    		selected = false;
    	}
    	
    	if(m_SetBorder)
    	{
    	Border b1,b2;
    	
    	if(selected)
    	{
    		b1 = BorderFactory.createEmptyBorder(1,1,1,1);
    		b2 = BorderFactory.createEmptyBorder(0,0,0,0);
    		Border b0 = RoundedBorder.createRoundedBorder(8,1.0F,LAFConstants.CTA_BLUE,null,LAFConstants.CTA_BLUE ) ;
    		Border bc = BorderFactory.createCompoundBorder(b0, b2);
    	}
    	else
    	{
    		b1 = BorderFactory.createEmptyBorder(1,1,1,1);
    		b2 = BorderFactory.createEmptyBorder(0,0,0,0);
    		Border b0 = RoundedBorder.createRoundedBorder(8,1.0F,new Color(67,68,70),null,new Color(48,49,52) ) ;
    		Border bc = BorderFactory.createCompoundBorder(b0, b2);
    	}
    	
    	// When borders are enabled the control gets a 2 pixel empty inset, which leaves room for
    	// the painted outline. Otherwise the border is removed.
    	setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
    	}
    	else
    	{
    		setBorder(null);
    	}
    }
    
    @Override
    public void paintComponent(Graphics g)
    {    	
    	// In full-screen mode the whole area is filled before the normal painting, because the
    	// panel is not opaque.
    	if(m_IsFullScreenMode)
    	{
    		Graphics2D g2 = (Graphics2D)g;
    		g2.setColor(LAFConstants.PANEL_BACKGROUND_DARK);
    		g2.fillRect(0, 0, this.getWidth(), this.getHeight());
    	}
    	super.paintComponent(g);
    	
    	 // The outline colour comes from setBorder(), which must run again after a selection or
    	 // read-only change for the colour to follow.
    	 if(m_BorderColorBrighter != null) {
			Graphics2D g2 = (Graphics2D)g;
	        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
	             RenderingHints.VALUE_ANTIALIAS_ON);
	        g2.setColor(m_BorderColorBrighter);
	        g2.setStroke(new BasicStroke(1.0F));
	        
	        // Starting at 1,1 with width minus 3 keeps the 1 pixel stroke inside the component. A
	        // 200 pixel wide control gets an outline from x=1 to x=198, with 8 pixel rounded
	        // corners.
	        g2.drawRoundRect(1, 1, this.getWidth()-3, this.getHeight()-3, 8,8);
    	}
    }
    
    /**
     * Implement the ActionStateChangeListener interface
     */  
    
	@Override
	public void actionModeChangePerformed(ActionStateChangeEvent event) {
		
		int id = event.getID();
		boolean on = event.on();
		
		// Only mode id 1 switching on is handled. The tooth number falls back to 0 when the
		// controller has no current implant library.
		if (id == 1 && on) 
		{
			ImplantActionController controller = (ImplantActionController)event.getSource();
			
			if (controller != null)
			{
				int tn = 0;
				if(controller.getCurrentImplantLibrary() != null)
				{
					tn = controller.getCurrentImplantLibrary().getCurrentToothNumber();
				}
				setImplantAddingMode(controller.getCurrentImplantLib(), tn);
			}
		}
	}

	/**
     * Implement the ModelChangeListener interface
     */
	
	@Override
	public void modelChangePerformed(ModelChangeEvent event) {
		
		int id = event.getID();
		
		// Ids 1 and 2 are handled the same way, by refreshing the parent's current implant. Any
		// other id is ignored.
		if (id == 1) {
			ImplantControl controller = (ImplantControl)event.getSource();
			CImplant implant = controller.getCurrentImplant();
			updateImplant(implant);
		} else if (id == 2) {
			 ImplantControl controller = (ImplantControl)event.getSource();
			 CImplant implant = controller.getCurrentImplant();
			 updateImplant(implant);
		} 		
	}
	
	
	public UndoController getUndoController()
	{
		return m_UndoController;
	}
	
	/**
	 * actionController must not be null. Each call registers this control again, for both mode and
	 * model changes.
	 */
	public void setActionController(ImplantActionController actionController)
	{
		m_ActionController = actionController;
		
		m_ActionController.addModeChangeListener(this);
		m_ActionController.addModelChangeListener(this);
	}
	
	public void setSTLSplitter(STLSplitter splitter)
	{
		m_STLSplitter = splitter;
	}
	
	@Override
    public void setVisible(boolean f)
    {
        super.setVisible(f);
        if(m_OverviewDlg != null)
        {
            // The overview dialog is hidden whether this control is being shown or hidden.
            m_OverviewDlg.setVisible(false);
        }
    }
    
    @Override
    public void setBackground(Color c)
    {
        // JPanel's constructor can set the background before this class creates m_ImagePanel,
        // hence the null check.
        super.setBackground(c);
        if(m_ImagePanel != null)
        {
            m_ImagePanel.setBackground(c);
        }
    }
    
    public JPanel getImagePanel()
    {
    	return m_ImagePanel;
    }
    
    public void resetCursor()
    {
    	if(m_ImagePanel != null)
    	{
    		// A null cursor makes the image panel inherit this control's cursor again.
    		m_ImagePanel.setCursor(null);
    	}
    }
    
    @Override
    public void setCursor(Cursor cursor)
    {
    	// The image panel has its own cursor, so the cursor is copied onto it. Otherwise the image
    	// area would keep its old cursor.
    	super.setCursor(cursor);
    	if(m_ImagePanel != null)
    	{
    		m_ImagePanel.setCursor(cursor);
    	}
    }
}
