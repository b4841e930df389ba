/*
 * Hosts one image view inside a Swing panel that also carries an optional title bar with toolbars,
 * a vertical stack scroll bar and a popup menu, and sends mouse and wheel input on the inner image
 * panel to one tool listener at a time. setImage, addImage, setImageStack and setCTemplateImage
 * fill m_ImageViewStack and hand one entry to setImageView, which connects it to the panel, the
 * undo controller and the title. Most mode setters go through setMode, which first calls
 * setDefaultMode to finish dialogs and strip listeners, then installs the new listener, cursor and
 * pan behaviour. Adjustment dialogs report back through adjustmentAccepted or adjustmentRejected,
 * which apply or drop image ops across the stack and fall back to default mode. The stack scroll
 * bar's listener swaps m_ImageView for the chosen stack entry and copies zoom and offset to every
 * entry, and the inner listener classes read and change the shared fields of the enclosing control
 * directly.
 */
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
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Vector;
import javax.swing.JOptionPane;
import sellemex.tools.ImplantShape2D;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;
import sellemex.typesg.Implant;
import sellemex.types.CImageOp;
import sellemex.types.CImplantLib;
import sellemex.typesg.Annotation;
import solmetra.types.CUser;
import java.awt.Component;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import javax.swing.event.DocumentListener;
import sellemex.tools.ImageTools;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import belsatec.uikit.RxDialog;
import java.util.Locale;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.SwingConstants;
import belsatec.res.ResBase;
import belsatec.res.ui.ResUI;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;
import ralradex.res.RxText;
import sellemex.typesg.ImageInfo;
import java.awt.Dialog;
import java.awt.event.ComponentListener;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import belsatec.uikit.LayoutTools;
import cyrerex.RomexisLookAndFeel;
import ralradex.types.RxProperties;
import java.awt.event.AdjustmentEvent;
import javax.swing.JMenuItem;
import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import sellemex.typesg.AnnotationVertex;
import java.awt.geom.RectangularShape;
import org.apache.logging.log4j.Level;
import sellemex.types.CSleeveLib;
import java.awt.event.ActionListener;
import javax.swing.JLayeredPane;
import ralradex.interfaces.IUndoCommandExecute;
import ralradex.tools.UndoCommand;

/**
 * Image frame panel that hosts a single image view, its toolbars, its popup menu,
 * its mouse and wheel listeners, and its border and cursor handling.
 */
public class ImageControl extends JPanel implements IAdjustListener, IUndoListener, 
	ActionStateChangeListener, ModelChangeListener {		
	
	/**
	 * Keeps the image and any open adjustment dialog in step with this panel's geometry; the
	 * constructor registers one instance.
	 */
	private class ImageCtrlAdapter extends ComponentAdapter
	{
		@Override
		public void componentResized(ComponentEvent e)
		{
			// Any pending adjustment other than the overview is accepted and cleared first, so its
			// op is applied before the view rescales. Contents are then resized and repainted, and
			// frameMoved repositions whatever dialog is still open.
			acceptAdjustment();
			resizeContents();
			repaintFrame();
			frameMoved();
		}

		@Override
		public void componentMoved(ComponentEvent e) 
		{
			// A pure move leaves the image unchanged, so only the adjustment dialog is
			// repositioned.
			frameMoved();
		}
	}
	
	//---------------------------------------------------------------
	//				Zoom In Listener... 
    //---------------------------------------------------------------

    private final class ZoomInListener extends ImgListener 
    {
        /**
         * Left click zooms in (type 1) and any other button zooms out (type 2), centred on the
         * click point. Repaint and overview refresh run only when the view reports that its zoom
         * changed; m_ZoomFactorChanged makes the next ImagePanel paint write the new percentage
         * into the title.
         */
        @Override
        public void mouseClicked(MouseEvent e) 
        {
            if(m_ImageView != null)
            {
                int zoomType = SwingUtilities.isLeftMouseButton(e)? 1: 2;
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
    //				Zoom Out Listener... 
    //---------------------------------------------------------------

    private final class ZoomOutListener extends ImgListener 
    {
        /**
         * Mirror of ZoomInListener: the left button maps to zoom type 2 and any other button to
         * type 1, so a right click here zooms in.
         */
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
		/**
		 * Each wheel event, whatever its size, moves the stack scroll bar by exactly one step: +1
		 * for a positive rotation and -1 otherwise. setValue fires the bar's adjustment listener,
		 * which switches the shown stack image; JScrollBar clamps values outside its range, and a
		 * disabled bar ignores the wheel.
		 */
		@Override
		public void mouseWheelMoved(MouseWheelEvent mwe) 
		{
			if(m_StackScrollBar != null && m_StackScrollBar.isEnabled())
			{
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
            // Setting both coordinates to -1 stops the magnifier from being drawn, because
            // ImagePanel.paintComponent paints it only when both exceed 0. repaintFrame(false)
            // repaints without rebuilding the screen image, since the image itself did not change.
            if (m_ImageView != null) 
            {
                m_X = m_Y = -1;
                repaintFrame(false);
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) 
        {
            if (m_ImageView != null) 
            {
                // Stores the pointer in image-panel coordinates for paintMagnifiedSubImage and
                // repaints only the overlay.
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
                // A single right click cycles m_MaginifierMode through the five values 0 to 4; for
                // example mode 4 becomes (4 + 1) % 5 = 0.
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
        /**
         * Resizes the magnifier or flashlight square: each wheel event adds scrollAmount *
         * rotation * 5 pixels to m_SubImgSize, then clamps it to between 80 and the smaller side
         * of this panel. Example: size 200, scroll amount 3, rotation -1 gives 200 - 15 = 185.
         */
        @Override
        public void mouseWheelMoved(MouseWheelEvent mwe) 
        {
            int w = getWidth();
            int h = getHeight();
            int m = Math.min(w, h);
            m = Math.max(0, m);
            m_SubImgSize = m_SubImgSize + mwe.getScrollAmount() * mwe.getWheelRotation() * 5;
            // Multiplying by 1.0 and casting back leaves m unchanged, so the upper bound is the
            // full smaller side.
            int nMaxSize = (int)(m * 1.0);
            if (m_SubImgSize >= nMaxSize) 
            {
                m_SubImgSize = nMaxSize;
            }
            // This lower clamp runs after the upper one, so on a panel smaller than 80 pixels the
            // size still ends at 80.
            if (m_SubImgSize < 80)
            {
                m_SubImgSize = 80;
            }

            repaintFrame(false);
            updateOverview();
        }
    }


    /**
     * True after setMaximizeFullScreen or setIsFullScreenMode; paintComponent then fills the
     * background itself and setDefaultMode does not make the control draggable.
     */
    boolean m_IsFullScreenMode = false;

    public static final double MIN_WEIGHT = 0.5;

    /**
     * Taken from the parent in the constructor and handed to the properties dialog; it stays null
     * for a control without parent.
     */
    private IImagingProxy m_ImagingProxy;
    
    /**
     * The view that is painted right now. Stack switching, setImage and cleanUp replace it, and
     * almost every method checks it for null before use.
     */
    protected ImageView        m_ImageView;
    
    // support for image stacking...
    private ArrayList<ImageView> m_ImageViewStack = new ArrayList<ImageView>();
    
    /**
     * Inner panel on which the image is painted and to which every tool listener is attached; this
     * outer panel only arranges title, image panel and scroll bar in a BorderLayout.
     */
    protected ImagePanel        m_ImagePanel;
    protected TitlePanel        m_TitlePanel;
    protected TitlePanel		m_SmileDesignPanel;
    private JPanel              m_PrevNextPanel;
    private JPanel              m_PrevNextStudyPanel;
    private JPanel				m_AnnotationPanel;
    private RxTextField				m_AnnotationWidth;
    private JPanel				m_AnnotationColor;
    /**
     * Annotation whose colour and width the annotation panel edits; the colour chooser and the
     * width field write straight into it, so it is set to null whenever that panel is hidden.
     */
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
    
    /**
     * Buttons that need an image; enableButtons turns them all on or off together.
     */
    private LinkedList<AbstractButton>     m_Buttons;

    /**
     * At most one adjustment dialog is tracked. Most paths skip OverviewDlg instances, which stay
     * open across mode changes and are closed only through onOK in close, cleanUp or
     * setShowOverviewMode.
     */
    private AdjustmentDlg		m_AdjustmentDlg;

    /**
     * Typed alias set by setShowOverviewMode to the same object as m_AdjustmentDlg; it keeps
     * pointing at the overview after m_AdjustmentDlg is replaced by another dialog.
     */
    public OverviewDlg          m_OverviewDlg;   
    
    public ImageOpHistoryDlg	m_ImageOpHistoryDlg;

    public boolean              m_ShowTitlePanel;

    
    private boolean             m_PaintSelection;
    private boolean             m_PaintImageDate;
    private boolean             m_PolyMeasure;
    
    /**
     * Pointer position used for magnifier and flashlight painting; -1 means the pointer is outside
     * the panel.
     */
    private int                 m_X;
    private int                 m_Y;

    /**
     * Grid cell given to the constructor and reported by getRow and getCol.
     */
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
     * Side length in pixels of the magnified square; magnifier and flashlight modes reset it to a
     * third of the available size and the flash wheel listener changes it.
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


    /**
     * Holds the images whose op lists undo, redo and revert work on; setUndoControllerImages
     * refreshes that set before each of these calls.
     */
    private UndoController                  m_UndoController;
    
    // mouse wheel listeners...
    private ZoomMouseWheelListener          m_ZoomMouseWheelListener;
    /**
     * Wheel listeners are removed and set to null by removeAllMouseWheelListeners, so each mode
     * setter builds a fresh one when it needs it.
     */
    private FlashMouseWheelListener         m_FlashMouseWheelListener;
    private StackMouseWheelListener			m_StackMouseWheelListener;

   
    private OptContrastListener    m_OptContrastListener;

    /**
     * Filter settings shared with FlashlightSetupDlg; a right click in flashlight mode steps its
     * filter type.
     */
    private FlashlightSettings     m_FlashSettings;

    /**
     * The whole view image scaled to the current zoom, rebuilt by calculateFlashBuffer whenever
     * flashlight mode starts or the stack image changes.
     */
    private BufferedImage          m_FlashBufferBig;
    private BufferedImage          m_FlashBufSmall;
    private BufferedImage          m_FlashBufColor;

    /**
     * Default unsharp-mask radius and amount; adjustmentAccepted overwrites the per-instance
     * copies below with the values of the last accepted op code 9, and applyUnsharpMaskFilter
     * reuses them.
     */
    protected final static int SHARPEN_FILTER_RADIUS = 3;
    protected final static double SHARPEN_FILTER_AMOUNT = 1.3;
    private int m_nSharpenFilterRadius = SHARPEN_FILTER_RADIUS;
    private double m_SharpenFilterAmount = SHARPEN_FILTER_AMOUNT;

    /**
     * Magnifier display mode, cycled 0 to 4 by right clicks and passed to paintMagnifiedSubImage.
     */
    private int                    m_MaginifierMode = 0;

    /**
     * Cursors are static and so shared by every control; the zoom, magnifier and adjustment
     * cursors are loaded on first use, the selection and hand cursors when the class loads.
     */
    private static Cursor          m_ZoomInCursor;
    private static Cursor          m_ZoomOutCursor;
    private static Cursor          m_MagnifierCursor;
    private static Cursor          m_DrawingCursor = new Cursor(Cursor.CROSSHAIR_CURSOR);
    private static final Cursor    m_SelectionCursor = ResImg.getCursor("c_select_object.gif");   
    private static Cursor          m_AdjustmentCursor;    
    private static Cursor m_HandCursor = ResImg.getCursor("c_hand.gif");
    
    /**
     * Raised wherever zoom may have changed; ImagePanel.paintComponent reads it, updates the
     * title's zoom label once, and clears it.
     */
    private boolean				   m_ZoomFactorChanged;
    
    /**
     * Gate checked by the image-processing toolbar actions before they run; setDefaultMode sets it
     * back to true.
     */
    protected boolean			   m_AllowIPoperations = true;
    /**
     * Set by the image-processing actions before they start; refreshMainFrameMode lets the parent
     * refresh its buttons once the operation ends and then clears it. Several mode setters skip
     * deselecting annotations while it is true.
     */
    protected boolean			   m_RefreshMainFrame = false;
    
    /**
     * One-based: bar value v shows stack entry v - 1. Created only together with the
     * image-processing toolbar, so controls without title panel have none and the stack helpers
     * skip it.
     */
    private JScrollBar			   m_StackScrollBar;  
    
    /**
     * Last colour and width chosen for type 53 annotations, shared by every control; DrawListener
     * applies them to new type 53 annotations, and -1.0 means no width has been chosen yet.
     */
    private static Color     m_SketchColor = null;
    private static double    m_SketchWidth = -1.0;
    
    /**
     * Zero-based index of the stack entry on screen; -1 until a scroll bar value has been set.
     */
    private int					   m_StackIndex = -1;
    
    private ImplantActionController m_ActionController;
    
    /**
     * Source of implant geometry; update2DImplants returns without changes while this is null.
     */
    private STLSplitter		m_STLSplitter;
    
    private ImgPropertiesDlg m_PropertiesDlg;

	private ImageControlHandler m_ImageControlHandler;

	private static final Color BORDER_COLOR = LAFConstants.BACKGROUND;

	/**
	 * Copied from the constructor; setBorder installs padding when true and removes the border
	 * when false.
	 */
	private boolean m_SetBorder;
	
	
	private static int m_toolBarIndex = 0;
	
	/**
	 * Fixed at construction; it chooses the toolbar layout, the mouse buttons used for panning and
	 * whether undo history steps are recorded.
	 */
	public boolean SMILEDESIGN;

	/**
	 * When true, createToolbarPanel leaves out the maximize button; popoutMode sets it only around
	 * its own toolbar creation.
	 */
	private boolean isPopup = false;

	private MouseAdapter m_M1Listener;
 
    /**
     * Same as the full constructor with SMILEDESIGN false.
     */
    public ImageControl(Frame parentFrame, MultiImageFrame parent, boolean setBorder, boolean showTitlePanel, int row, int col) 	
    {
    	this(parentFrame,parent,setBorder,showTitlePanel,row,col,false);
    }
    	
    
    public ImageControl(Frame parentFrame, MultiImageFrame parent, boolean setBorder, boolean showTitlePanel, int row, int col, boolean smiledesign) {
    	
    	 // Set first because createToolbarPanel, called a few lines below, picks its buttons by
    	 // this flag.
    	 SMILEDESIGN = smiledesign;
    	 
        m_ImageView = null;
        
        m_ParentFrame = parentFrame;
        m_Parent = parent;
        if(m_Parent != null)
        {
        	// The imaging proxy is reachable only through a parent.
        	m_ImagingProxy = m_Parent.getImagingProxy();
        }
        m_Row = row;
        m_Col = col;

        m_ShowTitlePanel = showTitlePanel;
        
        m_SetBorder = setBorder;

        setLayout(new BorderLayout());
        
        // create undo controller & register listener(s)...
        m_UndoController = new UndoController();
        // Registering this control makes undoDone, redoDone and revertToOriginalDone refresh the
        // view and the undo buttons.
        m_UndoController.addListener(this);
        
        // Toolbars and the popup menu exist only for controls with a title panel; createIpToolbar
        // also creates the stack scroll bar and the east panel holding it.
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
        // m_ImageView is still null here, so isVoid returns false and the title panel is always
        // created when requested.
        if (m_ShowTitlePanel && !isVoid()) 
        {
        	// The TitlePanel constructor runs create_GUI, which places m_ToolBar and builds it if
        	// it does not exist yet.
        	m_TitlePanel = new TitlePanel();
        	
        	add(m_TitlePanel, BorderLayout.NORTH);
        	// Stays hidden until setImageView receives a decoded image.
        	m_TitlePanel.setVisible(false); // make title panel invisible (on the moment);
        	
        	// Buttons stay disabled until an image is shown.
        	enableButtons(false);
        }

        add(m_ImagePanel, BorderLayout.CENTER);

        if(setBorder) 

        	setBorder();

        
        // Keeps zoom and dialog position in step with resizes and moves of this panel.
        addComponentListener(new ImageCtrlAdapter());
        m_FlashSettings = new FlashlightSettings();        
        
        // A control without title panel forwards clicks on its image to the parent's listeners, so
        // the parent can react as if its own panels had been clicked.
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
        			// Each listener of the parent's main panel gets the click converted to the
        			// coordinates of that panel's grandparent and then shifted up by 35 pixels;
        			// the outer check needs the grandparent because it is the conversion target.
        			if(m_Parent != null && m_Parent.m_MainPanel.getParent()!= null && m_Parent.m_MainPanel.getParent().getParent()!= null)
                    {
                        for(MouseListener ml : m_Parent.m_MainPanel.getMouseListeners())
                        {
                          	 RxLogWriter.LOG.debug("M1Listener:"+ml+":POINT:"+e.getPoint());
                            MouseEvent me = SwingUtilities.convertMouseEvent(m_ImagePanel, e, m_Parent.m_MainPanel.getParent().getParent());
                            RxLogWriter.LOG.debug("NEWPOINT:"+me.getPoint()+":"+m_ImagePanel.getLocationOnScreen()+":"+m_Parent.m_MainPanel.getParent().getParent().getLocationOnScreen());
                            me.translatePoint(0, -35);
                            ml.mouseClicked(me);
                            
                        }
                    }
                    // The same click is also converted to the parent's image panel and handed to
                    // each of its listeners, without the extra shift.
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
        
        // Both panels become non-opaque in every case, so paintComponent draws only what is
        // painted explicitly over the parent's background.
        m_ImagePanel.setOpaque(false);
        setOpaque(false);
        
       
        // A second component listener that runs checkTitlePosition on every move and resize.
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
    
    /**
     * Must be set before createToolbarPanel runs to take effect on the maximize button.
     */
    public void setIsPopup(boolean popup)
    {
    	isPopup = popup;
    }
    
    public void setParentFrame(Frame parentFrame)
    {
    	m_ParentFrame = parentFrame;
    }
    
    /**
     * Writes the control size, the image size, the view offset and the screen image rectangle in
     * panel and screen coordinates, and the zoom factor to the debug log; it needs a non-null
     * m_ImageView.
     */
    public void dumpPosition()
    {
    			
    	Point p = m_ImageView.getOffset();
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

	/**
	 * Colour used by paintComponent for the rounded 1-pixel outline; setBorder chooses it from
	 * selection, read-only state and mode.
	 */
	Color m_BorderColorBrighter = Color.LIGHT_GRAY;
    Color m_BorderColorDimmer = Color.DARK_GRAY;

	private JComponent m_UndoPanel;

	private JComponent m_UndoPanelHolder;

	/**
	 * Stored by setExternalMouseListener; PanListener keeps its own copy set through
	 * setMouseEventHandler.
	 */
	IImageControlMouseListener m_ExternalMouseListener;

	private IUndoManagerListener m_UndoManagerListener;
    
    /**
     * Picks the outline colour: GREY4 by default, black for a read-only image, CTA_BLUE when the
     * view is selected and the parent layout has more than one slot, and GREY2 in SMILEDESIGN,
     * which overrides the others.
     */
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
    			// Counts as a multi-slot layout when the layout array has more than one entry or a
    			// single entry above 1; {1} does not qualify, {2} and {1,1} do. This branch needs
    			// m_Parent.
    			if(m_Parent.getCurrentLayout().getLayout().length > 1 || (m_Parent.getCurrentLayout().getLayout().length == 1 && m_Parent.getCurrentLayout().getLayout()[0] >1))
    			{
	    			m_BorderColorBrighter = LAFConstants.CTA_BLUE;    			
	    			m_BorderColorDimmer = LAFConstants.DARK_BLUE;	
    			}
    		}
    	}
    	
    	if(SMILEDESIGN)
    	{
    		m_BorderColorBrighter = LAFConstants.GREY2;
    	}
    	
    	// The title panel shows the view's own selection state, even when the outline below is
    	// forced to unselected.
    	boolean selected = (m_ImageView != null)? m_ImageView.isSelected(): false;
    	
    	
    	if(m_TitlePanel != null)
    		m_TitlePanel.setSelected(selected);

    	// With exactly one control in the parent, no selection is shown.
    	if(m_Parent != null && m_Parent.m_ImageControls != null && m_Parent.m_ImageControls.size() == 1)
    	{
    		selected = false;
    	}
    	
    	// Both branches end with the same 2-pixel empty border; the visible outline comes from
    	// paintComponent.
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
    	// The panel is non-opaque, so in full screen the background is filled here before the
    	// normal painting.
    	if(m_IsFullScreenMode)
    	{
    		Graphics2D g2 = (Graphics2D)g;
    		g2.setColor(LAFConstants.PANEL_BACKGROUND_DARK);
    		g2.fillRect(0, 0, this.getWidth(), this.getHeight());
    	}
    	super.paintComponent(g);
    	
    	 if(m_BorderColorBrighter != null) {
			Graphics2D g2 = (Graphics2D)g;
	        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
	             RenderingHints.VALUE_ANTIALIAS_ON);
	        g2.setColor(m_BorderColorBrighter);
	        g2.setStroke(new BasicStroke(1.0F));
	        
	        // Insetting by 1 and shrinking by 3 keeps the 1-pixel stroke fully inside the bounds,
	        // with 8-pixel corner arcs.
	        g2.drawRoundRect(1, 1, this.getWidth()-3, this.getHeight()-3, 8,8);
    	}
    }
    
    /**
     * Implement the ActionStateChangeListener interface
     */  
    
	@Override
	public void actionModeChangePerformed(ActionStateChangeEvent event) {
		
		// Event id 1 switched on puts the control into implant-adding mode with the controller's
		// current implant library type and tooth number; the tooth number stays 0 when the
		// controller has no current library.
		int id = event.getID();
		boolean on = event.on();
		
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
		
		// Ids 1 and 2 both redraw implants from the controller's current implant; other ids are
		// ignored.
		int id = event.getID();
		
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
	 * Registers for mode and model events; cleanUp unregisters. The controller must not be null.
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
        // The overview dialog is hidden whenever visibility is set, also when the control is being
        // shown.
        super.setVisible(f);
        if(m_OverviewDlg != null)
        {
            m_OverviewDlg.setVisible(false);
        }
    }
    
    @Override
    public void setBackground(Color c)
    {
        // The null check covers calls made before the constructor has created m_ImagePanel.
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
    		// A null cursor makes the image panel use its parent's cursor again.
    		m_ImagePanel.setCursor(null);
    	}
    }
    
    @Override
    public void setCursor(Cursor cursor)
    {
    	// Applied to both panels so the cursor is the same over title and image.
    	super.setCursor(cursor);
    	if(m_ImagePanel != null)
    	{
    		m_ImagePanel.setCursor(cursor);
    	}
    }

	public void setPaintSelection(boolean paintSelection) {
		// Remembered so setImageView can pass it to views created later.
		this.m_PaintSelection = paintSelection;
		if (m_ImageView != null)
			m_ImageView.setPaintSelection(paintSelection);
	}
	
	
	public void showCloseButton(boolean show) {
		if ( m_ButtonClose != null )
			m_ButtonClose.setVisible(show);
	}
	
	public void setPaintImageDate(boolean paintImageDate) {
		// Remembered for later views, as with the selection flag.
		this.m_PaintImageDate = paintImageDate;
		if (m_ImageView != null) {
			m_ImageView.setPaintImageDate(paintImageDate);
		}
	}

	/**
	 * Remembers whether the current tool is the polygon measuring tool.
	 * @param polyMeasure
	 */
	public void setPolyMeasure(boolean polyMeasure) {
		// DrawListener reads this flag for each new annotation other than type 50.
		this.m_PolyMeasure = polyMeasure;
	}
	
	
	/**
	 * Display popup menu.
	 * @param x	x position
	 * @param y	y position
	 */
	public void showPopup(int x, int y) {
		// Return if adjustment mode is running
		if ( (m_PanListener != null) && (m_PanListener.isAdjustmentMode() == true) )
			return;
		
		// Show popup menu
		if ( (m_PopupMenu != null) && (m_ImageView != null) && (m_ImageView.getViewImage() != null) ) {
			
			// In case we have a title panel, decrease y coordinate
			if ( m_ShowTitlePanel == true )
				y -= m_TitlePanel.getHeight();
			
			// Does nothing while a contrast drag in PanListener is in progress, or without a
			// decoded image. The title panel's height is subtracted from y before showing the menu
			// on the image panel.
			m_PopupMenu.show(m_ImagePanel , x, y);
		}
	}
	
	/**
	 * Set an image view in current image and zoom it to fit.
	 * @param imageView
	 */
	private void setImageView(ImageView imageView) {
		// Every caller of this overload wants the new view zoomed to fit.
		setImageView(imageView, true);
	}
	
	private void setImageView(ImageView imageView, boolean resize) {		
		
		// Wires the view to the image panel, passes the selection and date flags and the paint
		// listener, then updates the undo controller, title and buttons. A view with an image is
		// zoomed to fit if resize is true and shows its title; a view without one forces a rescale
		// and shows the title only for a template.
		m_ImageView = imageView;
		
		if (m_ImageView != null) {
			
			m_ImageView.setParent(m_ImagePanel);			
			m_ImageView.setPaintSelection( m_PaintSelection );
			m_ImageView.setPaintImageDate(m_PaintImageDate);
			if ( m_ImageControlHandler != null ) {
				m_ImageView.setImageControlHandler(m_ImageControlHandler.getPaintListener());
			}
			m_ImagePanel.setBackground(new Color(0xFF37373C));
			
			// Must follow the assignment above because it reads m_ImageView.
			setUndoControllerImages();
			
			// Check snapshot status
            CDecodedImage cdimage = null;
            if ( (cdimage = m_ImageView.getViewImage()) != null ) {
            	
            	if ( cdimage.getCImage().isReadOnly() == true ) {
            		if ( m_ShowTitlePanel == true ) {
            		}
            	} else {
            		if ( m_ShowTitlePanel == true ) {
            		}
            	}
            	            	
            	// Resize is false only when setImage is called with bBestFit false, which keeps
            	// the previous zoom.
            	if ( resize == true ) {
            		m_ImageView.zoomToFit();
            	}            	
            	
            	// Update title panel
				if ( m_ShowTitlePanel == true ) {
					
					// make visible
					
					if ( isVoid() == false ) {
						m_TitlePanel.setVisible(true);
					}
					enableButtons(true);
					// update undo redo
					updateUndoRedoStatus();
				}

			} else {
				
				// force scale recalculation
				m_ImageView.setForceScaleRecalculation();
				
				// Update titlepanel
				if ( m_ImageView.getCTemplateImage() == null ) {
					
					if ( m_ShowTitlePanel == true )
						// make invisible
						m_TitlePanel.setVisible(false);
				} else {
					// make visible
					if ( m_ShowTitlePanel == true ) {
						if ( isVoid() == false ) {
							// For a template without decoded image, the title appears only while
							// the control is on screen.
							if ( isShowing() ) {
								m_TitlePanel.setVisible(true);
							}
						}
					}
				}
				enableButtons(false);
			}
            
            // update image title
   
            if ( (m_ShowTitlePanel == true) && ( isVoid() == false )) {
            	// Builds the title parts: the comment text gets snapshot info appended, and
            	// hasDiagnose also becomes true when the image has a non-blank comments attribute.
            	String text = m_ImageView.getImageTitle();
    			StringBuilder comments = new StringBuilder((m_ImageView.getImageComment() != null ? m_ImageView.getImageComment() : "") );
    			
    			String ts = null;
    			
    			boolean hasDiagnose = false;
    			if (cdimage != null) {
    				
    				comments.append( getSnapshotInfo(cdimage) );
    				
    				ts = cdimage.getToothSelection();    				
    				
    				hasDiagnose = cdimage.getCImage().hasDiagnose();
    				
    				if ( hasDiagnose == false ) {
    					String comm = cdimage.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS);
    					if ( comm != null && comm.trim().length() > 0 ) {
    						hasDiagnose = true;
    					}
    				}
    			}
    			
    			 // This call reads m_Parent, so a control with a title panel must have a parent.
    			 m_TitlePanel.setImageTitle( (m_Parent.isInStudyMode()), //setShowPrintButton
   					 		text, //setImageText
   					 		m_ImageView.getImageEval(), //setEvalText
   					 		comments.toString(), //setCommentText			
   					 		ts, //setToothSelection
   					 		m_ImageView.isMirrored(), //setMirrored
   					 		SMILEDESIGN, //setShowSmileDesign
   					 		hasDiagnose
   					 		);
                
            }
            
            // Hide title panel for void images
			if ( (isVoid() == true) ) {
				// Void templates never show a title.
				if ( m_TitlePanel != null ) {
					// Update panel
					m_TitlePanel.setVisible(false);
				}
			}
			
		} else {
			
			// With no view the undo controller gets null, and the title is reset with null text so
			// makeTitle yields no title.
			m_UndoController.setViewImage(null);
			
			// Update title panel
			if ( m_ShowTitlePanel == true )
				m_TitlePanel.setImageTitle(false, null, null, null, null, false, false, false);
			
			// make invisible
			if ( m_TitlePanel != null ) {
				m_TitlePanel.setVisible(false);
			}
			// Disable buttons
			enableButtons(false);
		}
		
		// Forces the next paint to refresh the zoom label.
		m_ZoomFactorChanged = true;//image zooming
		
		// Set border
		setBorder();
		repaintFrame();
	}
	

	/**
	 * Only resliced images, with AT_RESLICER_INSTANCE_UID present, get extra info. Slice thickness
	 * and distance are appended when not -1, each as ", <label> <value><unit>"; otherwise the
	 * result is an empty string.
	 */
	private String getSnapshotInfo( CDecodedImage cdi) {
        
        String snapshotInfo = "";
        CImage cimage = cdi.getCImage();
        StringBuilder sbInfo = new StringBuilder();
        // Pattern "00.0" gives at least two integer digits and one decimal with half-even
        // rounding; 1.25 becomes "01.2" and 12.34 becomes "12.3".
        DecimalFormat mmFormat = new DecimalFormat( "00.0" );
        
        if (cimage != null && cimage.getStringAttrib(CImage.AT_RESLICER_INSTANCE_UID) != null) {


			if ( cimage.getDoubleAttrib(CImage.AT_SNAPSHOT_THICKNESS) != -1) {
				double dVal = cimage.getDoubleAttrib(CImage.AT_SNAPSHOT_THICKNESS);
        		sbInfo.append(", ");
        		sbInfo.append(ResImg.L_SLICE_THICKNESS);
        		sbInfo.append(" ");
        		sbInfo.append(mmFormat.format(dVal));
				sbInfo.append( ResImg.L_SLICE_UNIT_MM );
            }
			if ( cimage.getDoubleAttrib(CImage.AT_SNAPSHOT_DISTANCE)!= -1) {
				double dVal = cimage.getDoubleAttrib(CImage.AT_SNAPSHOT_DISTANCE);
        		sbInfo.append(", ");
        		sbInfo.append(ResImg.L_SLICE_DISTANCE);
        		sbInfo.append(" "); 
        		sbInfo.append(mmFormat.format(dVal));
				sbInfo.append( ResImg.L_SLICE_UNIT_MM );
            }

            snapshotInfo = sbInfo.toString();
       
        }
        return snapshotInfo;
    }

	private void setUndoControllerImages() {

		// For a smart pan image every stack entry's image goes to the controller, so undo and redo
		// act on the whole stack; otherwise only the current image. Without a view the controller
		// gets null, and a view without an image gives an empty list.
		ArrayList<CDecodedImage> images = null;
		
		// If smart pan images set all the CDecodedImages for the controller
		if ( (m_ImageView != null) ) {
			images = new ArrayList<CDecodedImage>();
			CDecodedImage cdi = m_ImageView.getViewImage();
			if ( cdi != null ) {
				if ( cdi.getCImage().isSmartPanImage() == true ) {
					// set all
					if ( m_ImageViewStack != null ) {
						for (ImageView iv : m_ImageViewStack) {
							images.add( iv.getViewImage() );
						}
					}
				} else {
					// set current image as single
					images.add(cdi);	
				}
			}
		}
		
		//update controller accordingly
		m_UndoController.setViewImage( images ); 
		
	}

	
	/**
	 * Stack index 0 is the topmost image. With two or more entries the top one is dropped and the
	 * new index 0 is shown; with one or none the control is cleared through setImage(null), which
	 * also detaches the image from the parent.
	 */
	public void removeTopMostImage(boolean bShowAnnotations) {
		
		if ( ( m_ImageViewStack != null ) && (m_ImageViewStack.size() > 1) )	{

			// Note: Image view stack contains at least two images. If there are two images, just remove the top 
			// most one and disable the stack scroll bar
			if (m_ImageViewStack.size() == 2) {
				
				// Remove top most image
				ImageView tmViewImage = m_ImageViewStack.get(0);
				// With two entries one remains, so the scroll bar is hidden; passing -1 shrinks
				// the bar's maximum without changing its value.
				m_ImageViewStack.remove(tmViewImage);
				
				// Update scrollbars
				updateStackSBLimitsAndValue(-1);
				setStackScrollBarVisible(false);
				
				// Show the next image of the stack
				setImageView(m_ImageViewStack.get(0));
				m_ImageView.setForceScaleRecalculation();
				
			} else {
				
				// If there are more than two images in the stack, just remove the top most 
				// and update status
				
				m_ImageViewStack.remove(0);
				// Index 0 lies outside the bar's range of 1 to size, so only the maximum shrinks
				// and the value is kept.
				updateStackSBLimitsAndValue(0);
				
				// Show the next image of the stack
				setStackScrollBarVisible( true );
				setImageView( m_ImageViewStack.get(0) );
				// Forces the scale to be recomputed for the newly shown entry.
				m_ImageView.setForceScaleRecalculation();		
				
			}
			
		} else {
			
			// If there is only one image, just remove the image and disable the scroll bar
			if ( ( m_ImageViewStack != null ) && (m_ImageViewStack.size() == 1) )
				m_ImageViewStack.remove(0);
		
			// Set null
			setImage(null, bShowAnnotations);
		}
	
	}

	/**
	 * Displays an image in the topmost position in stack.
	 * @param cdi	the image to display
	 * @param bShowAnnotations	true if annotations and measurements are shown
	 */
	public void addImage(CDecodedImage cdi, boolean bShowAnnotations) {
		
		// An empty stack is filled through setImage, which builds the first view.
		if ( ( m_ImageViewStack == null ) || (m_ImageViewStack.isEmpty()) ) {
			setImage(cdi, bShowAnnotations);
			return;
		}
	
		// Template of the current topmost image
		CTemplateImage cti = m_ImageViewStack.get(0).getCTemplateImage();
		
		// Get a new imageview
		ImageView imageView = new ImageView(cti);
		// The new view reuses the template of the current top image.
		imageView.setViewImage(cdi);
		imageView.setShowAnnotationsMode(bShowAnnotations);
		imageView.setShowMeasurementsMode(bShowAnnotations);
		
		// Add to top of stack
		m_ImageViewStack.add(0, imageView);
		
		// Get the topmost image from stack
		setImageView(imageView);
		// The new top view is shown and its scale recomputed; the next two steps set the bar's
		// range with value 0 unchanged and show the bar.
		m_ImageView.setForceScaleRecalculation();
		
		// Update scrollbars
		updateStackSBLimitsAndValue(0);
		// More than one entry is now on the stack, so the bar is shown.
		setStackScrollBarVisible(true);

		// Reset the image for the viewImplants
		update2DImplants(-1);
		
	}

	public void setImage(CDecodedImage cdi, boolean showAnnotations) {
		// Default path zooms the new image to fit.
		setImage(cdi, showAnnotations, true);
	}

	/**
	 * Displays an image. (2D)
	 * @param cdi
	 */
	public void setImage(CDecodedImage cdi, boolean showAnnotations, boolean bBestFit)
	{
		// Return if void image
		if ( isVoid() == true )
			return;
		
		// Remove annotations of type 53 first
		removeAnnosOfType(53);
		
		// Image control will detach this image from other controls
		CDecodedImage cdiDetach = null;
		
		// If there is no topmost, take it as detached and then clear
		if (cdi == null) {
			
			// Passing null detaches the current image: it is remembered here and handed to the
			// parent after the view has been cleared, and any open adjustment dialog is cancelled.
			// Void controls return earlier and type 53 annotations are removed first.
			if ( (m_ImageView != null) && (m_ImageView.getViewImage() != null)) {
				RxLogWriter.LOG.debug("ImageControl:setImage:detaching image:" + m_ImageView.getViewImage().getImageID());
				cdiDetach = m_ImageView.getViewImage();
			}
			
			// Cancel adjustment means restore old image if needed
			if ( m_AdjustmentDlg != null )
				m_AdjustmentDlg.onCancel();
		}
		
		// Clear image stack
		m_ImageViewStack.clear();
		
		// An existing view is reused and only its image replaced; otherwise a new view is created.
		if (m_ImageView != null) {
			
			m_ImageView.setViewImage(cdi);
			
			if ( m_ShowTitlePanel && !isVoid() && isShowing() ) {
				m_TitlePanel.setVisible(true);
			}
			// The title panel is shown only for a non-void, on-screen control.
			checkTitlePosition();
			
		} else {
		    
			// Image view null
			m_ImageView = new ImageView(cdi);
	            
			// New views take over this control's SMILEDESIGN flag.
			m_ImageView.SMILEDESIGN =  SMILEDESIGN;
		}
		
		// Display view changes
		setImageView(m_ImageView, bBestFit);
		// Add image to stack
		if ( cdi != null ) 
			m_ImageViewStack.add(m_ImageView);
		
		// Set annos in view(if any)
		m_ImageView.setShowAnnotationsMode(showAnnotations);//annotations visibility
		// Measurements follow the same visibility flag as annotations. Only a non-null image is
		// put on the stack, so setImage(null) leaves it empty.
		m_ImageView.setShowMeasurementsMode(showAnnotations);
		
		// Set scroll bar status to invisible
        updateStackSBLimitsAndValue(-1);
    	setStackScrollBarVisible(false);

    	// Reset the image for the viewImplants
    	update2DImplants(-1);

    	// Detaching happens after the view no longer shows the image, and passes this control so
    	// the parent knows which slot released it.
    	if (cdiDetach != null && m_Parent != null) {
	    	m_Parent.detachImage(cdiDetach, this);
		}

		// In SMILEDESIGN the module's undo manager replays stored image-op, clone-brush and
		// annotation history onto the new image; nothing is replayed when no manager exists.
		if (SMILEDESIGN) {
			UndoManager undoManager = UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN");
			if (undoManager != null) {
				UndoHistoryImageOps.loadImageHistory(this, undoManager);
				CloneBrushListener.loadUndoHistoryAnnos(this, undoManager);
				UndoHistoryAnnotations.loadImageHistory(this, undoManager);
			}
		}
	}
	
	/**
	 * With implantId above -1, the matching implant is set to b, and when b is true every other
	 * implant is deactivated, so one stays active. With -1 every implant is set to b. The result
	 * is false on every path; callers get the effect through the shapes.
	 */
	public boolean activateImplant(int implantId, boolean b) {
		
		if (m_ImageView != null && m_ImageView.getCImage() != null) {
			
			Vector<ImplantShape2D> implants = m_ImageView.getImplants();
			if (implants != null) {
				
				for (ImplantShape2D imp : implants) {
					
					if (imp == null) continue;
					
					if(implantId > -1) {
						
						if (imp.getImplant().getImplantId() == implantId) {
							imp.setActivated(b);
						} else {
							if (b) {
								imp.setActivated(false);
							}
						}
						
					} else {
						if (imp != null) {
							imp.setActivated(b);
						}
					}
				}
			}
			
			return false;
		}

		return false;
	}

	/**
	 * Rebuilds the view's 2D implant shapes from the image's implant list, skipping deleted ones.
	 * The shape whose id matches implantId is activated; the others are deactivated only when
	 * implantId is above -1, so -1 keeps each shape's default state.
	 */
	public void update2DImplants(int implantId) {
		if (m_ImageView != null) {
			
			CImage cimage = m_ImageView.getCImage();
			
			if (cimage != null) {
				
				// Without a splitter the view keeps its current shapes.
				if ( m_STLSplitter == null )
					return;// Splitter is not available
				
				LinkedList<CImplant> implants = cimage.getImplants();
				
				Vector<ImplantShape2D> cpimps = new Vector<ImplantShape2D>();
				
				// The image's calibration scale lets each shape convert millimetres to pixels.
				double pixelSize = cimage.getCalibScale();
				
				if (implants != null) {
				
					for(Iterator<CImplant> it = implants.iterator(); it.hasNext();) {
						
						CImplant cimp = it.next();
						
						if ( cimp.isDeleted() == false ) {
						
							ImplantShape2D implant = new ImplantShape2D(cimp, pixelSize);
							
							implant.setDataDimensions(m_ImageView.getImageWidth(), m_ImageView.getImageHeight());
							
							if ( cimp.getImplantId() == implantId ) {
								implant.setActivated(true);
							} else {
								if ( implantId > -1 )
									implant.setActivated(false);
							}
							
							Implant imp = cimp.getImplant();
							
							// Read voxels from STL source file 
							String sourceSTL = cimp.getImplant().getSourceFile();
							
							if ( sourceSTL != null ) {
								
								try {
									
									// Geometry is read from the splitter's "geometries/implants/"
									// folder using the implant's source file name.
									implant.setVoxelBytes(m_STLSplitter.getVoxelBytes("geometries/implants/", sourceSTL));
									
								} catch (Exception ex) {
									
									JOptionPane.showMessageDialog(getDialogParent() , 
											"Geometry corresponding " 	+ imp.getManufacturer() + 
											" implant " 				+ imp.getProductLine() + " - " + imp.getModel() + " is missing" , 
											ResImg.L_IMPLANT_LIBRARY, 
											JOptionPane.ERROR_MESSAGE);
									// After a failure the loop stops, so later implants get no
									// shape, but shapes built so far are still handed to the view
									// below.
									break;
								}
								
							}
							
							cpimps.add(implant);
							
						}
					}
				}

				// The view's implant list is replaced entirely by the new shapes.
				m_ImageView.updateImplants(cpimps);
			}
		}
	}

	/**
	 * Adds the implant to the image, activates it, rebuilds the shapes with it active, then ends
	 * implant-adding mode in the controller and makes the new implant the current one.
	 */
	public void addImplant(CImplant cImplant) {
		
		if ( m_ImageView != null ) {
			
			CImage cimage = m_ImageView.getCImage();
			
			if ( cimage != null ) {
				
				cimage.addImplant(cImplant);
				activateImplant( cImplant.getImplantId(), true);
				
				// update2DImplants handles missing geometry itself; this catch covers any other
				// exception thrown while rebuilding.
				try {
					
					update2DImplants( cImplant.getImplantId() );
					
				} catch (Exception ex) {
					
					JOptionPane.showMessageDialog(this , 
							"Geometry corresponding this implant is missing" , 
							ResImg.L_IMPLANT_LIBRARY,
							JOptionPane.ERROR_MESSAGE);
				}
				if ( m_ActionController != null ) {
					m_ActionController.setImplantAdding(false);
				}
				if ( m_ActionController != null ) {
					m_ActionController.setCurrentImplant(cImplant);
				}
				// Only the image panel needs repainting because shapes are drawn over the
				// unchanged image.
				m_ImagePanel.repaint();
				
			}
			
		}
			
	}
	
	/**
	 * When the image accepts the update, shapes are rebuilt with that implant active. With a null
	 * implant or no image they are rebuilt without an active implant; a rejected update changes
	 * nothing.
	 */
	public void updateImplant(CImplant cImplant) {
		
		if ( m_ImageView != null ) {
			
			CImage cimage = m_ImageView.getCImage();
			
			if ( cimage != null && cImplant != null) {
				
				if ( cimage.updateImplant(cImplant) ) {
					
					update2DImplants( cImplant.getImplantId() );
					m_ImagePanel.repaint();
					
				}
				
			} else {

				update2DImplants( -1 );
				m_ImagePanel.repaint();
			}
			
		}
			
	}
	
	/**
	 * Fills the image stack of the control with the given images and shows
	 * the stored stack position, or the middle image if none is stored.
	 * @param cdiStack
	 */
	public void setImageStack(ArrayList<CDecodedImage> cdiStack, boolean bShowAnnotations) {

		// Null lists and void controls are ignored.
		if (  ( cdiStack == null ) ||  isVoid() )
			return;
		
		// Check Center
		int size = cdiStack.size();
		int iIndex = -1;
		// The default index is the middle, size/2: 5 images give 2, 4 images give 2.
		iIndex          = (int)((double)size/(double)2);
		if ( cdiStack.isEmpty() == false ) {
			// A stored stack position on the first image wins when it lies inside 0 to size-1.
			int iStoredIndex = cdiStack.get(0).getCImage().getIntAttrib(CImage.AT_SMARTPAN_STACK_POSITION);
			if ( iStoredIndex >= 0 && iStoredIndex < size ) {
				iIndex = iStoredIndex;
			}	
		}
		
		// Clear
		m_ImageViewStack.clear();
		
		// Views are added in reverse, so the last list element becomes stack index 0; with 3
		// images, element 2 is at index 0.
		for (int i = size -1; i >= 0; i--) {
			ImageView imageView = new ImageView( cdiStack.get(i) );
			imageView.setShowAnnotationsMode(bShowAnnotations);
			imageView.setShowMeasurementsMode(bShowAnnotations);
			m_ImageViewStack.add( imageView );				
		}
		
		// Set the middle image
		setImageView( m_ImageViewStack.get(iIndex) ); 
		
		// Add to Smart pan stack
		updateStackSBLimitsAndValue(iIndex + 1);
		
		// Validate scroll stack buttons
		if ( cdiStack.size() > 1 )
			setStackScrollBarVisible(true);
		else
			setStackScrollBarVisible(false);
		
		// By now the bar shows iIndex + 1 because it is one-based, and the bar is visible only for
		// more than one image; implants are redrawn with none active.
		update2DImplants(-1);
		
	}
	
	/**
	 * Shows the given template image, with one image view per study image it holds.
	 * @param cti
	 */
	public void setCTemplateImage(CTemplateImage cti, boolean bShowAnnotations) {
		
		// If images are available in ctemplate images, then 
		// use all of those.
		if (  cti.getCStudyImages() != null && cti.getCStudyImages().size() > 0  ) {
    			
			// One view per study image is built on the shared template, in the template's order
			// and without reversal.
			int iSize = cti.getCStudyImages().size(); 
			
			// Default index for center of stack
    		int iIndex = 0;
    		
    		// Clear
    		m_ImageViewStack.clear();

    		ImageView imageView = null;
    		
    		for (int i = 0; i < iSize; i++) {

    			// Add a view for every study image
    			imageView = new ImageView(cti);
    			imageView.setShowAnnotationsMode(bShowAnnotations);
    			imageView.setShowMeasurementsMode(bShowAnnotations);
    			// Study images that are not decoded yet get a view without an image.
    			if ( cti.getCStudyImages() != null && cti.getCStudyImages().get(i).getCDecodedImage() != null ) {
    				CDecodedImage cdi = cti.getCStudyImages().get(i).getCDecodedImage(); 

    				// For a locked study the view gets a clone marked read-only instead of the
    				// study's image; this reads m_Parent, which must be set.
    				if (m_Parent.m_CStudy!=null && m_Parent.m_CStudy.isLocked())
    				{
    					cdi = cdi.cloneImage();
    					cdi.getCImage().setReadOnly(true);

    				}

					imageView.setViewImage( cdi );
				}
    			
    			// Add to composite of images
    			m_ImageViewStack.add(imageView);

    		}
    		if (iSize > 0) {

				CImage cimage = null;
				CDecodedImage cdi = null;

				cdi = cti.getCStudyImages().get(0).getCDecodedImage();

				if (cdi != null) {
					cimage = cdi.getCImage();
				if (cimage != null) {
					boolean isSmartPanCtrl = cimage.isSmartPanImage();

					// Now personalise the center image of a smart pan image
					if (isSmartPanCtrl) {
						// A smart pan stack starts at its middle or at the stored position when
						// that is in range; other stacks start at index 0.
						iIndex = (int) ((double) iSize / (double) 2);
						int iImageIndex = cimage.getIntAttrib(CImage.AT_SMARTPAN_STACK_POSITION);
						RxLogWriter.LOG.debug("ImageControl:setCTemplateImage:setting stored stack position:" + iImageIndex);
						if (iImageIndex >= 0 && iImageIndex < iSize) {
							iIndex = iImageIndex;
						}
					}
				}
				}
			}

    		// Set the middle image
    		setImageView( m_ImageViewStack.get(iIndex) );
    		
			// Add to Smart pan stack
			updateStackSBLimitsAndValue(iIndex + 1);
			// The bar is shown for more than one image but not hidden otherwise, so it keeps the
			// visibility it had before.
			if ( iSize > 1 )
				setStackScrollBarVisible(true);

    		update2DImplants(-1);
    		
    	} else {
			// Image  without detailed Image
    		setImageView( new ImageView(cti) );
    		
    		// A template without study images gets one view, and that view is not put on
    		// m_ImageViewStack.
    		if (m_ImageView != null) {
    			// Set annos in view(if any)
				m_ImageView.setShowAnnotationsMode(bShowAnnotations);//annotations visibility
				m_ImageView.setShowMeasurementsMode(bShowAnnotations);
				update2DImplants(-1);
    		}
		}
	}
	
	
	public int getRow(){
		return m_Row;
	}
	
	public int getCol(){
		return m_Col;
	}
	
	public ImageView getImageView()
	{
	  return m_ImageView;
	}
	
	/**
	 * Checks if image stack >1
	 * @return
	 */
	public boolean isStackedControl() {
		// True only with two or more views on the stack.
		return ((m_ImageViewStack != null) && (m_ImageViewStack.size() >1));
	}
	
	/** Returns the actual image stack */
	public ArrayList<ImageView> getImageViewStack() {
		return m_ImageViewStack;
	}
	
	public boolean isShowingTopmostImage() {
		// Also true before the bar was ever moved, when m_StackIndex is -1.
		return m_StackIndex <= 0 ;
	}
	
	public double getImageWeightX(LinkedList<CDecodedImage> back){
		if(m_ImageView != null){
			// With no view, 0.5 is returned for both axes.
			return m_ImageView.getImageWeightX(back);
		}else
			return 0.5;
	}
	
	public double getImageWeightY(LinkedList<CDecodedImage> back){
		if(m_ImageView != null)
			return m_ImageView.getImageWeightY(back);
		else
			return 0.5;
	}
	
	public boolean hasImage(){
		return m_ImageView != null && m_ImageView.getViewImage()!=null;
	}
	
	public boolean hasTemplateImage(boolean ignoreVoid)
	{
		boolean rc = false;
		
		if (m_ImageView != null)
		{
			CTemplateImage ctimage = m_ImageView.getCTemplateImage();
			// Void templates count only when ignoreVoid is false.
			if (ctimage != null && (ignoreVoid == false || ctimage.isVoid() == false) )
				rc = true;//void template images only count if they are not ignored
		}
	    return rc;
	}
	
	public boolean isVoid()
	{
		// False without a view or template.
		boolean rc = false;
		
		if (m_ImageView != null)
		{
			CTemplateImage ctimage = m_ImageView.getCTemplateImage();
			if (ctimage != null)
				rc = ctimage.isVoid();
		}
	    return rc;
	}

	public int getImageType() {		
		
		// 0 when no template is present.
		int rc = 0;
		
		if (m_ImageView != null) {
			CTemplateImage ctimage = m_ImageView.getCTemplateImage();
			if (ctimage != null) {
				rc = ctimage.getImageType();
			}
		}
		
		return rc;
	}
	
	/**
	 * Resize image to new window size
	 *
	 */
	public void resizeContents() {
		
		// Only a decoded image with pixel data is rescaled; the zoom flag is raised either way so
		// the title refreshes.
		if ((m_ImageView != null) && (m_ImageView.getViewImage() != null) && (m_ImageView.getViewImage().getImage() != null)) {
		
			boolean bZoomIn = false;
			m_ImageView.resized(bZoomIn);
			
		}
		
		m_ZoomFactorChanged = true;
		
	}
	
	
	/**
	 * The handler is told the zoom factor read back from the view after scaling.
	 */
	public void setImageScale(double factor) {
		if ( m_ImageView != null ) {
			m_ImageView.setImageScale(factor);
			m_ZoomFactorChanged = true;
			if ( m_ImageControlHandler != null )
				m_ImageControlHandler.setImageVewScale( m_ImageView.getZoomFactor() );
		}
	}

	/**
	 * Clean up attached imageviews, listeners etc.
	 */
	public void cleanUp() {
		// Default cleanup also hides the title panel.
		cleanUp(true);
	}
	
	/**
	 * Clean up attached image views, listeners etc.
	 * @param hideTitlePanel
	 */
	public void cleanUp(boolean hideTitlePanel) {
		
		// Remove toolbar info
		if ( m_ToolBarPanel != null )
			RomexisToolBar.removeButLastToolbarInfoForPanel(m_ToolBarPanel, RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_TITLE, RomexisToolBar.TOOLBAR_SUB_2DIMAGING_TITLE_S1);
		
		// Accept pending adjustment
		acceptAdjustment();
		
		// Unregister from mode change listener
		if ( m_ActionController != null ) {
			// Cleanup order: toolbar registration is trimmed and any pending adjustment accepted
			// first, then listeners unregistered, type 53 annotations removed, overview and
			// history dialogs closed and the image-processing toolbar hidden.
			m_ActionController.removeModeChangeListener(this);
			m_ActionController.removeModelChangeListener(this);
		}

		// Remove annotations of type 53
		removeAnnosOfType(53);
		
		// Close overview dialog
		if ( m_OverviewDlg != null ) {
			// The overview dialog is closed through onOK and forgotten.
			m_OverviewDlg.onOK();
			m_OverviewDlg = null;
		}

		// Close operation history dialog
		closeOpHistoryDlg();
		
		// Remove toolbar
		setIpToolBarVisible(false);
		
		// Clean up all images in stack
		if (m_ImageViewStack != null) {
			// Every stacked view and the current view are cleaned up, then m_ImageView becomes an
			// empty view rather than null, so later calls that only check for null still pass and
			// find no image.
			for (ImageView imageView : m_ImageViewStack) {
				if (imageView != null)
					imageView.cleanup();
			}
		}
		
		// Clean up current image view
		if (m_ImageView != null)
			m_ImageView.cleanup();
		
		// Create a new image view
        m_ImageView = new ImageView((CDecodedImage)null);

		// Reset undo controller
        this.m_UndoController.setViewImage(null);
        
	}
	
	/**
	 * Shows or hides the adjustment dialog, unless it is an overview dialog.
	 */
	public void setAdjustVisible(boolean selected) {
		// The overview dialog is left alone; other adjustment dialogs follow the toggle.
		if ( (m_AdjustmentDlg != null) && ( m_AdjustmentDlg instanceof OverviewDlg == false ) )
			m_AdjustmentDlg.setVisible(selected);
	}

	/**
	 * Repositions the adjustment dialog and checks the title position after
	 * the frame has moved
	 */
	public void frameMoved()
	{
		// Only non-overview dialogs are pinned to the top-right corner of this control.
		if (m_AdjustmentDlg != null)
		{
			if (m_AdjustmentDlg instanceof OverviewDlg == false)
				moveAdjustmentDialog(1, m_AdjustmentDlg);
		}

		checkTitlePosition();
	}

	/**
	 * Toggles the selection of the image view
	 */
	public void toggleSelection()
	{
		if (m_ImageView != null)
		{
			// Toggles only the view's flag; the border is not recomputed here.
			m_ImageView.toggleSelection();
		}
	}

	/**
	 * @return true if the image view is selected
	 */
	public boolean isSelected()
	{
		if (m_ImageView != null)
		{
			return m_ImageView.isSelected();
		}

		return false;
	}

	/**
	 * 
	 * @param selected
	 *            true if the image view should be displayed selected
	 */
	public void setSelected(boolean selected)
	{
		if (m_ImageView != null)
		{
			// The border is recomputed so the outline matches the new selection.
			m_ImageView.setSelected(selected);
		}

		setBorder();
		repaint();
	}

	/**
	 * Sets listener and cursor for zooming
	 * 
	 */
	public void setZoomInMode(boolean bSet)
	{
		// Builds the listener and cursor on first use, then installs them through setMode, which
		// resets to default mode first.
		if (m_ZoomInListener == null)
			m_ZoomInListener = new ZoomInListener();
		if (m_ZoomInCursor == null)
			m_ZoomInCursor = ResImg.getCursor("c_zoom_in.gif");
		setMode(m_ZoomInListener, m_ZoomInCursor, bSet, true);

		// setDefaultMode inside setMode already adds a zoom wheel listener when an image is shown,
		// so the null check prevents a second one.
		if (m_ZoomMouseWheelListener == null)
		{
			m_ZoomMouseWheelListener = new ZoomMouseWheelListener();
			addMouseWheelListener(m_ZoomMouseWheelListener);
		}
	}

	/**
	 * Sets listener and cursor for unzooming
	 * 
	 */
	public void setZoomOutMode(boolean bSet)
	{
		if (m_ZoomOutListener == null)
			m_ZoomOutListener = new ZoomOutListener();
		// Cursor loaded on first use, as for zoom in.
		if (m_ZoomOutCursor == null)
			m_ZoomOutCursor = ResImg.getCursor("c_zoom_out.gif");
		setMode(m_ZoomOutListener, m_ZoomOutCursor, bSet, true);

		if (m_ZoomMouseWheelListener == null)
		{
			m_ZoomMouseWheelListener = new ZoomMouseWheelListener();
			addMouseWheelListener(m_ZoomMouseWheelListener);
		}
	}

	private boolean m_ImageControlSlotDraggingAllowed = false;
	static final boolean DEBUG = false;

	public void setExternalMouseListener(IImageControlMouseListener ml)
	{
		m_ExternalMouseListener = ml;
	}

	/**
	 * @param bSet set pan mode
	 */
	public void setPanMode(boolean bSet)
	{
		// Pan mode needs a decoded image; without it nothing changes.
		if (m_ImageView == null || m_ImageView.getViewImage() == null)
			return;
		if (m_PanListener == null)
			m_PanListener = new PanListener();
		setMode(m_PanListener, m_HandCursor, bSet, true);

		// In SMILEDESIGN, pan mode drags with any button and switching it off leaves right-button
		// panning.
		if (SMILEDESIGN)
		{
			if (bSet == true)
			{
				m_PanListener.setDragOnMousekey(true, true, true);
			}
			else
			{
				m_PanListener.setDragOnMousekey(false, false, true);
			}
		}
		else
		{
			// Outside SMILEDESIGN, setDragOnMousekey always forces left-button panning. Switching
			// off then calls setAdjustmentMode, which disables all drag buttons, and for smart pan
			// or reslice stacks the wheel steps through the stack instead of zooming.
			if (bSet == true)
			{
				m_PanListener.setDragOnMousekey(true, true, true);
			}
			else
			{
				m_PanListener.setDragOnMousekey(false, false, false);
				m_PanListener.setAdjustmentMode();
				if (m_ImageView != null && getViewImage() != null)
				{
					CImage cimg = getViewImage().getCImage();
					if (cimg != null
						&& (cimg.isSmartPanImage()
							|| cimg.isResliceStackImage()))
					{
						if (m_StackMouseWheelListener == null)
						{
							m_StackMouseWheelListener = new StackMouseWheelListener();
						}
						removeMouseWheelListener(m_ZoomMouseWheelListener);
						m_ZoomMouseWheelListener = null;
						addMouseWheelListener(m_StackMouseWheelListener);
					}
				}
			}
		}

		// Turning pan on restores a zoom wheel listener if none exists, for example after a stack
		// listener replaced it.
		if (m_ZoomMouseWheelListener == null && bSet == true)
		{
			m_ZoomMouseWheelListener = new ZoomMouseWheelListener();
			addMouseWheelListener(m_ZoomMouseWheelListener);
		}
	}

	/**
	 * Toggles magnifier mode
	 * 
	 */
	public void setMagnifierMode(boolean bSet)
	{
		// The magnifier starts at a third of the smaller panel side, for example 600 x 450 gives
		// 150.
		if (m_MagnListener == null)
			m_MagnListener = new MagnifierListener();

		int w = this.getWidth();
		int h = this.getHeight();
		int m = Math.min(w, h);
		m_SubImgSize = m / 3;

		if (m_MagnifierCursor == null)
			m_MagnifierCursor = ResImg.getCursor("c_blank.gif");
		// setMode resets to default, which removes and nulls every wheel listener, so the flash
		// wheel listener below is always created fresh.
		setMode(m_MagnListener, m_MagnifierCursor, bSet, true);

		if (m_FlashMouseWheelListener == null)
		{
			m_FlashMouseWheelListener = new FlashMouseWheelListener();
			addMouseWheelListener(m_FlashMouseWheelListener);
		}

		// The zoom wheel listener is removed so the wheel only resizes the magnifier.
		if (bSet)
		{
			if (m_ZoomMouseWheelListener != null)
			{
				removeMouseWheelListener(m_ZoomMouseWheelListener);
				m_ZoomMouseWheelListener = null;
			}
		}
	}

	/**
	 * Sets mode and cursor for drawing
	 * 
	 */
	public void setDrawMode(int annotationType, boolean bSet)
	{
		// Does nothing without a decoded image.
		RxLogWriter.LOG.debug("setDrawMode : set:" + bSet + " annotationType: " + annotationType);
		if (m_ImageView == null || m_ImageView.getViewImage() == null)
		{
			return;
		}

		if (m_DrawListener == null)
			m_DrawListener = new DrawListener();

		// Setting the type also clears any unfinished annotation in the listener.
		m_DrawListener.setAnnotationType(annotationType);
		if (m_DrawingCursor == null)
			m_DrawingCursor = ResImg.getCursor("c_draw.gif");
		setMode(m_DrawListener, m_DrawingCursor, bSet, true);

		// Drawing forces annotations visible, and measurement types also force measurements
		// visible.
		if (bSet)
		{
			setShowAnnotationsMode(true);

			if (CAnnotation.isMeasurement(annotationType))
			{
				setShowMeasurementsMode(true);
			}

			// Type 65 never shows the colour and width panel.
			if (annotationType == 65 && m_AnnotationPanel != null)
			{
				m_AnnotationPanel.setVisible(false);
				m_ToolBar.repaint();
			}
		}

		// The control slot cannot be dragged while drawing.
		if (bSet)
		{
			setImageControlSlotDraggingAllowed(false);
		}
		else
		{
			setImageControlSlotDraggingAllowed(true);
		}
	}

	/**
	 * Sets mode and cursor for rectangular ROI
	 * 
	 */
	public void setROIMode(boolean bSet)
	{
		// ROIs are drawn as type 9 annotations.
		if (m_ROIListener == null)
			m_ROIListener = new ROIListener();
		m_ROIListener.setAnnotationType(9);
		if (m_DrawingCursor == null)
			m_DrawingCursor = ResImg.getCursor("c_draw.gif");
		setMode(m_ROIListener, m_DrawingCursor, bSet, true);
		if (bSet)
		{
			// Unless the main frame is being refreshed, a previous ROI selection is cleared and
			// the parent is told no ROI is active.
			if (m_RefreshMainFrame == false)
			{
				m_ROIListener.resetListener();
			}
		}
	}

	/**
	 * Set the listener for adding implants
	 * 
	 */
	public void setImplantAddingMode(CImplantLib implant, int toothNumber)
	{
		// Always switches the tool on, using the drawing cursor, and forces annotations visible so
		// placed implants can be seen.
		if (m_ImplantAddListener == null)
		{
			m_ImplantAddListener = new ImplantAddListener();
		}
		m_ImplantAddListener.setImplantType(implant);
		m_ImplantAddListener.setToothNumber(toothNumber);
		setMode(m_ImplantAddListener, m_DrawingCursor, true, true);

		setShowAnnotationsMode(true);
	}

	/**
	 * Sets mode and cursor for annotation selection
	 */
	public void setAnnotationSelectionMode(boolean bSet)
	{
		// Does nothing without a decoded image.
		if (m_ImageView == null || m_ImageView.getViewImage() == null)
		{
			return;
		}
		if (m_AnnotationListener == null)
		{
			m_AnnotationListener = new AnnotationListener();
		}

		setMode(m_AnnotationListener, m_SelectionCursor, bSet, true);
		// Switching off clears annotation selection and hides the colour and width panel, unless
		// the main frame is being refreshed.
		if (!bSet && m_RefreshMainFrame == false && m_ImageView != null)
		{
			m_ImageView.deselectAnnotations();
			m_AnnotationPanel.setVisible(false);
			m_AnnotationSelection = null;
		}
		// For smart pan and reslice stacks the wheel steps through the stack; for other images a
		// zoom wheel listener is ensured instead.
		if (bSet && m_ImageView != null)
		{
			CImage cimg = m_ImageView.getCImage();
			if (cimg != null
				&& (cimg.isSmartPanImage()
					|| cimg.isResliceStackImage()))
			{
				if (m_StackMouseWheelListener == null)
				{
					m_StackMouseWheelListener = new StackMouseWheelListener();
				}
				removeMouseWheelListener(m_ZoomMouseWheelListener);
				m_ZoomMouseWheelListener = null;
				addMouseWheelListener(m_StackMouseWheelListener);
			}
			else
			{
				removeMouseWheelListener(m_StackMouseWheelListener);
				m_StackMouseWheelListener = null;
				if (m_ZoomMouseWheelListener == null)
				{
					m_ZoomMouseWheelListener = new ZoomMouseWheelListener();
					addMouseWheelListener(m_ZoomMouseWheelListener);
				}
			}
		}
	}

	public AnnotationListener getAnnotationsListener()
	{
		return m_AnnotationListener;
	}

	/**
	 * Enables/disables optimize contrast mode
	 * 
	 */
	public void setOptContrastMode(boolean bSet, boolean bSetMode)
	{
		// Bypasses setMode: the current tool is removed and OptContrastListener becomes the
		// current listener directly, while the wheel listeners stay attached.
		RxLogWriter.LOG.debug("setOptContrastMode bSet:" + bSet + "  bSetMode: " + bSetMode);
		if (m_ImageView == null || m_ImageView.getViewImage() == null)
		{
			return;
		}
		// 1. remove current listener
		removeCurrentListener();

		// Removing first keeps the listener from being registered twice, since AWT accepts the
		// same listener more than once.
		m_ImagePanel.removeMouseListener(m_OptContrastListener);
		m_ImagePanel.removeMouseMotionListener(m_OptContrastListener);
		if (m_OptContrastListener == null)
		{
			m_OptContrastListener = new OptContrastListener();
		}
		// 2. add set new listener
		if (bSet)
		{
			if (m_ButtonOptimizeContrast != null)
			{
				m_ButtonOptimizeContrast.setSelected(true);
			}
			m_ImagePanel.addMouseListener(m_OptContrastListener);
			m_ImagePanel.addMouseMotionListener(m_OptContrastListener);
			// Tracking it as current lets setDefaultMode and removeCurrentListener detach it
			// later.
			m_CurrentListener = m_OptContrastListener;
		}
		else
		{
			if (m_ButtonOptimizeContrast != null)
			{
				m_ButtonOptimizeContrast.setSelected(false);
			}
			m_CurrentListener = null;
		}
	}

	/**
	 * Removes annotations by type
	 * 
	 * @param annotationType
	 *            type of the annotations to remove
	 */
	public void removeAnnosOfType(int annotationType)
	{
		// Matches are collected first and removed afterwards, because removing from the LinkedList
		// during its for-each loop would throw ConcurrentModificationException. Every stacked
		// image is cleaned, then the current image, which is usually also on the stack.
		LinkedList<CAnnotation> cannotations;
		CDecodedImage cdimage;
		CImage cimage;
		if (m_ImageViewStack != null && m_ImageViewStack.isEmpty() == false)
		{
			for (ImageView imageView : m_ImageViewStack)
			{
				if (imageView != null)
				{
					cdimage = imageView.getViewImage();
					if (cdimage != null)
					{
						LinkedList<CAnnotation> toBeRemoved = new LinkedList<CAnnotation>();
						cimage = cdimage.getCImage();
						cannotations = cimage.getCAnnotations();
						if (cannotations != null)
						{
							for (CAnnotation cann : cannotations)
							{
								if (cann.getType() == annotationType)
									toBeRemoved.add(cann);
							}

							for (CAnnotation cann : toBeRemoved)
								cannotations.remove(cann);
							toBeRemoved.clear();
						}
					}
				}
			}
		}
		// also remove them from the current image
		if (m_ImageView != null)
		{
			cdimage = m_ImageView.getViewImage();
			if (cdimage != null)
			{
				cimage = cdimage.getCImage();
				cannotations = cimage.getCAnnotations();
				if (cannotations != null)
				{
					LinkedList<CAnnotation> toBeRemoved = new LinkedList<CAnnotation>();
					for (CAnnotation cann : cannotations)
					{
						if (cann.getType() == annotationType)
							toBeRemoved.add(cann);
					}
					for (CAnnotation cann : toBeRemoved)
						cannotations.remove(cann);
					toBeRemoved.clear();
				}
			}
		}
		repaint();
	}

	/**
	 * Returns count of selected active CAnnotations
	 * 
	 * @return number of selected active annotations of the current image
	 */
	public int getSelectedAnnoCount()
	{
		// Counts annotations that are both selected and have status 1.
		int selectedCount = 0;
		if (m_ImageView != null)
		{
			final CDecodedImage cdimage = m_ImageView.getViewImage();
			if (cdimage != null)
			{
				CImage cimage = cdimage.getCImage();
				LinkedList<CAnnotation> cannotations = cimage.getCAnnotations();
				if (cannotations != null)
				{

					for (CAnnotation cann : cannotations)
					{
						if (cann.isSelected() && (cann.getStatus() == 1))
						{
							selectedCount++;
						}
					}
				}
			}
		}
		return selectedCount;
	}

	public boolean isOKtoDeleteAnnotations()
	{
		// Deletion is refused while any adjustment dialog, including the overview, is on screen.
		if (m_AdjustmentDlg != null && m_AdjustmentDlg.isShowing())
		{
			return false;
		}
		return true;
	}

	public void deleteSelected(CUser cuser)
	{
		// While the properties dialog is visible, a delete request removes its selected text
		// instead of annotations.
		if (m_PropertiesDlg != null && m_PropertiesDlg.isVisible() == true)
		{
			m_PropertiesDlg.deleteSelectedText();
		}
		else
		{
			deleteSelectedAnnotations(cuser);
		}

	}

	public void deleteAnnotations(LinkedList<CAnnotation> cannotations, CUser cuser)
	{
		if (m_ImageView == null || m_ImageView.getViewImage() == null)
		{
			return;
		}

		// Each annotation, its children and its measurement texts get status 3, updated date and
		// time 0 and, with a user, that user's id. Ids of type 9 annotations are collected, and
		// image ops tied to those ids also get status 3.
		CDecodedImage cdimage = m_ImageView.getViewImage();
		Annotation ann;
		ArrayList<Integer> deleted = new ArrayList<Integer>();

		CImage cimage = cdimage.getCImage();
		// Also Children of multipoint Annotations are flagged
		for (CAnnotation cann : cannotations)
		{
			ann = cann.getAnnotation();
			ann.setStatus(3);
			ann.setUpdatedDate(0);
			ann.setUpdatedTime(0);
			if (cuser != null)
			{
				ann.setUpdatedBy(cuser.getPersonID());
			}
			cann.resetShapes();

			if (cann.getType() == 9)
			{
				deleted.add(ann.getAnnotationID());
			}
			if (cann.getChildren() != null)
			{
				for (CAnnotation child : cann.getChildren())
				{
					Annotation annChild = child.getAnnotation();
					annChild.setStatus(3);
					annChild.setUpdatedDate(0);
					annChild.setUpdatedTime(0);
					if (cuser != null)
					{
						annChild.setUpdatedBy(cuser.getPersonID());
					}
				}
			}
			if (cann.getMeasurementTextAnnotations() != null)
			{
				for (CAnnotation child : cann.getMeasurementTextAnnotations())
				{
					Annotation annChild = child.getAnnotation();
					annChild.setStatus(3);
					annChild.setUpdatedDate(0);
					annChild.setUpdatedTime(0);
					if (cuser != null)
					{
						annChild.setUpdatedBy(cuser.getPersonID());
					}
				}
			}
		}

		// check for not deleted measurement text annotations
		for (CAnnotation cann : cannotations)
		{
			// This pass only logs measurement or text annotations whose status is still 1.
			if (cann.getStatus() == 1)
			{
				if (cann.isMeasurementText() || cann.isText())
				{
					RxLogWriter.LOG.debug("FOUND NOT DELETED MEASURE TEXT: " + cann.toStringShort());
				}
			}
		}
		LinkedList<CImageOp> cimageops = cimage.getImageOps();
		if (cimageops != null)
		{
			for (Integer id : deleted)
			{
				// Ids equal to 0 never mark any op.
				if (id == 0)
				{
					continue;
				}
				for (CImageOp ciop : cimageops)
				{
					// Ops already at status 3 are left as they are.
					if (ciop.getStatus() == 3)
					{
						continue;
					}
					if (id == ciop.getAnnotationNumber())
					{
						ciop.setStatus(3);
						ciop.setUpdatedDate(0);
						ciop.setUpdatedTime(0);
						if (cuser != null)
						{
							ciop.setUpdatedBy(cuser.getPersonID());
						}
					}
				}

			}
			// The image is regenerated only when at least one type 9 annotation was removed, since
			// only those affect image ops here.
			if (deleted.size() > 0)
			{
				cdimage.regenerateImage();
				m_ImageView.resetDisplayImage();
				repaintFrame();
				updateAnnotationBrowser();
			}
		}

		if (m_ROIListener != null)
		{
			m_ROIListener.resetListener();
		}

		// Activated implants are deleted as well, and shapes are rebuilt when that removed
		// something.
		if (m_ImageView.deleteActivatedImplants() == true)
		{
			update2DImplants(-1);
		}
	}

	/**
	 * deletes all selected annotations
	 */
	public void deleteSelectedAnnotations(CUser cuser)
	{
		// Deletion is skipped while an adjustment dialog is showing.
		if (isOKtoDeleteAnnotations() == false)
		{
			return;
		}
		if (m_ImageView != null)
		{
			final CDecodedImage cdimage = m_ImageView.getViewImage();
			if (cdimage != null)
			{
				CImage cimage = cdimage.getCImage();
				if (cimage != null)
				{
					LinkedList<CAnnotation> cannotations = cimage.getSelectedCAnnotations();
					deleteAnnotations(cannotations, cuser);
				}
			}
		}
	}

	/**
	 * @return true if at least one implant in the current image is activated.
	 */
	public boolean activeImplants()
	{
		if (m_ImageView != null)
		{
			// False without a view.
			return m_ImageView.activeImplants();
		}
		return false;
	}

	/**
	 * toggles show annotations mode in all ImageViews which exist in this
	 * ImageControl; a ImageViewStack is used to handle annotations which are
	 * displayed in all images in the stack.
	 * 
	 */
	public void setShowAnnotationsMode(boolean bSet)
	{
		// Applied to every stacked view; a view that is not on the stack keeps its flag. Switching
		// off resets to default mode and then turns pan mode on.
		if (m_ImageViewStack != null)
		{
			for (ImageView imageView : m_ImageViewStack)
			{
				imageView.setShowAnnotationsMode(bSet);
			}

			if (bSet == false)
			{
				setDefaultMode();
				setPanMode(!bSet);
			}
		}
	}

	/**
	 * toggles show measurement mode in all ImageViews
	 * 
	 */
	public void setShowMeasurementsMode(boolean bSet)
	{
		// Same pattern as setShowAnnotationsMode, for measurements.
		if (m_ImageViewStack != null)
		{
			for (ImageView imageView : m_ImageViewStack)
			{
				imageView.setShowMeasurementsMode(bSet);
			}

			if (bSet == false)
			{
				setDefaultMode();
				setPanMode(!bSet);
			}
		}
	}

	public void setCalibrationMode(boolean bSet)
	{
		// Calibration needs a decoded image and draws a type 50 line.
		if (m_ImageView == null || m_ImageView.getViewImage() == null)
		{
			return;
		}

		if (m_CalibrationListener == null)
			m_CalibrationListener = new CalibrationListener();
		m_CalibrationListener.setAnnotationType(50);
		if (m_DrawingCursor == null)
			m_DrawingCursor = ResImg.getCursor("c_draw.gif");
		setMode(m_CalibrationListener, m_DrawingCursor, bSet, true);

		// The control slot cannot be dragged while calibrating.
		if (bSet)
		{
			setImageControlSlotDraggingAllowed(false);
		}
		else
		{
			setImageControlSlotDraggingAllowed(true);
		}
	}

	private CloneBrushListener m_CloneBrushListener;
	

	public void setMeasureAngleMode(boolean bSet)
	{
		// Angle measurement uses draw mode with type 21.
		setDrawMode(21, bSet);
	}


	public void setMeasureLengthMode(boolean bSet)
	{
	  if(m_ImageView == null || m_ImageView.getViewImage() == null)
	    return;
		// Length measurement draws type 20 and needs a positive calibration scale.
		CDecodedImage cdimage = getViewImage();
		if(cdimage == null)  // should not occur, we must have image and be in image mode
		{
					
			setDefaultMode();
			setPanMode(!bSet); // if length mode switched off => pan
			return;
		}
		// A negative scale already shows the warning in getCalibScale; with bSet true the user
		// then also gets E_IMAGE_NOT_CALIBRATED and the control returns to pan mode.
		double scale = getCalibScale(cdimage, true);
		if(scale > 0.0)
			setDrawMode(20, bSet);
		else
		{	// image not calibrated => cannot use measure mode!
			if(bSet)
				javax.swing.JOptionPane.showMessageDialog(getDialogParent(),
						ResImg.E_IMAGE_NOT_CALIBRATED);
			setDefaultMode();
			setPanMode(!bSet); // if length mode switched off => pan
		}
	}
	
	public void setMeasureProfileMode(boolean bSet)
	{
	  if(m_ImageView == null || m_ImageView.getViewImage() == null)
	    return;
	  // Default mode is restored first; switching off then returns to pan.
	  setDefaultMode();
		if(bSet==false)
		{	// switching off
			setPanMode(!bSet); // if profile mode switched off => pan
			return;
		}

	  BufferedImage image = m_ImageView.getDisplayImage();
	  if(image == null || m_ImageView.getViewImage() == null || 
	     m_ImageView.getViewImage().getImage() == null)
	    return;
	  // Profiles are offered only for 8 and 16 bits per pixel.
	  int depth = m_ImageView.getViewImage().getBitsPerPixel();
	  if(depth != 8 && depth != 16) // profile only for gray values
	  {
      javax.swing.JOptionPane.showMessageDialog(getDialogParent(), ResImg.MSG_GRAYSCALE_ONLY, ResImg.TIP_MEASURE_PROFILE, javax.swing.JOptionPane.WARNING_MESSAGE);
      return;
	  }
	  
	  m_ImageView.deselectAnnotations();
		if(m_ProfileListener == null)
			m_ProfileListener = new ProfileListener();
		m_ProfileListener.setAnnotationType(52);
		// Profile lines are type 52 annotations.
		setMode(m_ProfileListener, ResImg.getCursor("c_adjust.gif"), bSet, true);
	}
	
	
	public void setShowHistogramMode(boolean bSet)
	{
		if(m_ImageView == null)
			return;
		// Default mode is restored first; switching off then returns to pan.
		setDefaultMode();
		if(bSet==false)
		{	// switching off
			setPanMode(!bSet); // if histogram mode switched off => pan
			return;
		}

		BufferedImage image = m_ImageView.getDisplayImage();
		
		if(image==null || m_ImageView.getViewImage() == null || m_ImageView.getViewImage().getImage() == null)
			return;
	  int depth = m_ImageView.getViewImage().getBitsPerPixel();
	  if(depth != 8 && depth != 16) // histogram only for gray values
	  {
      javax.swing.JOptionPane.showMessageDialog(getDialogParent(), ResImg.MSG_GRAYSCALE_ONLY, ResImg.TIP_MEASURE_HISTOGRAM, javax.swing.JOptionPane.WARNING_MESSAGE);
      return;
	  }

		Component source = null; // If we have a toolbar button .. 
		boolean showPseudos = false;

		
		// HistogramDlg gets the decoded image, the view and the active ROI; setAdjustMode(1,
		// false) places it at the top-right corner and installs no drag listener.
		m_AdjustmentDlg = new HistogramDlg(m_ParentFrame, source, this, 
				m_ImageView.getViewImage().getImage(), m_ImageView, getActiveROI(), showPseudos);

		setAdjustMode(1, false); 
	}
	
	
	public void setShowOverviewMode(boolean bSet, javax.swing.AbstractButton source)
	{
		if(m_ImageView == null)
			return;
		// A non-null source means the call came from a button, so modes are reset and pan follows
		// the toggle.
		if(source != null)
		{
		  setDefaultMode();
		  setPanMode(!bSet);
		}
		// Any existing overview is closed before a new one is created or the mode is left.
		if(m_OverviewDlg!= null)
		{
			m_OverviewDlg.onOK();
			m_OverviewDlg = null;
		}
		if(!bSet) // switching off
		{
			return;
		}
		BufferedImage image = m_ImageView.getDisplayImage();
		
		if(image==null)
			return;
		
		m_AdjustmentDlg = new OverviewDlg(m_ParentFrame, m_Parent,
        source,this, m_ImageView);

		// Stored in both fields; corner 3 is the bottom-left of this control.
		m_OverviewDlg = (OverviewDlg)m_AdjustmentDlg; // for not having to cast at each reference ..
		setAdjustMode(3, true); // show as modeless dialog
	}
	
	
	public void setFlashlightMode(boolean bSet)
	{
	  // Needs a decoded image; default mode is restored first.
	  if(m_ImageView == null || m_ImageView.getViewImage( ) == null)
	    return;
	  
		setDefaultMode();
    if(bSet && m_ImageView != null)
    {
      if(m_FlashListener == null)
        m_FlashListener = new FlashlightListener();
      if(m_MagnifierCursor == null)
        m_MagnifierCursor  = ResImg.getCursor("c_blank.gif");
  		
  		// estimate the flash size in a way reproducable with the toolbars
      Point offset = m_ImageView.getOffset();
      // Available size is the panel minus twice the view offset: 800 x 600 with offset (100, 50)
      // gives 600 x 500, so m = 500 and the flashlight starts at 166.
      int w = getWidth()-2*offset.x; // width of image
      int h = getHeight()-2*offset.y;
      int m = Math.min(w,h); // min measure
      m = Math.max(0,m);
      // presize the flashlight to 1/3
      m_SubImgSize = m/3;

      setMode(m_FlashListener, m_MagnifierCursor, bSet, true);
  		
      if(m_FlashMouseWheelListener == null)
      {
        m_FlashMouseWheelListener = new FlashMouseWheelListener();
        addMouseWheelListener(m_FlashMouseWheelListener);
      }
      
      // Builds the zoomed copy of the image used for the flashlight; slot dragging is disabled
      // while it runs.
      calculateFlashBuffer();
      // disable image movement during flashlight
      if(bSet)
        setImageControlSlotDraggingAllowed(false);
      else
        setImageControlSlotDraggingAllowed(true);
      
    }
    else
	  {
      // Switching off returns to pan mode.
      setPanMode(!bSet);
	  }
	}

	
	
	   
   /**
    * Same setup as flashlight mode, plus a FlashlightSetupDlg at the top-right; the parent's
    * adjustment panel stays disabled until that dialog is closed.
    */
   public void setFlashlightSetupMode(boolean bSet)
   {
     if(m_ImageView == null || m_ImageView.getViewImage( ) == null)
       return;
     
     setDefaultMode();
     if(bSet && m_ImageView != null)
     {
       if(m_FlashListener == null)
         m_FlashListener = new FlashlightListener();
       if(m_MagnifierCursor == null)
         m_MagnifierCursor  = ResImg.getCursor("c_blank.gif");
         
       // estimate the flash size in a way reproducable with the toolbars
       Point offset = m_ImageView.getOffset();
       int w = getWidth()-2*offset.x; // width of image
       int h = getHeight()-2*offset.y;
       int m = Math.min(w,h); // min measure
       m = Math.max(0,m);
       // presize the flashlight to 1/3
       m_SubImgSize = m/3;
   
       setMode(m_FlashListener, m_MagnifierCursor, bSet, true);
     
       if(m_FlashMouseWheelListener == null)
       {
         m_FlashMouseWheelListener = new FlashMouseWheelListener();
         addMouseWheelListener(m_FlashMouseWheelListener);
       }
       
       BufferedImage image = m_ImageView.getDisplayImage();
                    
       calculateFlashBuffer();
       m_AdjustmentDlg = new FlashlightSetupDlg(this.m_ParentFrame, null,this,image, m_FlashSettings);
       moveAdjustmentDialog(1, m_AdjustmentDlg);
       m_AdjustmentDlg.setVisible(true);
       if(m_Parent != null)
        m_Parent.disableAdjustmentPanel();
       
       // Closing the setup dialog may re-enable the parent's adjustment panel.
       m_AdjustmentDlg.addWindowListener(new WindowAdapter()
       { 
         @Override
         public void windowClosed(WindowEvent e)
         { // re-enable the adjustment panel once the setup dialog is closed
           enableAdjustmentPanelUnlessDisablingNeeded();
         }
       });      
     }
     else
     {
       setPanMode(!bSet);
     }
   }
	
   
   /**
    * Re-enables the parent's panel only when no adjustment dialog is tracked and optimize contrast
    * is off.
    */
   private void enableAdjustmentPanelUnlessDisablingNeeded()
   {
     if(m_Parent == null)
       return;
     if(m_AdjustmentDlg != null)
       return;
     if(m_ButtonOptimizeContrast != null && m_ButtonOptimizeContrast.isSelected())
       return;
     m_Parent.enableAdjustmentPanel();     
   }
   

   
	/**
	 * Scales the whole decoded image by the zoom into m_FlashBufferBig, returning false without an
	 * image. Nearest-neighbour is used at zoom 0.2 or below and at exactly 1.0, bilinear
	 * otherwise.
	 */
	private boolean calculateFlashBuffer()
	{
      if(m_ImageView == null || m_ImageView.getViewImage( ) == null)
         return false;
      BufferedImage bi = m_ImageView.getViewImage().getImage();
      double zoomFactor = m_ImageView.getZoomFactor();
      AffineTransform scale = new AffineTransform();
      scale.setToScale(zoomFactor, zoomFactor);

      int type = AffineTransformOp.TYPE_BILINEAR; // with zoom>100 we need this!
      if (zoomFactor <= 0.2 || zoomFactor == 1.0) // unzoomed nor zoomed with <=20% enhance performance
         type = AffineTransformOp.TYPE_NEAREST_NEIGHBOR;

      AffineTransformOp atop = new AffineTransformOp(scale, type);

      // Adding 0.5 before truncation rounds: width 1001 at zoom 0.25 gives 250.25 + 0.5 = 250.75,
      // so 250.
      int width = (int) (bi.getWidth() * zoomFactor + 0.5);
      int height = (int) (bi.getHeight() * zoomFactor + 0.5);

      // The buffer is reused when its type and width match the new image.
      if ( m_FlashBufferBig == null ||
         m_FlashBufferBig.getType() != bi.getType() ||
         m_FlashBufferBig.getWidth()!= width )
      { // let's reuse the image
         // Type 0 cannot be passed to the BufferedImage constructor, so such images get a
         // compatible image instead.
         if(bi.getType() > 0)
           m_FlashBufferBig = new BufferedImage(width, height, bi.getType());
         else
           m_FlashBufferBig = ImageTools.createCompatibleImage(bi,width, height);
      }
      // filter writes into the given destination and returns it.
      m_FlashBufferBig = atop.filter(bi, m_FlashBufferBig);
      
	  return true;
	}
	
	public void close()
	{
		// Only the overview dialog is closed here.
		if(m_OverviewDlg != null)
		{
			m_OverviewDlg.onOK();
			m_OverviewDlg = null;
		}
	}
	
	/**	switches off all modes and restores the default zoom and pan listeners */
	public void setDefaultMode()
	{
	  // Global adjustments are accepted and others cancelled; the overview is refreshed; clone
	  // brushing is switched off; the current tool and every wheel listener are removed. With an
	  // image, zoom wheel and pan listener are set up again and the control becomes draggable when
	  // no tool is left.
	  RxLogWriter.LOG.debug("ImageControl::setDefaultMode() begin");
		if(m_AdjustmentDlg != null && !(m_AdjustmentDlg instanceof OverviewDlg))
		{
			if(m_AdjustmentDlg.isGlobalAdjustment())
				m_AdjustmentDlg.onOK();
			else
				m_AdjustmentDlg.onCancel(); // cancel if all should not have the same adjustment
		}
		if(m_OverviewDlg != null && m_OverviewDlg.isVisible())
		{
			m_OverviewDlg.refreshImage();
			m_OverviewDlg.repaint();
		}
		if(m_CloneBrushListener != null && m_CloneBrushListener.isRegistered())
			onCloneBrushMode(false, null); // must be done also if the class did not originate the listener
		removeCurrentListener();	
		removeAllMouseWheelListeners();
    // Image-processing actions are allowed again.
    m_AllowIPoperations = true; // see the member description ..
		m_CurrentListener = null;
		m_ImagePanel.setCursor(null);
		
		// When the image still uses optimize contrast, OptContrastListener is reinstalled as
		// current listener, which later disables control movement.
		if(m_ImageView!= null && m_ImageView.getViewImage() != null && m_ImageView.getViewImage().isOptimizeContrast())
		  setOptContrastMode( true, false);  // don't user already applied optimization (since now view image uses this already)

		if(m_ImageView != null)
		{
			// preserve implant cursor annotations
			m_ImageView.deselectAnnotationsWithException(9);
			m_ImageView.resetAnnotation();
			if(m_AnnotationPanel != null)
				m_AnnotationPanel.setVisible(false);
			m_AnnotationSelection = null;
      m_ImageView.removeImplantCursorShape();
			repaint();
		}
		if(m_ImageView != null && m_ImageView.getViewImage() != null)
		{
        if(m_ZoomMouseWheelListener == null)
        {
          m_ZoomMouseWheelListener = new ZoomMouseWheelListener();
          addMouseWheelListener(m_ZoomMouseWheelListener);
        }
        // by default, add a right button drag and drop listener, use left btn for other ops
				if(SMILEDESIGN)
				{
				  RxLogWriter.LOG.debug("default Mode, SD, enable pan on right button");
				  // MouseEvent.BUTTON1 and BUTTON3 are used as ensurePanListener modes 1 and 3:
				  // SMILEDESIGN pans with the right button, other modes use adjustment mode, where
				  // only middle or right drags act and adjust contrast.
				  ensurePanListener(MouseEvent.BUTTON1);
				}
				else
				  ensurePanListener(MouseEvent.BUTTON3);
				// Without a tool of its own the control can be dragged within the grid, except in
				// full screen.
				if(m_CurrentListener == null) // if we did not have an own listener for muse button 1
				{
				  if(!m_IsFullScreenMode)
				  {
				    RxLogWriter.LOG.debug("enableImageControlMovement");
				    enableImageControlMovement();
				  }
				}
				else
				{
				  RxLogWriter.LOG.debug("disableImageControlMovement");
				  disableImageControlMovement();
				}
			setCursor(java.awt.Cursor.getDefaultCursor());
			// Active tools can later turn slot dragging off.
			setImageControlSlotDraggingAllowed(true); // can be set to false by active tools
		}
		
    RxLogWriter.LOG.debug("ImageControl::setDefaultMode() end");
	}
	
	boolean m_ImageControlMovementEnabled = false;
 // image controls can be moved by grabbing them (only if grid is set accordingly)
	private MouseAdapter m_ControlMoverListener;
	private DocumentListener m_AnnotationWidthDocumentListener;
	
	public void disableImageControlMovement()
	{
		// Removing a listener that is not registered is harmless, so this can run at any time.
		m_ImagePanel.removeMouseListener(m_ControlMoverListener);
		m_ImagePanel.removeMouseMotionListener(m_ControlMoverListener);
		setImageControlSlotDraggingAllowed(false);
		m_ImageControlMovementEnabled = false;
	}
	
	public boolean isImageControlMovementEnabled()
	{
		return m_ImageControlMovementEnabled;
	}
	
	private MouseEvent convertMouseToParent(MouseEvent e)
	{
		// Needs m_Parent; events are re-expressed in the parent's image-panel coordinates.
		MouseEvent convertMouseEvent = SwingUtilities.convertMouseEvent(e.getComponent(), e, m_Parent.m_ImagePanel);
		return convertMouseEvent;
	}
	
	/** re-routes the mouse events to the parent frame's panel so the control can be dragged */
	public void enableImageControlMovement()  // if the complete image control is draggable
	{
		// The mover listener is created once and forwards clicks, presses, releases, moves and
		// drags to the parent's image panel.
		if(m_Parent == null || m_Parent.m_ImagePanel == null)
			return;
		if(m_ControlMoverListener == null)
		{
			m_ControlMoverListener = new MouseAdapter()
			{
				public void mouseClicked(MouseEvent e)         
				{
					MouseEvent convertMouseEvent = convertMouseToParent(e);
					// re-route the mouse events to the parent panel, so that we can also drag picture
					// parts tht start below image controls larger than the grid size
					m_Parent.m_ImagePanel.dispatchEvent(convertMouseEvent);
				}
				public void mousePressed(MouseEvent e)         
				{
					MouseEvent convertMouseEvent = convertMouseToParent(e);
					m_Parent.m_ImagePanel.dispatchEvent(convertMouseEvent);
				}
				public void mouseReleased(MouseEvent e)         
				{
					MouseEvent convertMouseEvent = convertMouseToParent(e);
					m_Parent.m_ImagePanel.dispatchEvent(convertMouseEvent);
				}				
				public void mouseMoved(MouseEvent e)         
				{
					MouseEvent convertMouseEvent = convertMouseToParent(e);
					m_Parent.m_ImagePanel.dispatchEvent(convertMouseEvent);
				}
				public void mouseDragged(MouseEvent e)         
				{
					MouseEvent convertMouseEvent = convertMouseToParent(e);
					m_Parent.m_ImagePanel.dispatchEvent(convertMouseEvent);
				}
			};			
		}
		// Each listener list is checked separately because AWT would register the same listener
		// twice.
		boolean bAlreadAdded = false;
		// re-route the mouse events to the parent panel, pot separately check for listener existence
		for (MouseListener ml: m_ImagePanel.getMouseListeners())
		{
			if(ml == m_ControlMoverListener)
			{
				bAlreadAdded = true;
				break;
			}
		}
		if(!bAlreadAdded)
			m_ImagePanel.addMouseListener(m_ControlMoverListener);
		bAlreadAdded = false;
		for (MouseMotionListener mml: m_ImagePanel.getMouseMotionListeners())
		{
			if(mml == m_ControlMoverListener)
			{
				bAlreadAdded = true;
				break;
			}
		}
		if(!bAlreadAdded)
			m_ImagePanel.addMouseMotionListener(m_ControlMoverListener);
		m_ImageControlMovementEnabled = true;

	}
	
	
	
	/** also deselect the button in top panel*/
	private void removeCurrentListener()
	{
		// Detaches the current tool from both listener lists and unselects the parent's pan or
		// annotation-mode button when that tool was current; m_CurrentListener itself is not
		// cleared here.
		boolean bRemoved = false;
		if(m_CurrentListener != null)
		{
			bRemoved = true;
			m_ImagePanel.removeMouseListener(m_CurrentListener);
			m_ImagePanel.removeMouseMotionListener(m_CurrentListener);
			if(m_CurrentListener == m_PanListener)
			{
				javax.swing.AbstractButton panmode = m_Parent!=null ? m_Parent.getPanModeButton() : null;
			    if(panmode != null)
			    	panmode.setSelected(false);
			}
			else if(m_CurrentListener == m_AnnotationListener)
			{
			    javax.swing.AbstractButton annomode = m_Parent!=null ? m_Parent.getAnnoModeButton() : null;
			    if(annomode != null)
			    	annomode.setSelected(false);
			}
		}
	}

	private void removeAllMouseWheelListeners()
	{
	  // Each removed listener is set to null so the next mode setter creates a new one.
	  RxLogWriter.LOG.debug("removeAllMouseWheelListeners");
		if(m_StackMouseWheelListener != null)
		{
			removeMouseWheelListener(m_StackMouseWheelListener);
			m_StackMouseWheelListener = null;
		}
		if(m_FlashMouseWheelListener != null)
		{
			removeMouseWheelListener(m_FlashMouseWheelListener);
			m_FlashMouseWheelListener = null;
		}
		if(m_ZoomMouseWheelListener != null)
		{
			removeMouseWheelListener(m_ZoomMouseWheelListener);
			m_ZoomMouseWheelListener = null;
		}
	}

	
  private void closeOpHistoryDlg()
  {
    // Only a visible history dialog is closed and forgotten.
    if(m_ImageOpHistoryDlg != null && m_ImageOpHistoryDlg.isVisible())
    { 
      m_ImageOpHistoryDlg.close();
      m_ImageOpHistoryDlg = null;
    }
  }

    public ImageControl prevStudyImage()
    {
      // The parent maximizes the neighbouring study image; null without parent.
      if(m_Parent != null)
        return m_Parent.maximizePrevNextCtrl(this, true);
      else
        return null;
    }
    
    public ImageControl nextStudyImage()
    {
      if(m_Parent != null)
         return m_Parent.maximizePrevNextCtrl(this, false);
      else
        return null;
    }

    
    public ImageControl prevImageControl()
    {
      // Returns the neighbouring control from the parent, or null without parent.
      if(m_Parent != null)
        return m_Parent.getPrevNextImageControl(this, true);
      else
        return null;
    }
    
    public ImageControl nextImageControl()
    {
      if(m_Parent != null)
         return m_Parent.getPrevNextImageControl(this, false);
      else
        return null;
    }
    

	private void resetAfterZoom()
	{
  	// Global adjustments are accepted and others cancelled before redrawing at the new zoom;
  	// m_AdjustmentDlg is not cleared here.
  	if(m_AdjustmentDlg != null  && !(m_AdjustmentDlg instanceof OverviewDlg))
    { 
      if(m_AdjustmentDlg.isGlobalAdjustment())
        m_AdjustmentDlg.onOK();
      else
        m_AdjustmentDlg.onCancel(); // cancel if all should not have the same adjustment
    }
		repaintFrame();
		updateOverview();
        m_ZoomFactorChanged = true;
	}

	public void zoomToFit()
	{
		if(m_ImageView != null)
		{
			// Clears the fit flag, then fits and resets.
			m_ImageView.setZoomToFit(false);
			m_ImageView.zoomToFit();
			resetAfterZoom();
		}
	}
	
	public void zoomActual()
	{
	    RxLogWriter.LOG.debug("zoomActual");
		if(m_ImageView != null)
		{
			// Zoom type 3 at (-1, -1) is used for the one-to-one view.
			m_ImageView.zoom(-1, -1,  3);
			resetAfterZoom();
		}
	}

	public void zoomOnce(int zoomType)
	{
		if(m_ImageView != null)
		{
		    // Zooms around the centre of the image panel's bounds; bounds (0, 20, 400, 300) give
		    // (200, 170).
		    Rectangle rc = m_ImagePanel.getBounds();
		    m_ImageView.zoom(rc.x + rc.width/2, rc.y + rc.height/2, zoomType);
		    resetAfterZoom();
		}
	}
	
	public void zoomInOnce()
	{
		// Zoom type 1, as used by a left click in zoom-in mode.
		zoomOnce(1);
	}
	
	public void zoomOutOnce()
	{
		// Zoom type 2, as used by a left click in zoom-out mode.
		zoomOnce(2);
	}
	
	private CDecodedImage getViewImage()
	{
        CDecodedImage cdimage = null;
		if(m_ImageView != null)
		{
		  cdimage = m_ImageView.getViewImage();
		}
		return cdimage;
	 }
	
	/** returns the calibration scale of the image
	 * @param warnIfNotCalib if yes, a warning is shown when the image is not calibrated*/
	private double getCalibScale(CDecodedImage cdimage, boolean warnIfNotCalib)
	{
	    // A calibrated scale from addCalibration wins; a negative value means unset, and the
	    // image's own calibration is used. The warning is shown only when both are negative.
	    // cdimage must not be null.
	    CImage cimage = cdimage.getCImage();
	    double scale = cimage.getDoubleAttrib(CImage.AT_CALIBRATED_SCALE);
	    if(scale < 0)
	    {
	    	scale = cimage.getCalibScale();
	    	if(scale < 0 && warnIfNotCalib)
	    	{	  // warning, image not calibrated                        
	          javax.swing.JOptionPane.showMessageDialog(getDialogParent(),
	              "Warning: the image has not been calibrated for length measurements.\n" +
	              "Measurements may be inaccurate.");
	    	}
	    }
	    return(scale);
	 }
	

	public void setExternalMouseListener(java.awt.event.MouseAdapter listener)
	{
	  
	}

    
	/**
	 * Lazily built by getIpToolbarButtons and filled by createIpToolbarButtons.
	 */
	public LinkedList<javax.swing.AbstractButton> m_IpToolbarButtons;

	/**
	 * Central tool switch: returns without an image, turns a switch-off into a null listener and
	 * cursor, optionally resets to default mode, installs the listener and cursor, adjusts panning
	 * in SMILEDESIGN and decides whether the control can be dragged.
	 */
	private void setMode(ImgListener listener, Cursor cursor, 
							boolean set, boolean setDefaultMode) {
		
		RxLogWriter.LOG.debug("setMode():  setDefaultMode: "
			+ setDefaultMode + " SD: " + SMILEDESIGN 
			+ " listener: " + listener + " set:" + set);

		if(m_ImageView==null || m_ImageView.getViewImage()==null) {
			return;
		}
		
		if(!set) {
			listener = null;
			cursor = null;
		}
		
		// setAdjustMode passes false so the just-opened dialog is not accepted or cancelled.
		if(setDefaultMode) {
			setDefaultMode();
		}
		
		// In SMILEDESIGN the previous tool is detached here even when setDefaultMode was skipped.
		if (SMILEDESIGN) {
			if (m_CurrentListener != null) {
				m_ImagePanel.removeMouseListener(m_CurrentListener);
				m_ImagePanel.removeMouseMotionListener(m_CurrentListener);
			}
		}
		m_CurrentListener = listener; 
		boolean islistener = false;
		// An identity check prevents duplicate registration; a null listener is ignored by
		// addMouseListener.
		for(MouseListener ml : m_ImagePanel.getMouseListeners() ) {
			if(ml == listener) {
				islistener = true;
			}
		}
		if(!islistener) {
			m_ImagePanel.addMouseListener(m_CurrentListener);
		}
		islistener = false;
		for(MouseMotionListener ml : m_ImagePanel.getMouseMotionListeners() ) {
			if(ml == listener) {
				islistener = true;
			}
		}
		if(!islistener) {
			m_ImagePanel.addMouseMotionListener(m_CurrentListener);
		}

		m_ImagePanel.setCursor(cursor);
		// SMILEDESIGN pans with any button while pan mode itself is on, and with the right button
		// next to every other tool.
		if(SMILEDESIGN) {
			if(set) {
				if(listener != m_PanListener) {
					RxLogWriter.LOG.debug("Mode On but not PanListener, SD, enable pan on right button");
					ensurePanListener(1);
				} else {
					RxLogWriter.LOG.debug("Mode On and PanListener, SD, enable pan on any button");
					ensurePanListener(2);
				}
			} else {
				RxLogWriter.LOG.debug("Mode Off, SD, enable pan on right button");
				ensurePanListener(1);
			}
		}
		// The control can be dragged only when no tool is active or the annotation tool is
		// current.
		if(!set ||  m_CurrentListener == m_AnnotationListener) {
		    enableImageControlMovement();
		} else {
			disableImageControlMovement();
		}
	}
	
	// mode: 0 = default, 1 = pan on right button, 3 = adjustment, anything else = pan on any button
	public void ensurePanListener(int mode) {
		// Attaches the pan listener once to both lists, then configures it; outside SMILEDESIGN
		// setDragOnMousekey forces left-button panning whatever mode 1 or other values ask.
		RxLogWriter.LOG.debug("ensurePanListener mode:" + mode);
		if(m_PanListener == null) {
			m_PanListener = new PanListener();
		}
		boolean islistenerMouse = false;
		boolean islistenerMotion = false;
		for(MouseListener ml :m_ImagePanel.getMouseListeners()) {
			if(ml == m_PanListener) {
				islistenerMouse = true;
			}
		}
		if(!islistenerMouse) {
			m_ImagePanel.addMouseListener(m_PanListener);
		}
		for(MouseMotionListener ml :m_ImagePanel.getMouseMotionListeners()) {
			if(ml == m_PanListener) {
				islistenerMotion = true;
			}
		}
		if(!islistenerMotion) {
			m_ImagePanel.addMouseMotionListener(m_PanListener);
		}
		if(mode==0) {
			m_PanListener.setDefaultMode();
		} else if(mode==1) {
			m_PanListener.setDragOnMousekey(false,false,true);
		} else if(mode==3) {
			m_PanListener.setAdjustmentMode();
		} else {
			RxLogWriter.LOG.debug("ensurePanListener - enable on all buttons");
			m_PanListener.setDragOnMousekey(true,true,true);
		}
	}

	public void setAdjustMode(int corner, boolean addAdjustListener) {
		// Needs a decoded image and a non-null m_AdjustmentDlg. The dialog is placed and shown,
		// then the adjustment listener is installed without resetting default mode, so the new
		// dialog stays open.
		if ( (m_ImageView == null) || (m_ImageView.getViewImage() == null) ) {
			return;
		}
		moveAdjustmentDialog(corner, m_AdjustmentDlg);
		m_AdjustmentDlg.setVisible(true);
		boolean bDisableMouseWheel = false;
		// Only SMILEDESIGN creates the adjustment listener and drops wheel listeners; elsewhere
		// m_AdjustmentListener stays null and setMode changes only the cursor.
		if(SMILEDESIGN) {
			if (m_AdjustmentListener == null) {
				m_AdjustmentListener = new AdjustmentListener();
			} 
			bDisableMouseWheel = true;
		}

		if (m_AdjustmentCursor == null) {
			m_AdjustmentCursor = ResImg.getCursor("c_adjust.gif");
		}

		boolean set = true;
		boolean setDefaultMode = false;
		// Without an adjust listener setMode installs no mouse tool, only the adjustment cursor.
		if (!addAdjustListener) {
			m_AdjustmentListener = null;
		}
		setMode(m_AdjustmentListener, m_AdjustmentCursor, set, setDefaultMode);
		// The parent's adjustment panel is disabled until the dialog closes.
		if (m_Parent != null) {
			m_Parent.disableAdjustmentPanel();
		}
		if(bDisableMouseWheel) {
			removeAllMouseWheelListeners();
		}

		// Closing the dialog may re-enable the parent's adjustment panel.
		m_AdjustmentDlg.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				enableAdjustmentPanelUnlessDisablingNeeded();
			}
		});
		
	}
	
	public void setCephAdjustMode(int corner) {
		// Shows the ceph filter dialog without changing the mouse tool, which setCephFilterMode
		// has already installed.
		moveAdjustmentDialog(corner, m_AdjustmentDlg);
		m_AdjustmentDlg.setVisible(true);
		if (m_Parent != null) {
			m_Parent.disableAdjustmentPanel();
		}

		m_AdjustmentDlg.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				enableAdjustmentPanelUnlessDisablingNeeded();
			}
		});	

	}
	
	public void setAdjustLevelsMode(boolean bSet) {
		if ( (m_ImageView == null) || (m_ImageView.getViewImage() == null) ) {
			return;
		}
		
		// Default mode first; switching off returns to pan only in SMILEDESIGN.
		setDefaultMode();
		if (bSet == false) {
			if(SMILEDESIGN) {
				setPanMode(!bSet);
			}
			return;
		}

		BufferedImage image;
		image = m_ImageView.getDisplayImage();
		if(image == null || m_ImageView.getViewImage() == null || m_ImageView.getViewImage().getImage() == null) {
			return;
		}
		int depth = ImageTools.getBitDepth(image);
	
		// Levels support bit depths 8, 16 and 24; others get a warning naming the depth.
		if (depth != 8 && depth != 16 && depth != 24) {
				String errMess = ResImg.E_UNSUPPORTED_BIT_DEPTH +": " + String.valueOf(depth);
				JOptionPane.showMessageDialog(getDialogParent(), errMess, ResImg.L_ADJUST_LEVELS, JOptionPane.WARNING_MESSAGE);
				return;
		} else {
			boolean bPseudoOn = m_ImageView.getViewImage().isPseudoColored();
			// The dialog starts with the image's current pseudo-colour state.
			m_AdjustmentDlg = new LevelsDlg(m_ParentFrame, null, this, m_ImageView.getViewImage().getImage(), m_ImageView, getActiveROI(),bPseudoOn);
			setAdjustMode(1, false);
		}
	}
		
	protected void setImageOpHistoryMode(boolean bSet) {
		if (m_ImageView == null) {
			return;
		}
		if (bSet == false) {
			return;
		}
		
		CDecodedImage cdimage = m_ImageView.getViewImage();
		m_ImageOpHistoryDlg = new ImageOpHistoryDlg(m_ParentFrame, cdimage, m_UndoController);
		if (m_ImageOpHistoryDlg != null) {
			// Corner 0 is the top-left, just below the title panel.
			moveAdjustmentDialog(0, m_ImageOpHistoryDlg);
		}
		m_ImageOpHistoryDlg.setVisible(true);
	}

	public void setAdjustContrastBrightnessMode(boolean bSet, boolean showOkCancelPanel) {
		if ( (m_ImageView == null) || (m_ImageView.getViewImage() == null) ) {
			return;
		}
		// Switching off in SMILEDESIGN accepts an open dialog and returns to pan; elsewhere
		// nothing happens.
		if (bSet == false) {
			if(SMILEDESIGN) {
				if(m_AdjustmentDlg!=null)
					m_AdjustmentDlg.onOK();	
				setPanMode(!bSet);
			}
			return;
		}

		setDefaultMode();
		
		BufferedImage image = m_ImageView.getDisplayImage();
		if (image == null) {
			return;
		}
		// Without the OK/Cancel panel, stack scrolling is disabled until adjustmentDone or
		// closeAdjustmentDlg re-enable it.
		if (!showOkCancelPanel) {
			if (m_StackScrollBar != null) {
				m_StackScrollBar.setEnabled(false);
			}
		}

		m_AdjustmentDlg = new ContrastBrightnessDlg(m_ParentFrame, null,
				showOkCancelPanel, this, image, m_ImageView, getActiveROI(), false);
		setAdjustMode(1, true);
	}

	public void setAdjustLocalContrast(ActionEvent e) {
		if ( (m_ImageView == null) || (m_ImageView.getViewImage() == null) ) {
			return;
		}
		BufferedImage image;
		// The check uses the decoded image's bits per pixel; only 8 and 16 are accepted.
		int bpp = m_ImageView.getViewImage().getBitsPerPixel();
		int depth = ImageTools.getBitDepth(m_ImageView.getDisplayImage());
		RxLogWriter.LOG.debug("BPP:" + bpp + ":DEPTH:" + depth);
		if ( (bpp != 8) && (bpp != 16) ) {
			JOptionPane.showMessageDialog(getDialogParent(), ResImg.MSG_GRAYSCALE_ONLY,
				ResImg.L_LOCAL_CONTRAST_FILTER, JOptionPane.WARNING_MESSAGE);
			return;
		}
		RxLogWriter.LOG.debug("ImageControl:setAdjustLocalContrast:depth:" + depth);

		setDefaultMode();
		// Works on the processed image; if none exists, a 16-bit original is copied into a new
		// processed image stored on the decoded image, and other depths use the display image.
		image = m_ImageView.getViewImage().getProcessedImage();
		if(image==null) {
			depth = ImageTools.getBitDepth(m_ImageView.getViewImage().getOrigImage());			
			if(depth==16) {
				image = ImageTools.createCompatibleImage(m_ImageView.getViewImage().getOrigImage());
				ImageTools.copyImageData(m_ImageView.getViewImage().getOrigImage(), image, depth);
				m_ImageView.getViewImage().setProcessedImage(image);
			} else {
				image = m_ImageView.getViewImage().getDisplayImage(false);
			}
			if (image == null) {
				return;
			}
		}
	
		// The event source must be a Component; it is handed to the dialog.
		m_AdjustmentDlg = new LocalContrastDlg(m_ParentFrame, (Component)e.getSource(),
				this, image, m_ImageView, getActiveROI());
		setAdjustMode(1, true);
	}
	
	public void setAdjustPrintCrop(boolean bSet, boolean showOkCancelPanel) {
		if ( (m_ImageView == null) || (m_ImageView.getViewImage() == null) ) {
			return;
		}
		// Switching off hides the print crop and returns to pan.
		if (bSet == false) {
			setDefaultMode();
			m_ImageView.setShowPrintCrop(false);
			setPanMode(!bSet);
			return;
		}
		setShowAnnotationsMode(true);
		m_ImageView.setShowPrintCrop(true);
		// The print crop is drawn as a type 51 annotation in draw mode.
		setDrawMode(51, bSet);
	}
	
	public void setAdjustROIs(boolean bSet) {
		if ( (m_ImageView == null) || (m_ImageView.getViewImage() == null) ) {
			return;
		}
		
		if (bSet == false) {
			// Annotations are deselected unless the main frame is being refreshed.
			if (!m_RefreshMainFrame)
				m_ImageView.deselectAnnotations();
			setDefaultMode();
			m_ImageView.setShowPrintCrop(false);
			setPanMode(!bSet);
			return;
		}
		if (!m_RefreshMainFrame)
			m_ImageView.deselectAnnotations();
		setShowAnnotationsMode(true);
		setROIMode(bSet);
	}
	
	public void setCephFilterMode() {
		if (m_ImageView == null) {
			return;
		}
		
		// Only image type 2 is accepted; others get a warning.
		if (m_ImageView.getImageType() != 2) {
			String errMess = "Function is only for cephalometric images";
			JOptionPane.showMessageDialog(getDialogParent(), errMess, ResImg.L_CEPH_FILTER, JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		ImageTools.getBitDepth(m_ImageView.getDisplayImage());
		int bpp = m_ImageView.getViewImage().getBitsPerPixel();
	
		// Only 8 and 16 bits per pixel are accepted.
		if (bpp != 8 && bpp != 16) {
			JOptionPane.showMessageDialog(getDialogParent(), ResImg.MSG_GRAYSCALE_ONLY,
					ResImg.L_CEPH_FILTER, JOptionPane.WARNING_MESSAGE);
			return;
		}
		if(m_CephFilterListener==null) {
			m_CephFilterListener = new CephFilterListener();
		}
		// The ceph filter listener is installed with the hand cursor before the dialog opens.
		setMode(m_CephFilterListener, m_HandCursor, true, true);
		m_AdjustmentDlg = new CephFilterDlg(m_ParentFrame, null, 
								this, m_ImageView);
		setCephAdjustMode(1);
	}

	public void setAdjustUnsharpMaskMode(ActionEvent e) {
		if ( (m_ImageView == null) || (m_ImageView.getViewImage() == null) ) {
			return;
		}
				
		// Default mode first, then the unsharp-mask dialog on the display image; the event source
		// must be a Component.
		setDefaultMode();
		BufferedImage image;
		image = m_ImageView.getDisplayImage();
		
		if (image == null) {
			return;
		}
	
		m_AdjustmentDlg = new UnsharpMaskDlg(m_ParentFrame,
					 (Component)e.getSource(), this, image, m_ImageView, getActiveROI());
		setAdjustMode(1, true);		
		
	}
	
	/**
	 * Corner 0 is top-left below the title, 1 top-right, 2 bottom-right and 3 bottom-left; any
	 * other value places the dialog at screen (0, 0). Example: control at screen (100, 50), width
	 * 800, dialog width 300, corner 1 gives (600, 50).
	 */
	private void moveAdjustmentDialog(int corner, RxDialog dlg) {
		if (dlg != null) {
			Dimension dadj = dlg.getPreferredSize();
			Point ptScr = null;
			// getLocationOnScreen throws when the control is not showing; the dialog then keeps
			// its location.
			try {
				ptScr = getLocationOnScreen();
			} catch (Exception ex) {
				return;
			}
			Rectangle rc = getBounds();
			int rx1 = 0, ry1 = 0;
			int titleHeight = 0;
			if(m_TitlePanel!=null) {
				titleHeight= m_TitlePanel.getHeight();
			}

			if (corner == 0) {
				rx1 = ptScr.x;
				ry1 = ptScr.y + titleHeight;
			}
			if (corner == 1) {
				rx1 = ptScr.x + rc.width - dadj.width;
				ry1 = ptScr.y;
			}
			if (corner == 2) {
				rx1 = ptScr.x + rc.width - dadj.width;
				ry1 = ptScr.y + rc.height - dadj.height;
			}
			if (corner == 3) {
				rx1 = ptScr.x;
				ry1 = ptScr.y + rc.height - dadj.height;
			}
			dlg.setLocation(rx1, ry1);
		}
	}

	/**
	 * Non-overview dialogs are accepted and forgotten.
	 */
	private void acceptAdjustment() {
		if ((m_AdjustmentDlg != null)
				&& !(m_AdjustmentDlg instanceof OverviewDlg)) {
			m_AdjustmentDlg.onOK();
			m_AdjustmentDlg = null;
		}
	}

	@Override
	public void adjustmentAccepted(CImageOp cimageOp) {
		if (m_Parent != null) {
			m_Parent.onModeChangeStarted();
		}
		if (m_ImageView == null || m_ImageView.getViewImage() == null) {
			adjustmentDone();
			return;
		}

		CDecodedImage cdimage = m_ImageView.getViewImage();
		boolean op8bit = true;
		
		if (SMILEDESIGN) {
			if (cimageOp != null
					&& (cimageOp.getBrightness() != 0 || cimageOp.getContrast() != 0)) {
				UndoHistoryImageOps.createUndoHistoryStep(this, cimageOp,
						UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN"));
				cdimage.addImageOp(cimageOp, true);
			}

		} else {
			cdimage.addImageOp(cimageOp, true);
		}
		if (m_ImageViewStack != null && cdimage != null
				&& cdimage.getCImage() != null) {
			// Only smart pan images share ops across the stack.
			if (cdimage.getCImage().isSmartPanImage()) {
				for (ImageView imageView : m_ImageViewStack) {
					CDecodedImage hiddenCDImage = imageView.getViewImage();
					if ((hiddenCDImage != null) && (hiddenCDImage != cdimage)
							&& hiddenCDImage.getCImage().isSmartPanImage()) {
						// For op code 2, pseudo colours and points are copied before the op so
						// every image uses the same palette.
						if (cimageOp.getOperationCode() == 2) {
							Color[] colors = cdimage.getCImage().getPseudoColors();
							Point2D[] points = cdimage.getCImage().getPseudoPoints();
							if (colors != null && points != null) {
								hiddenCDImage.getCImage().setPseudoColors(colors);
								hiddenCDImage.getCImage().setPseudoPoints(points);
							}
						}
						// Each image gets its own clone of the op.
						hiddenCDImage.addImageOp(cimageOp.cloneImageOp(), false);
					}
				}
			}

		}
		if (cimageOp.getOperationCode() == 9) {
			m_nSharpenFilterRadius = (int) cimageOp.getFilterRadius();
			m_SharpenFilterAmount = cimageOp.getFilterAmount();

			String toolTip = ResImg.TIP_PROCESS_UNSHARP_MASK + " (";
			toolTip += String.valueOf(m_nSharpenFilterRadius);
			// The tooltip shows radius and amount, for example radius 3 and amount 1.3 give "<tip>
			// (3,  1.3)".
			toolTip += ",  " + String.valueOf(m_SharpenFilterAmount) + ")";
			if (m_UnsharpButton != null) {
				m_UnsharpButton.setToolTipText(toolTip);
			}
		}
		adjustmentDone();

	}
	
	@Override
	public void adjustmentRejected() {
		// A rejected adjustment needs no op, only the common cleanup.
		adjustmentDone();
	}
	
	public void closeAdjustmentDlg() {
		// Global dialogs are accepted and others cancelled; the stack scroll bar is re-enabled in
		// every case.
		if ((m_AdjustmentDlg != null)
				&& !(m_AdjustmentDlg instanceof OverviewDlg)) {
			if(m_AdjustmentDlg.isGlobalAdjustment()) {
				m_AdjustmentDlg.onOK();
			} else {
				m_AdjustmentDlg.onCancel();
			}
			m_AdjustmentDlg = null;
		}
		if (m_StackScrollBar != null) {
			m_StackScrollBar.setEnabled(true);
		}

	}
	
	/**
	 * Common end of an adjustment: every stacked image's display is rebuilt, the dialog disposed
	 * and forgotten, default mode restored, history and undo buttons refreshed, the parent told,
	 * stack scrolling re-enabled and the redo state updated.
	 */
	private void adjustmentDone()  {
		if (m_ImageViewStack != null && !m_ImageViewStack.isEmpty()) {
			for (ImageView imageView : m_ImageViewStack) {
				if (imageView.getViewImage() != null) {
					imageView.getViewImage().resetDisplayImage();
				}
				imageView.resetDisplayImage();
			}
		}

		repaintFrame();
		if (m_AdjustmentDlg != null) {
			m_AdjustmentDlg.dispose();
		}

		m_AdjustmentDlg = null;
		setDefaultMode();
		if (m_ImageOpHistoryDlg != null) {
			m_ImageOpHistoryDlg.update();
		}
		updateUndoRedoStatus();
		refreshMainFrameMode();

		if (m_StackScrollBar != null) {
			m_StackScrollBar.setEnabled(true);
		}
		m_UndoController.redoUpdate(this);
	}

	/**
	 * Returns the first selected type 9 annotation with status 1. If its rectangle reaches outside
	 * the image the result is null, and later ROIs are not checked.
	 */
	public CAnnotation getActiveROI() {
		if (m_ImageView != null) {
			CDecodedImage cdimage = m_ImageView.getViewImage();
			if (cdimage != null) {
				CImage cimage = cdimage.getCImage();

				LinkedList<CAnnotation> cannotations = cimage
						.getCAnnotations();
				if (cannotations != null) {
					for (CAnnotation cann : cannotations) {
						if (cann.getType() == 9
								&& cann.isSelected()
								&& cann.getStatus() == 1) {
							if (cann != null
									&& cann.getAnnotation() != null
									&& !isROIInsideImage(cann.getAnnotation().getX1(),
											cann.getAnnotation().getY1(),
											cann.getAnnotation().getX2(),
											cann.getAnnotation().getY2())) {
								return null;
							}
							return cann;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Every coordinate must lie within 0 to width-1 and 0 to height-1; for a 500-pixel-wide image
	 * x2 = 500 fails. Without an image the limits are -1, so the result is false.
	 */
	private boolean isROIInsideImage(int x1, int y1, int x2, int y2) {
		int imgWidth = -1;
		int imgHeight = -1;
		if (m_ImageView != null && m_ImageView.getViewImage() != null) {
			imgWidth = m_ImageView.getViewImage().getWidth();
			imgHeight = m_ImageView.getViewImage().getHeight();
		}
		if (x1 < 0 || y1 < 0 || x2 < 0 || y2 < 0) {
			return false;
		}
		if (x1 >= imgWidth || y1 >= imgHeight || x2 >= imgWidth
				|| y2 >= imgHeight) {
			return false;
		}
		return true;
	}

	/**
	 * Adds op code 6 to every stacked image, each with the ROI of the current image, and runs
	 * adjustmentDone after each one.
	 */
	public void applyLowpassFilter() {
		closeAdjustmentDlg();
		if (m_ImageViewStack != null) {
			for (ImageView imageView : m_ImageViewStack) {
				if (imageView != null && imageView.getViewImage() != null) {
					CDecodedImage cdimage = imageView.getViewImage();
					boolean op8bit = true;
					CImageOp cimageOp = new CImageOp(6, getActiveROI());
					cdimage.addImageOp(cimageOp, true);
					adjustmentDone();
				}
			}
		}
	}

	/**
	 * Same loop as the low-pass filter with op code 8, added with the second argument false.
	 */
	public void applyMedianFilter() {
		closeAdjustmentDlg();
		if (m_ImageViewStack != null) {
			for (ImageView imageView : m_ImageViewStack) {
				if (imageView != null && imageView.getViewImage() != null) {
					CDecodedImage cdimage = imageView.getViewImage();
					boolean op8bit = false;
					CImageOp cimageOp = new CImageOp(8, getActiveROI());
					cdimage.addImageOp(cimageOp, false);
					adjustmentDone();
				}
			}
		}
	}


	/**
	 * Same loop with op code 4.
	 */
	public void invert() {
		closeAdjustmentDlg();
		if (m_ImageViewStack != null) {
			for (ImageView imageView : m_ImageViewStack) {
				if (imageView != null && imageView.getViewImage() != null) {
					CDecodedImage cdimage = imageView.getViewImage();
					boolean op8bit = false;
					CImageOp cimageOp = new CImageOp(4, getActiveROI());
					cdimage.addImageOp(cimageOp, false);
					adjustmentDone();
				}

			}
		}	
	}

   /**
    * Same loop with op code 9, using the radius and amount from the last accepted unsharp mask.
    */
   public void applyUnsharpMaskFilter() {

      closeAdjustmentDlg();
      // Check to see if there are other selected images that also need
      // this applied.
      if (m_ImageViewStack != null) {
         for (ImageView imageView : m_ImageViewStack) {
            if (imageView != null && imageView.getViewImage() != null) {
               CDecodedImage cdimage = imageView.getViewImage();
               boolean op8bit = true;
               // Operation 9: unsharp mask filter
               CImageOp cimageOp = new CImageOp(9, getActiveROI());
               cimageOp.setFilterRadius(m_nSharpenFilterRadius);
               cimageOp.setFilterAmount(m_SharpenFilterAmount);
               cdimage.addImageOp(cimageOp, true);
               adjustmentDone();
            }
         }
      }

   }

   // Optimize Contrast
   public void optimizeContrast(boolean bOptimizeContrast) {

      // Needs a decoded image; the flag is set on every stacked image.
      if (m_ImageView == null || m_ImageView.getViewImage() == null) {
         return;
      }

      if (m_ImageViewStack != null) {
         for (ImageView imageView : m_ImageViewStack) {
            if (imageView.getViewImage() != null) {
               (imageView.getViewImage()).setOptimizeContrast(bOptimizeContrast);
            }
         }
      }

      // Switching off rebuilds the display images so the optimized look disappears.
      if (!bOptimizeContrast) {
         CDecodedImage img = m_ImageView.getViewImage();
         img.resetDisplayImage();
         m_ImageView.resetDisplayImage();
      }

      setOptContrastMode(bOptimizeContrast, true);
      repaintFrame(true);
   }

   public void optimizeContrastUpdateRefPoint(Point p) {

      // The point is in image coordinates, as computed by OptContrastListener, and goes to every
      // stacked view.
      if (m_ImageViewStack != null && p != null) {
         for (ImageView imageView : m_ImageViewStack) {
            if (imageView.getViewImage() != null) {
               (imageView).setOptimizeContrastLastPoint(p);
            }
         }
      }

      repaintFrame(true);
   }

   // Show Pseudo colors
   public void showPseudocolors(boolean bSelected) {

      // Pseudocolors are supported only by grayscale images
      if (bSelected && m_ImageView != null && m_ImageView.isRGBImage()) {
         // Pseudo colours are refused for RGB images.
         JOptionPane.showMessageDialog(getDialogParent(), ResImg.MSG_GRAYSCALE_ONLY, ResImg.TIP_PSEUDOCOLORS,
               JOptionPane.WARNING_MESSAGE);
         return;
      }

      if (m_ImageView != null && m_ImageView.getViewImage() != null) {
         boolean newState = (bSelected != (m_ImageView.getViewImage()).isPseudoColored());
         if (m_ImageViewStack != null) {
            for (ImageView imageView : m_ImageViewStack) {
               if (imageView.getViewImage() != null) {
                  (imageView.getViewImage()).setPseudoColored(bSelected);
               }
            }
         }
      }
      repaintFrame(true);
   }

   @Override
   public void revertToOriginalDone() {

      // Assumes a non-null m_ImageView. The toggle buttons are unselected because the original
      // carries neither effect, and the image is flagged as modified.
      CDecodedImage cdimage = m_ImageView.getViewImage();
      if (cdimage != null) {

         if (m_ButtonOptimizeContrast != null) {
            m_ButtonOptimizeContrast.setSelected(false);
         }
         if (m_ButtonPseudoColors != null) {
            m_ButtonPseudoColors.setSelected(false);
         }
         cdimage.setModifiedFlag();
         repaintFrame();
         m_ImageView.resetDisplayImage();
         updateUndoRedoStatus();
         repaint();
      }
      refreshMainFrameMode();
   }

   public void revertToOriginal() {

      // The controller's image set is refreshed first so a revert covers the whole smart pan
      // stack.
      if (m_ImageView != null) {
         m_ImageView.getViewImage();
         setUndoControllerImages();
         m_UndoController.revertToOriginal();
      }
   }

   private void assignPhoto() {

      // Assigning a photo needs a shown image and a parent frame.
      if (m_Parent != null && m_ImageView != null) {
         if (m_ImageView.getViewImage() != null && m_ParentFrame != null) {
            m_Parent.assignPhoto(this);
         }
      }
   }

   private void moveImage() {

      // Moving needs a shown image and a parent frame.
      if (m_Parent != null && m_ImageView != null) {
         if (m_ImageView.getViewImage() != null && m_ParentFrame != null) {
            m_Parent.moveImage(this);
         }
      }
   }

   private void deleteImage() {

      // Deletion is delegated to the parent for a shown image.
      if (m_Parent != null && m_ImageView != null) {
         if (m_ImageView.getViewImage() != null) {
            m_Parent.deleteImage(this);
         }
      }
   }

   private void inactivateImage() {

      // Inactivation is delegated to the parent for a shown image.
      if (m_Parent != null && m_ImageView != null) {
         if (m_ImageView.getViewImage() != null) {
            m_Parent.inactivateImage(this);
         }
      }
   }

   @Override
   public void undoDone() {

      // After undo the display is rebuilt from the changed op list.
      if (m_ImageView != null) {
         m_ImageView.resetDisplayImage();
         updateUndoRedoStatus();
         repaint();
      }
   }

   @Override
   public void redoDone() {

      // After redo the display is rebuilt as after undo.
      if (m_ImageView != null) {
         m_ImageView.resetDisplayImage();
         updateUndoRedoStatus();
         repaint();
      }
   }

   public void editUndo() {

      // The controller's image set is refreshed first, so undo follows the current stack entry.
      if (m_ImageView != null) {
         m_ImageView.getViewImage();
         setUndoControllerImages();
         m_UndoController.undo();
      }
   }

   public void editRedo() {

      // Same refresh as for undo before redoing.
      if (m_ImageView != null) {
         m_ImageView.getViewImage();
         setUndoControllerImages();
         m_UndoController.redo();
      }
   }

   private void closeImage() {

      // Tools, dialogs and type 53 annotations are cleared before the parent removes this control;
      // the overview dialog is closed last.
      CDecodedImage image = null;
      setIpToolBarVisible(false);
      setDefaultMode();
      closeOpHistoryDlg();
      removeAnnosOfType(53);

      if (m_ImageView != null) {
         image = m_ImageView.getViewImage();
      }

      if (m_Parent != null && image != null) {
         m_Parent.removeImageCtrl(this, image);
      }

      close();
   }

   private void closeAllImages() {

      // Same preparation as closeImage, then the parent removes every control.
      CDecodedImage image = null;
      setIpToolBarVisible(false);
      setDefaultMode();
      closeOpHistoryDlg();
      removeAnnosOfType(53);

      if (m_ImageView != null) {
         image = m_ImageView.getViewImage();
      }

      if (m_Parent != null) {
         m_Parent.removeAllImageCtrl();
      }

   }

   public void toggleMaximize(boolean toggleParent) {

      // The parent may refuse to maximize; then nothing changes here.
      if (m_Parent != null && toggleParent) {
         if (!m_Parent.maximizeImageCtrl(this)) {
            return;
         }
      }

      if (!m_Maximized) {

         // Needs a title panel, because m_PrevNextPanel and m_ImageView are used without null
         // checks; maximizing shows the previous and next buttons, refits the image and swaps the
         // icon.
         m_Maximized = true;
         m_PrevNextPanel.setVisible(true);

         if (m_ButtonMaximize != null) {
            m_ButtonMaximize.setIcon(ResUI.loadImageIcon("i_minimize_primary.png", true));
            m_ButtonMaximize.setRolloverIcon(ResUI.loadImageIcon("i_minimize_selected.png", true));
            m_ButtonMaximize.setSelectedIcon(ResUI.loadImageIcon("i_minimize_selected.png", true));
            m_ButtonMaximize.setToolTipText(ResImg.TIP_IMAGE_RESTORE);
         }

         m_ImageView.zoomToFit();
         m_ImageView.resized(true);

      } else {

         // Restoring hides the previous and next buttons and swaps the icon back.
         m_Maximized = false;
         m_PrevNextPanel.setVisible(false);

         if (m_ButtonMaximize != null) {
            m_ButtonMaximize.setIcon(ResUI.loadImageIcon("i_maximize_primary.png", true));
            m_ButtonMaximize.setRolloverIcon(ResUI.loadImageIcon("i_maximize_selected.png", true));
            m_ButtonMaximize.setSelectedIcon(ResUI.loadImageIcon("i_maximize_selected.png", true));
            m_ButtonMaximize.setToolTipText(ResImg.TIP_IMAGE_MAXIMIZE);
         }
      }
   }

   public void setMaximizeFullScreen(boolean toggleParent) {

      // The flag is set before the parent rearranges, so painting uses full-screen mode at once.
      m_IsFullScreenMode = true;

      if (m_Parent != null) {
         m_Parent.maximizeFullScreenImageCtrl(this);
      }
   }

   private void setAlignments() {

      // The chosen alignment is applied to every stacked view after OK.
      if (m_ImageView != null && m_ImageView.getViewImage() != null) {

         // Retrieve values
         int alignX = m_ImageView.getAlignmentX();
         int alignY = m_ImageView.getAlignmentY();

         // Show alignment dialog
         AlignmentDlg alDlg = new AlignmentDlg(m_ParentFrame, this, alignX, alignY);

         alDlg.setVisible(true);
         if (alDlg.getReturnValue() == JOptionPane.OK_OPTION) {
            alignX = alDlg.getAlignX();
            alignY = alDlg.getAlignY();

            if (m_ImageViewStack != null) {
               for (ImageView imageView : m_ImageViewStack) {
                  if (imageView != null) {
                     imageView.setAlignmentX(alignX);
                     imageView.setAlignmentY(alignY);
                  }
               }
            }

            // Repaint frame
            repaintFrame();
         }
      }
   }

   private void showProperties() {

      // -1 opens the properties dialog on its default tab.
      showProperties(-1);
   }

   protected void showProperties(int tab) {

      // Needs a non-empty stack and a decoded image. Rotation, mirroring and type are captured
      // before the dialog so changes can be detected after OK.
      CDecodedImage cdimage = null;
      ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>();

      if (m_ImageViewStack != null && !m_ImageViewStack.isEmpty()) {
         if (m_ImageView == null || m_ImageView.getViewImage() == null) {
            return;
         }
      } else {
         return;
      }

      cdimage = m_ImageView.getViewImage();
      // Aquire values to determine if values have changed through the
      // dialogue!
      ImageInfo imageInfo = cdimage.getCImage().getImageInfo();
      int rotAngle = imageInfo.getRotationAngle();
      int isMirrored = imageInfo.getIsMirrored();

      int type = imageInfo.getImageType();

      CUser cuser = m_Parent != null ? m_Parent.getUser() : null;


      // One image is edited for a one-entry stack or in study mode for non-smart-pan images;
      // otherwise the whole stack with the current position.
      if (m_ImageViewStack.size() == 1
            || (m_Parent != null && m_Parent.isInStudyMode() && !cdimage.getCImage().isSmartPanImage())) {
         cdimageStack.add(cdimage);
         m_PropertiesDlg = new ImgPropertiesDlg(m_ParentFrame, m_ImagingProxy, m_ButtonProperties, cuser, cdimage);
      } else {
         for (ImageView imageView : m_ImageViewStack) {
            CDecodedImage cdi = imageView.getViewImage();
            if (cdi != null) {
               cdimageStack.add(cdi);
            }
         }
         m_PropertiesDlg = new ImgPropertiesDlg(m_ParentFrame, m_ImagingProxy, m_ButtonProperties, cuser, cdimageStack,
               getImageIndexInStack(cdimage.getCImage(), cdimageStack.size()));
      }

      // Tabs above 0 are preselected; -1 keeps the default.
      if (tab > 0) {
         m_PropertiesDlg.setActiveTab(tab);
      }
      m_PropertiesDlg.setVisible(true);
      if (m_PropertiesDlg.getReturnValue() == JOptionPane.OK_OPTION) {

         boolean repaint = false;

         // Only a dirty image with a parent is processed; a rotation or mirror change regenerates
         // every image in the dialog list, a type change rebuilds the display.
         if (cdimage.getCImage().isDirty() && m_Parent != null) {

            if (imageInfo.getRotationAngle() != rotAngle || imageInfo.getIsMirrored() != isMirrored) {
               // Mirror and rotation information have changed. Force
               // the image to get regenerated immediately.
					m_ImageView.resetDisplayImage();

               for (CDecodedImage cdi : cdimageStack) {
                  cdi.setModifiedFlag();
                  cdi.regenerateImage();
               }
               repaint = true;
            }

            if (type != cdimage.getImageType()) {
               // Image type has changed. Reset the display image so that
               // it is generated again on the next paint.
               m_ImageView.resetDisplayImage();
               repaint = true;
            }

            // Update Title Panel
            String text = m_ImageView.getImageTitle();

            if (m_ShowTitlePanel) {
               // The control counts as a study view when the parent has a study.
               boolean isstudyview = (m_Parent.getStudy() != null);
               m_TitlePanel.setImageTitle(isstudyview, text, m_ImageView.getImageEval(),
                     m_ImageView.getImageComment(), cdimage.getToothSelection(), m_ImageView.isMirrored(), false, false);
            }
            // Update other Title Panels.
            boolean isClosing = false;
            // Each edited image is pushed to the parent so other controls showing it update.
            if (m_Parent != null) {
               for (CDecodedImage cdi : cdimageStack) {
                  m_Parent.updateImage(cdi, false);
               }
            }

            if (repaint) {
               if (m_Parent != null) {
                  m_Parent.setWeights();
               }
               repaint();
            }
         }
      }

      if (cdimageStack != null) {
         cdimageStack.clear();
         cdimageStack = null;
      }
   }

   /**
    * Only points inside the image are accepted; the text is limited in length and, in SMILEDESIGN,
    * the new last annotation gets an undo history step.
    */
   private void addTextAnnotation(int x, int y) {

      if (m_ImageView.pointInImage(x, y)) {
         String inputValue = JOptionPane.showInputDialog(getDialogParent(), null,
               "Text Annotation", JOptionPane.PLAIN_MESSAGE);
         if (inputValue != null && inputValue.length() > 0) {
            inputValue = UITools.limitLengthOfAnnotationText(inputValue);
            m_ImageView.addTextAnnotation(x, y, inputValue);
            repaintFrame();

            // Record undo history step for the new annotation
            if(SMILEDESIGN && m_ImageView.getCImage() != null && m_ImageView.getCImage().getCAnnotations() != null){
               CAnnotation lastAnn = m_ImageView.getCImage().getCAnnotations().getLast();
               UndoHistoryAnnotations.createUndoHistoryStep(this, lastAnn,
                     UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN"));
            }

           updateAnnotationBrowser();
         }
      }
   }

   /**
    * Empty or unchanged input leaves the annotation as it is.
    */
   private void editTextAnnotation(CAnnotation cann) {

      Icon icon = null;
      Object[] selectionValues = null;
      Object input = JOptionPane.showInputDialog(getDialogParent(), null,
            "Edit Text Annotation", JOptionPane.PLAIN_MESSAGE, icon,
            selectionValues, cann.getText());
      String inputValue = (input != null) ? (String) input : null;

      if (inputValue != null && inputValue.length() > 0 && !inputValue.equals(cann.getText())) {
         inputValue = UITools.limitLengthOfAnnotationText(inputValue);
         cann.setText(inputValue);
         repaintFrame();
         updateAnnotationBrowser();
      }
   }

   /**
    * Only a point inside the image adds the horizontal line, placed at y.
    */
   private void addHorizLineAnnotation(int x, int y) {

      if (m_ImageView.pointInImage(x, y)) {
         m_ImageView.addHorizLineAnnotation(y);
         repaintFrame();

         // Record undo history step for the new annotation
         if(SMILEDESIGN && m_ImageView.getCImage() != null && m_ImageView.getCImage().getCAnnotations() != null){
            CAnnotation lastAnn = m_ImageView.getCImage().getCAnnotations().getLast();
            UndoHistoryAnnotations.createUndoHistoryStep(this, lastAnn,
                  UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN"));
         }
      }
   }

   /**
    * Only a point inside the image adds the vertical line, placed at x.
    */
   private void addVertLineAnnotation(int x, int y) {

      if (m_ImageView.pointInImage(x, y)) {
         m_ImageView.addVertLineAnnotation(x);
         repaintFrame();

         // Record undo history step for the new annotation
         if(SMILEDESIGN && m_ImageView.getCImage() != null && m_ImageView.getCImage().getCAnnotations() != null){
            CAnnotation lastAnn = m_ImageView.getCImage().getCAnnotations().getLast();
            UndoHistoryAnnotations.createUndoHistoryStep(this, lastAnn,
                  UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN"));
         }
      }
   }

   /**
    * Asks for the real length until a number is entered or the dialog is cancelled. Scale = length
    * in mm / length in pixels, for example 25 mm over 250 pixels gives 0.1, stored as
    * AT_CALIBRATED_SCALE.
    */
   private void addCalibration(double length) {

      // The pixel length is shown without decimals in US format.
      String text = ResImg.L_LENGTH_IN_PIXELS + (String.format(Locale.US, "%.0f", length) + "\n") + ResImg.L_LENGTH_IN_MM
            + " ";
      String inputValue;
		CDecodedImage cdimage = null;

      if (m_ImageView != null) {
         if ((cdimage = m_ImageView.getViewImage()) != null) {
            CImage cimage = cdimage.getCImage();

            while (true) {
               inputValue = JOptionPane.showInputDialog(getDialogParent(), text, ResImg.T_REFERENCE_LENGTH, JOptionPane.PLAIN_MESSAGE);

               if (inputValue == null) {
                  return;
               }
               double refLength = -1;

               // A value that does not parse throws, the error is shown and the loop asks again.
               try {
                  refLength = Double.valueOf(inputValue);
                  double scale = refLength / length;
                  // Attribute 20: image scale
                  cimage.replaceAttribute(CImage.AT_CALIBRATED_SCALE, scale);
                  setDefaultMode();

                  if (SMILEDESIGN) {
                     RxLogWriter.LOG.debug("after calib, Mode, SD, enable pan on right button");
                     ensurePanListener(1);
                  }
                  break;
               } catch (Throwable e) {
                  JOptionPane.showMessageDialog(getDialogParent(), RxText.E_INVALID_INPUT,
                        ResImg.T_REFERENCE_LENGTH, JOptionPane.ERROR_MESSAGE);
               }
            }

            repaint();
         }
      }
   }

   private void enableButtons(boolean enable) {

      if (m_Buttons != null) {

         // Applied to every button in m_Buttons.
         for (AbstractButton btn : m_Buttons) {
            btn.setEnabled(enable);
         }
      }
   }

   protected void createStudyToolbarPanel() {

      JButton nextbtn;

      // Builds the study title toolbar: previous and next study buttons, plus properties,
      // full-screen and diagnosis buttons registered as a toolbar; the previous and next panel
      // starts hidden.
      m_StudyToolBarPanel = PanelFactory.createEmptyPanel(SwingConstants.HORIZONTAL);
      m_StudyToolBarPanel.setOpaque(false);

      Action action = null;
      action = new AbstractAction() {

         @Override
         public void actionPerformed(ActionEvent e) {

            prevStudyImage();
         }
      };

      JButton prevbtn = UITools.createButton(action, ResUI.loadIcon("i_arrow_left_primary.png"),
            ResUI.loadIcon("i_arrow_left_selected.png"), ResUI.loadIcon("i_arrow_left_selected.png"), ResImg.L_PREV_STUDY_IMAGE, "ResImg.L_PREV_STUDY_IMAGE", new Dimension(16,
                  16));

      action = new AbstractAction() {

         @Override
         public void actionPerformed(ActionEvent e) {

            nextStudyImage();
         }
      };

      nextbtn = UITools.createButton(action, ResUI.loadIcon("i_arrow_right_primary.png"),
            ResUI.loadIcon("i_arrow_right_selected.png"), ResUI.loadIcon("i_arrow_right_selected.png"), ResImg.L_NEXT_STUDY_IMAGE, "ResImg.L_NEXT_STUDY_IMAGE", new Dimension(
                  16, 16));

      m_PrevNextStudyPanel = PanelFactory.createEmptyPanel(SwingConstants.HORIZONTAL);
      m_PrevNextStudyPanel.setOpaque(false);
      prevbtn.setOpaque(false);
      nextbtn.setOpaque(false);

      m_PrevNextStudyPanel.add(prevbtn);
      m_PrevNextStudyPanel.add(nextbtn);
      m_PrevNextStudyPanel.add(Box.createHorizontalStrut(8));

      LinkedList<AbstractButton> tb = new LinkedList<AbstractButton>();
      
      action = new AbstractAction() {

         @Override
         public void actionPerformed(ActionEvent e) {

            showProperties();
         }
      };
      
      JButton m_ButtonProperties = UITools.createButton(action, ResUI.loadIcon("i_image_properties_primary.png"),
            ResUI.loadIcon("i_image_properties_selected.png"), ResUI.loadIcon("i_image_properties_selected.png"), ResImg.TIP_IMAGE_PROPERTIES,
            "ResImg.TIP_IMAGE_PROPERTIES", new Dimension(16, 16));
      
      tb.add(m_ButtonProperties);      
      
      action = new AbstractAction() {
         @Override
         public void actionPerformed(ActionEvent e) {
            setMaximizeFullScreen(true);      
         }
      };      
      JButton m_ButtonMaximizeFullScreen = UITools.createButton(action, ResUI.loadIcon("i_expand_primary.png"),
            ResUI.loadIcon("i_expand_selected.png"), ResUI.loadIcon("i_expand_selected.png"), ResImg.L_FULLSCREENMODE_TOOLTIP,
            "ResImg.L_FULLSCREENMODE_TOOLTIP", new Dimension(16, 16));      
      tb.add(m_ButtonMaximizeFullScreen);
      
      action = new AbstractAction() {
         
         @Override
         public void actionPerformed(ActionEvent e) {

            showProperties(1);
         }
      };
      JButton m_ButtonDProperties = UITools.createButton(action, ResUI.loadIcon("i_note_primary.png"),
            ResUI.loadIcon("i_note_selected.png"), ResUI.loadIcon("i_note_selected.png"), ResImg.TIP_IMAGE_DIAGNOSE,
            "ResImg.TIP_IMAGE_DIAGNOSE", new Dimension(16, 16));
      
      tb.add(m_ButtonDProperties);

      // Registering the panel lets the toolbar framework place the study buttons.
      RomexisToolBar.registerMainToolBar(m_StudyToolBarPanel, RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_STUDY_TITLE,
            ResBase.L_TOOLBAR_2DIMAGING_TITLE);

      JPanel buttons = RomexisToolBar.createToolBarPanel("STUDY TITLE", tb, -1,
            RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_STUDY_TITLE, RomexisToolBar.TOOLBAR_SUB_2DIMAGING_STUDY_TITLE_S1,
            true, false);
      buttons.setOpaque(false);
      m_StudyToolBarPanel.add(buttons);

      m_PrevNextStudyPanel.setVisible(false);
   }


	protected void createToolbarPanel()
	{
		// Builds m_ToolBar: the annotation colour and width panel, the previous and next panel,
		// then the button toolbar. SMILEDESIGN adds copy and rotate buttons; other modes add
		// properties, diagnosis, maximize unless popup, full screen unless viewer, and close
		// unless in study mode.
		m_ToolBar = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_Buttons = new LinkedList<AbstractButton>();

		boolean sizeByIcon = true;

		Action action = null;

		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				prevStudyImage();
			}
		};
		JButton prevbtn = UITools.createButton(action,
					    				    ResUI.loadIcon("i_previous_primary.png"),
					    				    ResUI.loadIcon("i_previous_selected.png"),
					    				    ResUI.loadIcon("i_previous_selected.png"),
					                           ResImg.L_PREV_STUDY_IMAGE,
					    				    " ResImg.L_PREV_STUDY_IMAGE",
					    				    new Dimension(16,16));

		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				nextStudyImage();
			}
		};
		JButton nextbtn = UITools.createButton(action,
										 ResUI.loadIcon("i_next_primary.png"),
										 ResUI.loadIcon("i_next_selected.png"),
										 ResUI.loadIcon("i_next_selected.png"),
										 ResImg.L_NEXT_STUDY_IMAGE,
	                                    "ResImg.L_NEXT_STUDY_IMAGE",
									    new Dimension(16,16));
		prevbtn.setOpaque(false);
		nextbtn.setOpaque(false);
		m_PrevNextPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_PrevNextPanel.setOpaque(false);
		m_PrevNextPanel.setLayout(new BoxLayout(m_PrevNextPanel, BoxLayout.X_AXIS));
		m_PrevNextPanel.add(prevbtn);
		m_PrevNextPanel.add(Box.createHorizontalStrut(4));
		m_PrevNextPanel.add(nextbtn);
		m_PrevNextPanel.setBorder(BorderFactory.createEmptyBorder(2, 1, 1, 1));
		m_PrevNextPanel.add(Box.createHorizontalStrut(8));

		m_AnnotationPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_AnnotationPanel.setOpaque(false);
		m_AnnotationPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		// The title is laid out by hand from preferred sizes, so it is recomputed whenever the
		// annotation panel appears or disappears.
		m_AnnotationPanel.addComponentListener(new ComponentListener()
		{
			public void componentResized(ComponentEvent e)
			{
			}

			public void componentMoved(ComponentEvent e)
			{
			}

			@Override
			public void componentShown(ComponentEvent e)
			{
				if(m_TitlePanel != null)
					m_TitlePanel.resizeTitle();
			}

			@Override
			public void componentHidden(ComponentEvent e)
			{
				if(m_TitlePanel != null)
					m_TitlePanel.resizeTitle();
			}
		});

		m_AnnotationColor = new JPanel();
		m_AnnotationColor.setSize(new Dimension(18,18));
		m_AnnotationColor.setBackground(Color.RED);
		m_AnnotationColor.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		JLabel colorl = new JLabel(ResBase.L_IMAGE_TOOLBAR_COLOR + ":");
		colorl.setFont(colorl.getFont().deriveFont(colorl.getFont().getSize2D() / 1.2f));
		colorl.setForeground(LAFConstants.OBJECT_BROWSER_TEXT_DARK);
		// A click opens a colour chooser; the chosen colour is applied to the selected annotation,
		// and for type 53 it is also remembered as the sketch colour.
		m_AnnotationColor.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent me)
			{
				Dialog dlg = new Dialog(m_ParentFrame);
				dlg.setLocationRelativeTo(m_AnnotationColor);
				Color c = new QuickColorChooser(dlg, m_AnnotationColor, Color.RED, true, (SMILEDESIGN ? false : true)).getColor();
				if(c == null)
					return;

				m_AnnotationColor.setBackground(c);

				if(m_AnnotationSelection != null)
				{
					m_AnnotationSelection.setColor(c);
					if(m_AnnotationSelection.getType() == 53)
						m_SketchColor = new Color(c.getRGB());
				}
				updateAnnotationBrowser();
				repaintFrame();
			}
		});

		m_AnnotationPanel.add(colorl);
		m_AnnotationPanel.add(Box.createHorizontalStrut(2));
		m_AnnotationPanel.add(m_AnnotationColor);
		m_AnnotationPanel.add(Box.createHorizontalStrut(4));


		// The field shows annotation size / 100 with one decimal, starting at 12.0.
		m_AnnotationWidth = new RxTextField(4, 5);
		m_AnnotationWidth.setDoubleValue(12.0);
		m_AnnotationWidth.setNumberOfDecimals(1);
		LayoutTools.setComponentSize(m_AnnotationWidth, 40, 18);
		m_AnnotationWidth.setFont(RomexisLookAndFeel.getFont().deriveFont(12f));
		PanelFactory.setDockedLookAndFeel(m_AnnotationWidth);

		m_AnnotationWidth.setForeground(LAFConstants.CTA_BLUE);

		// Only insertUpdate reacts. A value from 0.1 to 50 is stored as size * 100, so 2.5 becomes
		// 250; values out of range are replaced later, because a document cannot be changed inside
		// its own listener.
		m_AnnotationWidthDocumentListener = new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				if(m_AnnotationSelection != null)
				{
					Double val = m_AnnotationWidth.getDoubleValue();
					if(val >= 0.1 && val <= 50.0)
					{
						m_AnnotationSelection.getAnnotation().setAnnotationSize((int) (val * 100.0));
						// Type 2 rebuilds its shapes for the new width; type 53 remembers the
						// width for later sketches.
						if(m_AnnotationSelection.getType() == 2)
							m_AnnotationSelection.resetShapes();
						else if(m_AnnotationSelection.getType() == 53)
						{
							m_SketchWidth = val;
						}
						// Repainting is deferred until the edit is complete.
						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								repaintFrame();
							}
						});
					}
					else
					{
						// Clamp the entered width to the allowed range
						if(val < 0.1)
						{
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									m_AnnotationWidth.setDoubleValue(0.1);
								}
							});
						}
						if(val > 50.0)
						{
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									m_AnnotationWidth.setDoubleValue(50.0);
								}
							});
						}
					}
				}

			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
			}
		};
		m_AnnotationWidth.getDocument().addDocumentListener(m_AnnotationWidthDocumentListener);

		JLabel saizul = new JLabel(ResBase.L_IMAGE_TOOLBAR_WIDTH + ":");
		saizul.setFont(saizul.getFont().deriveFont(saizul.getFont().getSize2D() / 1.2f));
		saizul.setForeground(LAFConstants.OBJECT_BROWSER_TEXT_DARK);
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		p.setOpaque(false);
		p.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
		p.add(m_AnnotationWidth);
		m_AnnotationPanel.add(saizul);
		m_AnnotationPanel.add(Box.createHorizontalStrut(2));
		m_AnnotationPanel.add(p);

		// The increment panel steps the width field by 0.1.
		IncrementPanel mp = new IncrementPanel(m_AnnotationWidth, 0.1, true);
		m_AnnotationPanel.add(mp);
		m_AnnotationPanel.add(Box.createHorizontalStrut(8));

		m_ToolBar.add(m_AnnotationPanel);
		m_ToolBar.add(m_PrevNextPanel);

		LinkedList<AbstractButton> tb = new LinkedList<AbstractButton>();

		if(SMILEDESIGN)
		{
			action = new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					copyToClipboardSmileDesign();
				}
			};
			m_ButtonCopyToClipboard = UITools.createButton(action,
					                                             ResUI.loadIcon("i_camera_primary.png"),
												    		  ResUI.loadIcon("i_camera_selected.png"),
												    		  ResUI.loadIcon("i_camera_selected.png"),
												    		  ResImg.L_SNAPSHOT_TO_CLIPBOARD,
												    		  "ResImg.L_SNAPSHOT_TO_CLIPBOARD",
												    		  new Dimension(16,16));
			tb.add(m_ButtonCopyToClipboard);

		}

		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				zoomActual();
			}
		};
		JButton btn = UITools.createButton(action,
				                             ResUI.loadIcon("i_image_onetoone_primary.png"),
										  ResUI.loadIcon("i_image_onetoone_selected.png"),
										  ResUI.loadIcon("i_image_onetoone_selected.png"),
										  ResImg.L_ZOOM_ACTUAL,
										  "ResImg.L_ZOOM_ACTUAL",
										  new Dimension(16,16));
		m_Buttons.add(btn);
		tb.add(btn);

		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				zoomToFit();
			}
		};
		m_ButtonZoomToFit = UITools.createButton(action,
				                                    ResUI.loadIcon("i_zoom_to_fit_primary.png"),
												 ResUI.loadIcon("i_zoom_to_fit_selected.png"),
												 ResUI.loadIcon("i_zoom_to_fit_selected.png"),
												 ResImg.L_ZOOM_TO_FIT,
												 "ResImg.L_ZOOM_TO_FIT",
												 new Dimension(16,16));
		m_Buttons.add(m_ButtonZoomToFit);
		tb.add(m_ButtonZoomToFit);

		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				zoomInOnce();
			}
		};
		btn = UITools.createButton(action,
				                             ResUI.loadIcon("i_zoom_in_primary.png"),
										  ResUI.loadIcon("i_zoom_in_selected.png"),
										  ResUI.loadIcon("i_zoom_in_selected.png"),
										  ResImg.L_ZOOM_IN,
										  "ResImg.L_ZOOM_IN",
										  new Dimension(16,16));
		m_Buttons.add(btn);
		tb.add(btn);

		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				zoomOutOnce();
			}
		};
		btn = UITools.createButton(action,
				                   ResUI.loadIcon("i_zoom_out_primary.png"),
						ResUI.loadIcon("i_zoom_out_selected.png"),
						ResUI.loadIcon("i_zoom_out_selected.png"),
						ResImg.L_ZOOM_OUT,
						"ResImg.L_ZOOM_OUT",
						new Dimension(16,16));
		m_Buttons.add(btn);
		tb.add(btn);

		if(!SMILEDESIGN)
		{
			action = new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					showProperties();
				}
			};

			m_ButtonProperties = UITools.createButton(action,
													  ResUI.loadIcon("i_image_properties_primary.png"),
													  ResUI.loadIcon("i_image_properties_selected.png"),
													  ResUI.loadIcon("i_image_properties_selected.png"),
													  ResImg.TIP_IMAGE_PROPERTIES,
													  "ResImg.TIP_IMAGE_PROPERTIES",
													  new Dimension(16,16));
			m_Buttons.add(m_ButtonProperties);
			tb.add(m_ButtonProperties);

			action = new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					showProperties(1);
				}
			};
			m_ButtonDiagnosis = UITools.createButton(action,
					            ResUI.loadIcon("i_note_primary.png"),
								ResUI.loadIcon("i_note_selected.png"),
								ResUI.loadIcon("i_note_selected.png"),
											ResImg.TIP_IMAGE_DIAGNOSE,
								"ResImg.TIP_IMAGE_DIAGNOSE",
											new Dimension(16,16));
			m_Buttons.add(m_ButtonDiagnosis);
			tb.add(m_ButtonDiagnosis);

			// Popup controls get no maximize button.
			if (!isPopup)
			{
				action = new AbstractAction()
				{
				@Override
					public void actionPerformed(ActionEvent e)
					{
						toggleMaximize(true);
					}
				};

				m_ButtonMaximize = UITools.createButton(
						action,
						ResUI.loadIcon("i_maximize_primary.png"),
						ResUI.loadIcon("i_maximize_selected.png"),
						ResUI.loadIcon("i_maximize_selected.png"),
						ResImg.TIP_IMAGE_MAXIMIZE,
						"ResImg.TIP_IMAGE_MAXIMIZE",
						new Dimension(16,16) );

				m_Buttons.add(m_ButtonMaximize);
				tb.add(m_ButtonMaximize);
				m_Maximized = false;
			}

			// Viewer installations get no full-screen button.
			if(!RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER))
			{
				action = new AbstractAction()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						setMaximizeFullScreen(true);
					}
				};

				ImageIcon buttonMaximizeFullScreenIcon = null;

				m_ButtonMaximizeFullScreen = UITools.createButton(action,
																	   ResUI.loadIcon("i_expand_primary.png"),
																	   ResUI.loadIcon("i_expand_selected.png"),
																	   ResUI.loadIcon("i_expand_selected.png"),
																	   ResImg.L_FULLSCREENMODE_TOOLTIP,
																	   "ResImg.L_FULLSCREENMODE_TOOLTIP",
																	   new Dimension(16,16));
				m_Buttons.add(m_ButtonMaximizeFullScreen);
				tb.add(m_ButtonMaximizeFullScreen);
			}

			action = new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// With modifier bit 0x200 set, every image is closed; otherwise only this one.
					if((e.getModifiers() & 0x200) != 0)
						closeAllImages();
					else
						closeImage();
				}
			};
			m_ButtonClose = UITools.createButton(action,
													ResUI.loadIcon("i_image_close_primary.png"),
													ResUI.loadIcon("i_image_close_selected.png"),
													ResUI.loadIcon("i_image_close_selected.png"),
													ResImg.TIP_IMAGE_CLOSE,
											        "ResImg.TIP_IMAGE_CLOSE",
											        new Dimension(16,16));
			// The close button is shown only with a parent outside study mode.
			if (m_Parent!=null && !m_Parent.isInStudyMode())
				tb.add(m_ButtonClose);
		}

		if (SMILEDESIGN)
		{
			action = new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					rotateImage();
				}
			};

			m_ButtonRotate = UITools.createButton(action,
												  ResImg.loadIcon("i_edit_rotate_16.png"),
												  null,
												  ResImg.loadIcon("i_edit_rotate_16_s.png"),
												  "Rotate image 90 degrees",
												  "Rotate image 90 degrees",
												  new Dimension(16,16));
			tb.add(m_ButtonRotate);
		}


		JPanel tp = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		tp.setOpaque(false);
		RomexisToolBar.registerMainToolBar(tp, RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_TITLE, ResBase.L_TOOLBAR_2DIMAGING_TITLE);
		// The button list becomes a registered toolbar panel placed at the right of m_ToolBar.
		m_ToolBarPanel = RomexisToolBar.createToolBarPanel("TITLE", tb, -1, RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_TITLE, RomexisToolBar.TOOLBAR_SUB_2DIMAGING_TITLE_S1, true, false);
		m_ToolBarPanel.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
		m_ToolBarPanel.setOpaque(false);
		tp.add(m_ToolBarPanel);

		tp.setOpaque(false);
		m_ToolBar.add(tp);

		m_ToolBar.setOpaque(false);

		// Both panels start hidden; annotation tools and maximizing show them.
		m_AnnotationPanel.setVisible(false);
		m_PrevNextPanel.setVisible(false);
	}
  
  
  /**
   * Creates JPanel with buttons for image manipulation (zooming, rotation,...)
   */
  protected void createSmileDesignToolbarPanel() {
    // Moves the annotation panel from m_ToolBar into this toolbar, then builds the SMILEDESIGN
    // buttons; it must run after createToolbarPanel.
    m_SmileDesignToolBar = PanelFactory.createEmptyPanel(0);
    m_ToolBar.remove(m_AnnotationPanel);
    m_SmileDesignToolBar.add(m_AnnotationPanel);
    LinkedList<AbstractButton> tb = new LinkedList<AbstractButton>();
    // set icons
    Action action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        copyToClipboardSmileDesign();
      }
    };
    m_ButtonCopyToClipboard = UITools.createButton(action, ResUI.loadImageIcon("i_camera_primary.png", false), ResUI
            .loadImageIcon("i_camera_selected.png", false), ResUI.loadImageIcon("i_camera_selected.png", false), ResImg.L_SNAPSHOT_TO_CLIPBOARD,
            "ResImg.L_SNAPSHOT_TO_CLIPBOARD", new Dimension(16, 16));
    tb.add(m_ButtonCopyToClipboard);
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        zoomActual();
      }
    };
    JButton btn = UITools.createButton(action, ResUI.loadImageIcon("i_image_onetoone_primary.png", false), ResUI
            .loadImageIcon("i_image_onetoone_selected.png", false), ResUI.loadImageIcon("i_image_onetoone_selected.png", false),
            ResImg.L_ZOOM_ACTUAL, "ResImg.L_ZOOM_ACTUAL", new Dimension(16, 16));
    tb.add(btn);

    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        zoomToFit();
      }
    };
    btn = UITools.createButton(action, ResUI.loadImageIcon("i_zoom_to_fit_primary.png", false), ResUI.loadImageIcon(
            "i_zoom_to_fit_selected.png", false), ResUI.loadImageIcon("i_zoom_to_fit_selected.png", false), ResImg.L_ZOOM_TO_FIT,
            "ResImg.L_ZOOM_TO_FIT", new Dimension(16, 16));
    tb.add(btn);

    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        zoomInOnce();
      }
    };
    btn = UITools.createButton(action, ResUI.loadImageIcon("i_zoom_in_primary.png", false), ResUI.loadImageIcon(
            "i_zoom_in_selected.png", false), ResUI.loadImageIcon("i_zoom_in_selected.png", false), ResImg.L_ZOOM_IN,
            "ResImg.L_ZOOM_IN", new Dimension(16, 16));
    tb.add(btn);

    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        zoomOutOnce();
      }
    };
    btn = UITools.createButton(action, ResUI.loadImageIcon("i_zoom_out_primary.png", false), ResUI.loadImageIcon(
            "i_zoom_out_selected.png", false), ResUI.loadImageIcon("i_zoom_out_selected.png", false), ResImg.L_ZOOM_OUT,
            "ResImg.L_ZOOM_OUT", new Dimension(16, 16));
    tb.add(btn);

    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        rotateImage();
      }
    };
    m_ButtonRotate = UITools.createButton(action, ResImg.loadIcon("i_edit_rotate_16.png"), null, ResImg
            .loadIcon("i_edit_rotate_16_s.png"), "Rotate image 90 degrees", "Rotate image 90 degrees", new Dimension(16, 16));
    tb.add(m_ButtonRotate);

    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        setMaximizeFullScreen(true);
      }
    };
    ImageIcon buttonMaximizeFullScreenIcon = ResUI.loadImageIcon("i_expand_primary.png", false);
    m_ButtonMaximizeFullScreen = UITools.createButton(action, buttonMaximizeFullScreenIcon,
                                                      ResUI.loadImageIcon("i_expand_selected.png", false), ResUI.loadImageIcon("i_expand_selected.png", false),
                                                      ResImg.L_FULLSCREENMODE_TOOLTIP, "ResImg.L_FULLSCREENMODE_TOOLTIP", new Dimension(16, 16));
    tb.add(m_ButtonMaximizeFullScreen);

    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if ((e.getModifiers() & 0x200) != 0) {
          closeAllImages();
        }
        else {
          closeImage();
        }
      }
    };
    btn = UITools.createButton(action, ResUI.loadImageIcon("i_image_close_primary.png", false), ResUI.loadImageIcon(
            "i_image_close_selected.png", false), ResUI.loadImageIcon("i_image_close_selected.png", false), ResImg.TIP_IMAGE_CLOSE,
            "ResImg.TIP_IMAGE_CLOSE", new Dimension(16, 16));
    tb.add(btn);
    // Kept so showCloseButton can hide this close button.
    m_ButtonClose = btn;

    JPanel tp = PanelFactory.createEmptyPanel(0);
    tp.setOpaque(false);
    RomexisToolBar.registerMainToolBar(tp, RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_TITLE, ResBase.L_TOOLBAR_2DIMAGING_TITLE);
    m_SmileDesignToolBarPanel = RomexisToolBar.createToolBarPanel("SMILEDESIGN TITLE", tb, -1,
            RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_TITLE, RomexisToolBar.TOOLBAR_SUB_SMILEDESIGN_TITLE_S1, true, false);
    m_SmileDesignToolBarPanel.setBackground(LAFConstants.OBJECT_BROWSER_TITLE_BACKGROUND_LIGHT);
    m_SmileDesignToolBarPanel.setOpaque(false);
    tp.add(m_SmileDesignToolBarPanel);
    tp.setOpaque(false);
    m_SmileDesignToolBar.add(tp);
    m_SmileDesignToolBar.setOpaque(false);
  }

  /**
   * rotate the image by 90 deg
   */
  protected void rotateImage(){
    // Each call turns the image a quarter turn by stepping the stored angle: 0 to 270, 90 to 0,
    // 180 to 90, 270 to 180; other angles stay unchanged. Afterwards the image is regenerated,
    // rescaled and given a new 120-pixel round thumbnail.
    RxLogWriter.LOG.debug("Rotate Image ");
    CDecodedImage cdimage = null;

    if (m_ImageView != null && (cdimage = m_ImageView.getViewImage()) != null ) {
      int angle = cdimage.getImageInfo().getRotationAngle();
      switch (angle) {
      case 0:
        angle = 270;
        break;
      case 90:
        angle = 0;
        break;
      case 180:
        angle = 90;
        break;
      case 270:
        angle = 180;
        break;
      }
      cdimage.getImageInfo().setRotationAngle(angle);
      cdimage.regenerateImage();
      m_ImageView.resetDisplayImage();
      m_ImageView.makeScaledImage(true);
      BufferedImage img = m_ImageView.getDisplayImage();
      BufferedImage imgCrop = cdimage.getImageCroppedImage(img, false);// regeneratedImage is already rotated
      if (img != null && imgCrop != null) {
        cdimage.setImageThumbnail(ImageTools.createRoundIconImage(imgCrop, 120));
        if (m_OverviewDlg != null) {
          m_OverviewDlg.refreshImage();
        }
      }
      this.repaint();
    }
  }

  /**
   * returns the list of image processing toolbar buttons that are placed in
   * bottom of smartpans
   */
  public LinkedList<AbstractButton> getIpToolbarButtons() {
    // The toolbar, and with it the stack scroll bar, is built on first request.
    if (m_IpToolbarButtons == null) {
      RxLogWriter.LOG.debug("**************IMAGECONTROL:CREATE IP TOOLBAR!");
      createIpToolbar();
    }
    return m_IpToolbarButtons;
  }

  /**
   * Creates the ip toolbar for the imagecontrol objects
   */
  private void createIpToolbar() {
    // create the toolbarbuttons
    createIpToolbarButtons();
    // Initial values 5, extent 0, minimum 1, maximum 9 are placeholders until
    // updateStackSBLimitsAndValue sets the real range; extent 0 lets the value reach the maximum.
    setIpToolBarVisible(false);
    // set stackscrollbar
    m_StackScrollBar = new JScrollBar(JScrollBar.VERTICAL, 5, 0, 1, 9);
    m_StackScrollBar.setPreferredSize(new Dimension(15, 9999));
    m_StackScrollBar.putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);
    PanelFactory.setDockedLookAndFeel(m_StackScrollBar);
    java.awt.event.AdjustmentListener al = new java.awt.event.AdjustmentListener() {
      @Override
      public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
        // Intermediate values while dragging the thumb are ignored; only the final value switches
        // images.
        if (adjustmentEvent.getValueIsAdjusting()) return;
        // Converts the one-based bar value to a zero-based stack index.
        m_StackIndex = adjustmentEvent.getValue() - 1;
        updateStackPositionToImages(m_StackIndex);
        if (m_ImageViewStack != null && !m_ImageViewStack.isEmpty()) {
          // Zoom, fit flags, offset and parent are taken from the old view and given to every
          // entry, so switching keeps the same viewport.
          double zoom = m_ImageView.getZoomFactor();
          boolean zoomToFit = m_ImageView.getZoomToFit();
          boolean zoomToFitWidth = m_ImageView.getZoomToFitWidth();
          Point offset = m_ImageView.getOffset();
          JComponent parent = m_ImageView.getParent();
          m_ImageView = m_ImageViewStack.get(m_StackIndex);
          m_ImageView.resetDisplayImage();
          update2DImplants(-1);
          for (ImageView imageView : m_ImageViewStack) {
            imageView.setImageScale(zoom);
            imageView.setZoomToFit(zoomToFit);
            imageView.setZoomToFitWidth(zoomToFitWidth);
            imageView.setOffset(offset);
            imageView.resetAnnotation();
          }
          if (parent != null) m_ImageView.setParent(parent);
          if (m_FlashListener != null) calculateFlashBuffer();
          // Type 52 profile lines are removed; an open line profile dialog is hidden and a visible
          // histogram is rebuilt for the new image.
          removeAnnosOfType(52);
          if (m_AdjustmentDlg != null) {
            if (m_AdjustmentDlg instanceof LineProfileDlg) {
              m_AdjustmentDlg.setVisible(false);
            }
            else if (m_AdjustmentDlg instanceof HistogramDlg && m_AdjustmentDlg.isVisible()) {
              setShowHistogramMode(true);
            }
          }
          // The new view is marked selected and the parent selects this control.
          m_ImageView.setSelected(true);
          if (m_Parent != null) m_Parent.setSelectedCtrl(ImageControl.this, true);
          repaintFrame();
        }
      }
    };
    m_StackScrollBar.addAdjustmentListener(al);
    m_StackScrollBar.setVisible(false);
    // The bar sits in an east panel below a 24-pixel strut.
    m_EastPanel = PanelFactory.createEmptyPanel(0);
    JPanel buffer = PanelFactory.createEmptyPanel(1);
    buffer.setBackground(Color.BLACK);
    m_EastPanel.setBackground(Color.BLACK);
    buffer.setOpaque(false);
    // put a buffer for ruler
    buffer.add(Box.createVerticalStrut(24));
    buffer.add(m_StackScrollBar);
    m_EastPanel.add(buffer);
    add(m_EastPanel, BorderLayout.EAST);
  }

  /**
   * Creates the ip toolbar buttons.
   * 
   * @return the created list of buttons.
   */
  protected LinkedList<AbstractButton> createIpToolbarButtons() {
    // set icons
    LinkedList<AbstractButton> buttons = new LinkedList<AbstractButton>();
    // Every action except optimize contrast returns while m_AllowIPoperations is false, and each
    // marks m_RefreshMainFrame so the parent refreshes its buttons afterwards.
    m_IpToolbarButtons = new LinkedList<AbstractButton>();
    boolean sizeByIcon = true;
    Action action = null;
    action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        if(!m_AllowIPoperations) return;
        turnOffOptimizeContrast();
        m_RefreshMainFrame = true;
        setAdjustLocalContrast(e);
      }
    };
    final JButton m_LocalContrastButton = UITools.createButton(action, ResImg.loadIcon("i_clarify_8.png"), null, ResImg
            .loadIcon("i_clarify_8_s.png"), ResImg.TIP_LOCAL_CONTRAST, "ResImg.TIP_LOCAL_CONTRAST", sizeByIcon);
    
    action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        if(!m_AllowIPoperations) return;
        m_RefreshMainFrame = true;
        applyMedianFilter();
      }
    };
    final JButton m_MedianFilterButton = UITools.createButton(action, ResImg.loadIcon("i_noise_reduction_8.png"), null, ResImg
            .loadIcon("i_noise_reduction_8_s.png"), ResImg.TIP_PROCESS_MEDIAN, "ResImg.TIP_PROCESS_MEDIAN", sizeByIcon);
    
    action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        AbstractButton abstractButton = (AbstractButton) e.getSource();
        boolean selected = abstractButton.getModel().isSelected();
        // Optimize contrast toggles on the whole stack; turning it on closes any adjustment dialog
        // and disables the parent's adjustment panel, so m_Parent must be set.
        optimizeContrast(selected);
        if (selected) {
          // when autoadjust buttun is pressed, adjustment dlg is closed
          closeAdjustmentDlg();
          m_Parent.disableAdjustmentPanel();
        }
        else {
          m_Parent.enableAdjustmentPanel();
        }
      }
    };
    m_ButtonOptimizeContrast = UITools.createToggleButton(action, ResImg.loadIcon("i_optimize_contrast_8.png"),
            ResImg.loadIcon("i_optimize_contrast_8_s.png"), ResImg.TIP_PROCESS_OPT_CONTRAST, "ResImg.TIP_PROCESS_OPT_CONTRAST",
            sizeByIcon);
    
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if(!m_AllowIPoperations) return;
        m_RefreshMainFrame = true;
        invert();
      }
    };
    final JButton m_InvertButton = UITools.createButton(action, ResImg.loadIcon("i_invert_8.png"), null, ResImg
            .loadIcon("i_invert_8_s.png"), ResImg.TIP_PROCESS_INVERT, "ResImg.TIP_PROCESS_INVERT", sizeByIcon);
    
    action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        if(!m_AllowIPoperations) return;
        turnOffOptimizeContrast();
        m_RefreshMainFrame = true;
        setAdjustUnsharpMaskMode(e);
      }
    };
    final JButton m_UnsharpMaskButton = UITools.createButton(action, ResImg.loadIcon("i_adv_sharpen_8.png"), null, ResImg
            .loadIcon("i_adv_sharpen_8_s.png"), ResImg.TIP_ADJUST_UNSHARP_MASK, "ResImg.TIP_ADJUST_UNSHARP_MASK", sizeByIcon);
    
    action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        if(!m_AllowIPoperations) return;
        turnOffOptimizeContrast();
        m_RefreshMainFrame = true;
        setCephFilterMode();
      }
    };
    final JButton m_CephFilterButton = UITools.createButton(action, ResImg.loadIcon("i_ceph_filter_8.png"), null, ResImg
            .loadIcon("i_ceph_filter_8_s.png"), ResImg.TIP_PROCESS_CEPH_FILTER, "ResImg.TIP_PROCESS_CEPH_FILTER", sizeByIcon);

    buttons.add(m_LocalContrastButton);
    m_IpToolbarButtons.add(m_LocalContrastButton);
    
    buttons.add(m_MedianFilterButton);
    m_IpToolbarButtons.add(m_MedianFilterButton);
    
    buttons.add(m_ButtonOptimizeContrast);
    m_IpToolbarButtons.add(m_ButtonOptimizeContrast);
    
    buttons.add(m_InvertButton);
    m_IpToolbarButtons.add(m_InvertButton);
    
    buttons.add(m_UnsharpMaskButton);
    m_IpToolbarButtons.add(m_UnsharpMaskButton);
    
    buttons.add(m_CephFilterButton);
    m_IpToolbarButtons.add(m_CephFilterButton);
    
    return buttons;
  }

  /**
   * Clicking the toggle runs its action, which also re-enables the parent's adjustment panel.
   */
  private void turnOffOptimizeContrast() {
    if(m_ButtonOptimizeContrast == null) return;
    if(!m_ButtonOptimizeContrast.isSelected()) return;
    m_ButtonOptimizeContrast.doClick();
  }
  
  /**
   * Updates the stack bars position to stack images
   * @param index
   */
  private void updateStackPositionToImages(int index) {
    // Stores the zero-based index in every smart pan image; setImageStack and setCTemplateImage
    // read it back.
    if (m_ImageViewStack != null && !m_ImageViewStack.isEmpty()) {
      // update to MIPinfo
      for (ImageView imageView : m_ImageViewStack) {
        if (imageView != null && imageView.getCImage() != null && imageView.getCImage().isSmartPanImage()) {
          imageView.getCImage().replaceAttribute(CImage.AT_SMARTPAN_STACK_POSITION, index);
        }
      }
    }
  }

  /**
   * update stack Scrollbar limits because of options
   */
  private void updateStackSBLimitsAndValue(int index) {
    // Listeners are detached while the limits change so no image switch fires. The index is
    // one-based: for 3 images, index 2 sets value 2 and m_StackIndex 1; values outside 1 to size
    // leave the value unchanged.
    if (m_StackScrollBar != null && m_ImageViewStack != null) {
      java.awt.event.AdjustmentListener listeners[] = m_StackScrollBar.getAdjustmentListeners();
      // take off the listeners
      for (int i = 0; i < listeners.length; i++) {
        m_StackScrollBar.removeAdjustmentListener(listeners[i]);
      }
      m_StackScrollBar.setMinimum(1);
      m_StackScrollBar.setMaximum(m_ImageViewStack.size());
      if (index > 0 && index <= m_ImageViewStack.size()) {
        m_StackScrollBar.setValue(index);
        m_StackIndex = index - 1;
      }
      // add listeners back again
      for (int i = 0; i < listeners.length; i++) {
        m_StackScrollBar.addAdjustmentListener(listeners[i]);
      }
    }
  }
  
  /**
   * refreshes the main frame modes
   */
  private void refreshMainFrameMode(){
    // The parent is refreshed once, and the flag is cleared in every case.
    if(m_RefreshMainFrame && m_Parent != null){
      m_Parent.refreshButtonMode(this);
    }
    m_RefreshMainFrame = false;
  }
  
  /**
   * set the popups menu
   * 
   * @param menu
   *          set the image Popup
   */
  public void setPopupMenu(JPopupMenu menu){
    m_PopupMenu = menu;
  }

    /**
     * Builds the popup with properties, alignments, copy, move, assign photo and inactivate
     * entries.
     */
    protected void createPopupMenu()
        {
        m_PopupMenu = new JPopupMenu();

        Action action = new AbstractAction()
            {@Override
            public void actionPerformed(ActionEvent e)
                {showProperties();

                }
            };
        JMenuItem menuItem;
        menuItem = new JMenuItem(ResImg.TIP_IMAGE_PROPERTIES);
        menuItem.addActionListener(action);
        m_PopupMenu.add(menuItem);


        action = new AbstractAction()
            {@Override
            public void actionPerformed(ActionEvent e)
                {setAlignments();

                }
            };
        menuItem = new JMenuItem(ResImg.L_ALIGNMENTS);
        menuItem.addActionListener(action);
        m_PopupMenu.add(menuItem);

        action = new AbstractAction()
            {@Override
            public void actionPerformed(ActionEvent e)
                {copyToClipboard();

                }
            };
        menuItem = new JMenuItem(ResImg.L_COPY_TO_CLIPBOARD);
        menuItem.addActionListener(action);
        m_PopupMenu.addSeparator();
        m_PopupMenu.add(menuItem);



        action = new AbstractAction()
            {@Override
            public void actionPerformed(ActionEvent e)
                {moveImage();

                }
            };
        menuItem = new JMenuItem(ResImg.L_MOVE_IMAGE);
        menuItem.addActionListener(action);
        m_PopupMenu.addSeparator();
        m_PopupMenu.add(menuItem);


        action = new AbstractAction()
            {@Override
            public void actionPerformed(ActionEvent e)
                {assignPhoto();

                }
            };
        menuItem = new JMenuItem(ResImg.L_ASSIGN_PHOTO);
        menuItem.addActionListener(action);
        m_PopupMenu.addSeparator();
        m_PopupMenu.add(menuItem);
        m_PopupMenu.addSeparator();

        m_PopupMenu.addSeparator();
        action = new AbstractAction(){
                @Override
                public void actionPerformed(ActionEvent e){
                    inactivateImage();
                    }
                };
			    final Icon deleteicon = ResImg.loadIcon("icon_delete.png");
			    menuItem = new JMenuItem(RxText.L_INACTIVATE, deleteicon);
		        menuItem.addActionListener(action);
		        m_PopupMenu.add(menuItem);
		        m_PopupMenu.addSeparator();


        action = new AbstractAction()
            {@Override
            public void actionPerformed(ActionEvent e)
                {deleteImage();

                }
            };
        menuItem = new JMenuItem(RxText.L_DELETE, deleteicon);
        menuItem.addActionListener(action);
        }




    /**
     * 8-bit images become ARGB through convertBW8toColor, deeper images are copied, and 9 to
     * 16-bit images return without copying. The view and its annotations are then painted over the
     * copy before it goes to the clipboard.
     */
    public void copyToClipboard()
		    {
		    if(m_ImageView != null && m_ImageView.getScreenImage() != null){

		        BufferedImage bi = m_ImageView.getScreenImage();
		        BufferedImage dst = null;
		        int bitsPerPixel = ImageTools.getBitDepth(bi);
					if(bitsPerPixel == 8){
						dst = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
						ImageTools.convertBW8toColor(bi, dst);
						}
					else if(bitsPerPixel <= 16){
						return;
						}
					else{
						dst = ImageTools.createCompatibleImage(bi);
						ImageTools.copyImageData(bi, dst, bitsPerPixel);
						}
					Graphics2D g2d = dst.createGraphics();
					m_ImageView.paintImage(g2d, null, true, true);

	                if(dst != null){
	                    new ClipBoardProcessor(dst);
	                    }
	           	}
	        }

		 /**
		  * Returns the view's display image when a control handler exists, otherwise null.
		  */
		 public BufferedImage getSmileDesignImageNew()
      {
		    	ImageControl ctrl = this;
          ImageView imageView = ctrl.getImageView();



         if(imageView != null && imageView.getViewImage() != null && m_ImageControlHandler != null){

	         BufferedImage dispImage = imageView.getDisplayImage();
      return dispImage;
	         }

          return null;
      }

		    /**
		     * Renders the current image together with the tool overlays and annotations,
		     * cropped to the part shown in the view.
		     */
		    public BufferedImage getSmileDesignImage()
		        {
		    	// Renders the decoded image at scale 1 without annotations, lets the handler paint
		    	// its tools using the current zoom, adds annotations if shown, then crops to the
		    	// visible part. Example: offset x -200 at zoom 2 gives x0 = 100, and a view 800
		    	// wide gives 400 columns.
		    	ImageControl ctrl = this;
	            ImageView imageView = ctrl.getImageView();
	 		    if(imageView != null && imageView.getViewImage() != null && m_ImageControlHandler != null){

	 		        CDecodedImage current = ctrl.getImageView().getViewImage();
	 		        // Paint tool images onto the image
	 		        CDecodedImage temp = new CDecodedImage(current.getCImage());
	 		        BufferedImage disp = current.getProcessedImage();
	 		        boolean bCrop = current.imageCropEnabled();
	 		        // Image cropping is disabled while rendering and restored afterwards.
	 		        current.setImageCropEnabled(false);
	 		        if (disp == null)
	 		        	{
	 		        	disp = current.getDisplayImage(true);
	 		        	}
	 		        Rectangle bounds = new Rectangle(0, 0, disp.getWidth(), disp.getHeight());
	 		        BufferedImage burned = new BufferedImage(disp.getWidth(), disp.getHeight(), BufferedImage.TYPE_INT_RGB);
	 		        Graphics2D g2 = burned.createGraphics();

	 		        ImageView view = new ImageView(current);
	 		        Rectangle viewRect = imageView.getViewSize();
	 		        Point offset = imageView.getOffset();
	 		        double scale = getZoomFactor();
	 		        g2.setClip(0, 0, disp.getWidth(), disp.getHeight());

	 		        IImageControlPaintListener.ImageControlPaintData paintData = new IImageControlPaintListener.ImageControlPaintData(g2, bounds, 1.0);

	 		        view.setShowAnnotationsMode(false);
	 		        view.setShowMeasurementsMode(false);
	 		        view.setImageScale(1.0);
	 		        view.setIsPrinting(false);
	 		        view.paintImage(g2, null, true);

	 		        paintData.scale = imageView.getZoomFactor();
	 		        paintData.rect = null;
	 		        m_ImageControlHandler.imageContolPaint(paintData);

	 		        if (imageView.getShowAnnotationsMode() || imageView.getShowMeasurementsMode())
	 		        	{
	 		            view.setShowAnnotationsMode(imageView.getShowAnnotationsMode());
	 		            view.setShowMeasurementsMode(imageView.getShowMeasurementsMode());
	 		            view.paintAnnotations(g2, true);
	 		        	}
	 		        g2.dispose();
	 		        // crop the result to the displayed image so the render matches what is visually shown

	 		        current.setImageCropEnabled(bCrop);
	 		        // A negative offset means the image is scrolled past the left or top edge, so
	 		        // the crop starts inside the image.
	 		        int x0 = (offset.x < 0 ?
	 		        	(int)(-offset.x/scale) : 0);
	 		        int y0 = (offset.y < 0 ?
	 		        	(int)(-offset.y/scale) : 0);
	 		        int x1 = (int)(viewRect.width/scale);
	 		        int y1 = (int)(viewRect.height/scale);

	 		        RxLogWriter.LOG.debug("snapshot 0 crop: " + x0 + "," + y0 + " to " + x1 + "," + y1);

	 		        // The crop is clipped to the rendered image size.
	 		        if (x0 + x1 > disp.getWidth()) x1 = disp.getWidth() - x0;
	 		        if (y0 + y1 > disp.getHeight()) y1 = disp.getHeight() - y0;
	 		        RxLogWriter.LOG.debug("snapshot 1 crop: " + x0 + "," + y0 + " to " + x1 + "," + y1);

	 		        // With cropping enabled, the visible region is also intersected with the image
	 		        // crop.
	 		        if (current.imageCropEnabled() && current.getImageCrop() != null)
	 		            {
	 		        	// combine physical view size with image cropping
	 		        	Rectangle crop = current.getImageCrop();
	 		        	if (crop.x > x0) x0 = crop.x;
	 		        	if (crop.y > y0) y0 = crop.y;
	 		        	if (crop.width < x0 + x1) x1 = crop.width;
	 		        	if (crop.height < y0 + y1) y1 = crop.height;
	 		        	if (x0 + x1 > disp.getWidth()) x1 = disp.getWidth() - x0; // catch any edge cases
	 		        	if (y0 + y1 > disp.getHeight()) y1 = disp.getHeight() - y0;
	 		            }
	 		        // getSubimage shares pixel data with the full render.
	 		        burned = burned.getSubimage(x0, y0, x1, y1);
	 		        temp.setImage(burned);
	 		        temp.setDisplayImage(burned);
	 		        temp.setProcessedImage(burned);
	 		        return temp.getDisplayImage(false);
	 		    	}
	 		    return null;
		        }


		    public void copyToClipboardSmileDesign()
		        {
		    	// Nothing is copied when no image could be built.
		    	BufferedImage bi = getSmileDesignImage();
		        if(bi != null){
		            new ClipBoardProcessor(bi);
		            }
		        }



 	/**
 	 * Builds the image the same way as copyToClipboard, but paints the whole component over it.
 	 * Returns null when there is no screen image or its depth is 9 to 16 bits.
 	 */
 	public BufferedImage getSnapshot()
        {
        // Images of 9 to 16 bits give null, as the Javadoc states.
        BufferedImage dst = null;
        if(m_ImageView != null && m_ImageView.getScreenImage() != null)
            {BufferedImage bi = m_ImageView.getScreenImage();
            int bitsPerPixel = ImageTools.getBitDepth(bi);
            if(bitsPerPixel == 8)
                {dst = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
                ImageTools.convertBW8toColor(bi, dst);
                }
            else if(bitsPerPixel > 16)
                {dst = ImageTools.createCompatibleImage(bi);
                ImageTools.copyImageData(bi, dst, bitsPerPixel);
                }

            if(dst == null)
                return null;
            Graphics2D g2d = dst.createGraphics();
            // The whole component, border and title included, is painted over the image in
            // component coordinates.
            this.paint(g2d);
            g2d.dispose();
            }
        return dst;
        }


    // ---------------------------------- UndoRedo ---------------------------------- //
    private void updateUndoRedoStatus()
        {
        // Needs a title panel and a decoded image. When optimize contrast is on but no undoable op
        // remains, it is switched off.
        if(m_ImageView != null && m_ShowTitlePanel)
        	{
            CDecodedImage cdimage = m_ImageView.getViewImage();
            if(cdimage != null)
            	{
                CImageOp undoable = cdimage.getLastUndoable();
                CImageOp redoable = cdimage.getLastRedoable();
                this.updateUndoRedoStatus(m_ButtonUndo, undoable, ResImg.TIP_EDIT_UNDO);
                this.updateUndoRedoStatus(m_ButtonRedo, redoable, ResImg.TIP_EDIT_REDO);
	            boolean bOptimizeContrast = cdimage.isOptimizeContrast();
	            if (bOptimizeContrast)
	            	{
	                boolean bDisableOptimizeContrast = (undoable == null);
	                updateOpState(bDisableOptimizeContrast);
	            	}
            	}
        	}
        // An open overview is refreshed to show the changed image.
        if(m_OverviewDlg != null && m_OverviewDlg.isVisible())
        	{
            m_OverviewDlg.refreshImage();
            m_OverviewDlg.repaint();
        	}
        }

    /**
     * Disables the button when there is no op; otherwise the tooltip names the op, for example op
     * code 4 gives undo text plus the invert tip, and unknown codes add an empty suffix.
     */
    private void updateUndoRedoStatus(JButton button, CImageOp imageOp, String function)
        {
        if(button == null) return;
        button.setEnabled(imageOp != null);
        if(imageOp == null)
            {button.setToolTipText(function);
            return;
            }
        String str = null;
        int opCode = imageOp.getOperationCode();
        if(opCode == 2)     str = ResImg.L_ADJUST_LEVELS;
        else if(opCode == 1) str = ResImg.L_ADJUST_CONTRAST;
        else if(opCode == 4)   str = ResImg.TIP_PROCESS_INVERT;
        else if(opCode == 6)  str = ResImg.TIP_PROCESS_LOWPASS;
        else if(opCode == 9)  str = ResImg.TIP_PROCESS_UNSHARP_MASK;
        else if(opCode == 8)   str = ResImg.TIP_PROCESS_MEDIAN;
        else if(opCode == 10)   str = ResImg.TIP_PROCESS_OPT_CONTRAST;
        else if(opCode == 12) str = ResImg.TIP_PROCESS_CEPH_FILTER;
        else if(opCode == 13)  str = ResImg.TIP_LOCAL_CONTRAST;
        else str = "";
        button.setToolTipText(function + " " + str);
        }

    private void updateOpState(boolean bDisabled)
    	{
        // Disabled clears the reference point, unselects both toggles and turns optimize contrast
        // and pseudo colours off; otherwise the contrast mode follows the image's flag.
        if (bDisabled)
        	{
	        m_ImageView.setOptimizeContrastLastPoint(null);
	        if(m_ButtonOptimizeContrast != null)
	        	m_ButtonOptimizeContrast.setSelected(false);
	        if(m_ButtonPseudoColors != null)
	        	m_ButtonPseudoColors.setSelected(false);
	        optimizeContrast(false);
	        setOptContrastMode(false, false);
	        showPseudocolors(false);
        	}
        else
	    	{
	        CDecodedImage cdimage = m_ImageView.getViewImage();
	        if(cdimage != null){
	            boolean bOptimizeContrast = cdimage.isOptimizeContrast();
	            setOptContrastMode(bOptimizeContrast, true);
        	    }
	    	}
    	}

    @Override
    public void repaintFrame()
    	{
        // The default assumes the image changed.
        this.repaintFrame(true);
    	}

    public void repaintFrame(boolean bImgChanged)
    	{
        // The screen image is rebuilt only when the content changed; the parent repaints in every
        // case.
        if(bImgChanged && m_ImageView != null)
            {
            m_ImageView.updateScreenImage();
            }
        if(m_Parent != null) {
            m_Parent.repaintFrame();
            }
        this.repaint();
		}


    public void repaintCloneBrush() {
        // Replays all clone brush strokes before repainting.
        if (m_CloneBrushListener!=null) {
            	m_CloneBrushListener.replayAll();
        }
        this.repaint();
	}

    /**
     * Paints the view, the magnifier, and keeps the title in step with zoom, stack position, smart
     * pan state and SMILEDESIGN.
     */
    protected class ImagePanel
        extends JPanel
        {@Override
        public void paintComponent(Graphics g)
            {
            super.paintComponent(g);
            // Painting is skipped while a resize is in progress.
            if (m_ImageView != null  && !(m_ImageView == null) &&
            		!m_ImageView.isResizeOngoing())
            	{
                getBounds();
                if(m_ImageView != null)
                    {Graphics g2d = g.create();
                    m_ImageView.paintImage((Graphics2D) g2d, null, true);

                    // The magnifier is drawn only while it is the current tool and the pointer is
                    // inside.
                    if (m_CurrentListener == m_MagnListener && m_X>0 && m_Y > 0)
                    	m_ImageView.paintMagnifiedSubImage(g2d, m_X, m_Y, m_SubImgSize, m_MaginifierMode);


                    g2d.dispose();
                    }
                if(m_ZoomFactorChanged)
                    {double zoomFactor = 0.0;
                    if(m_ImageView != null)
                        {
                        zoomFactor = m_ImageView.getZoomFactor();
                        }
                    if(m_ShowTitlePanel && m_TitlePanel != null)
                        {
                        m_TitlePanel.setZoomFactor(zoomFactor);

                        }
                    }
                // The flag is cleared on each paint, even when there is no title to update.
                m_ZoomFactorChanged = false;

                if(m_ImageViewStack != null && m_ShowTitlePanel)
                    {
                    if(m_ImageViewStack.size() > 1)
                        {
                        // For stacks with more than one entry the title shows the position as
                        // "n/size".
                        if(m_ImageView.getViewImage() != null)
	                        {m_TitlePanel.setStackPosition(getImageIndexInStack(m_ImageView.getViewImage().getCImage(), m_ImageViewStack.size()), m_ImageViewStack.size());
	                        }
	                     else
	                        {RxLogWriter.LOG.info("Exception: Could not paint image in view, data not loaded");
	                        }
                        }

                    if(m_ImageView != null && m_ImageView.getViewImage() != null)
                        {
                        boolean issmart = m_ImageView.getViewImage().getCImage().isSmartPanImage();
                        if(m_TitlePanel.m_IsSmartPan != issmart){
                            m_TitlePanel.setIsSmartPan(issmart);
                            }
                        if(m_TitlePanel.m_IsSmileDesign != SMILEDESIGN){
                            m_TitlePanel.setIsSmileDesign(SMILEDESIGN);
                            }
                        }
                    }
                }
			}

        @Override
        public void setCursor(Cursor cursor)
        	{
            super.setCursor(cursor);
          	}
    	}

    /**
     * Ignores cimage; clamps m_StackIndex to 0 to stackSize-1 and returns it one-based: -1 with
     * size 4 gives 1, 7 gives 4.
     */
    public int getImageIndexInStack(CImage cimage, int stackSize)
        {int index = 0;
        index = Math.max(m_StackIndex, 0);
        index = Math.min(index, stackSize-1);
        return index+1;
        }
	
	/**
	 * Holds three alternative title rows, normal, study and SMILEDESIGN, of which makeTitle shows
	 * one.
	 */
	protected class TitlePanel extends JPanel {

		/**
		 * Appended to the title when the image is mirrored.
		 */
		private static final String	MIRRORED_TAG = "  <=> ";
		
		private String				m_Label
								,	m_LabelZoom
								,	m_Title
								,	m_Eval
								,	m_Comment;

		private boolean				m_Mirrored = false;

		private String				m_StackPosition
								,   m_SmartPanStr="SmartPan"
								,	m_Prefix
								,	m_DateTime
								,   m_ToothRange;
		private boolean				m_IsSmartPan;	
		private boolean             m_IsSmileDesign;
		
		private Component			m_UndoPanel;
		private JLabel				m_TitleLabel
								,	m_StudyTitleLabel
								,   m_SmileDesignTitleLabel
								,   m_TeethLabel
								,   m_TagLabel;
		private JPanel      		m_NormalTitle
								,   m_StudyTitle
								,   m_SmileDesignTitle;
		private boolean             m_HasDiagnosis;
		private boolean				m_IsStudyView = false;
		private TitlePanel() {
			// Builds the rows before any title is set.
			create_GUI();
			
			addComponentListener(new ComponentAdapter() {
				public void componentResized(ComponentEvent e) {
				}
			});
		}
		public void setSelected(boolean set){
			if(set){
				m_TitleLabel.setForeground(Color.white);
			}else{
				m_TitleLabel.setForeground(LAFConstants.WHITE69);
			}
		}
		public void setStackImageTitle(String newTitle){
			m_SmartPanStr = newTitle;
		}
		private void setIsSmartPan(boolean value){
			m_IsSmartPan = value;
			makeTitle(false);
		}
		private void setIsSmileDesign(boolean value){
			m_IsSmileDesign = value;
			makeTitle(false,value);
		}
		private void resetStackPositionStr() {
			
			m_StackPosition = null;
			makeTitle(false);
		}
		private void setStackPosition(int layer, int stackSize) {

			// Example: layer 3 of 7 gives "3/7".
			m_StackPosition = Integer.toString(layer)+"/"+Integer.toString(stackSize);
			makeTitle(false);
		}

		/**
		 * Below 100 percent one decimal is shown, except at exactly 50 and 25: 0.333 gives
		 * "33.3%", 0.5 gives "50%", 1.5 gives "150%".
		 */
		private void setZoomFactor(double zoomFactor) {
			
			if (m_ImageView != null) {
				int ifactor = (int)(zoomFactor*100);
				if (ifactor < 100 && ifactor != 50 && ifactor != 25)
					m_LabelZoom = String.format(Locale.US, "%.1f%%", zoomFactor * 100);
				else
					m_LabelZoom = String.format(Locale.US, "%.0f%%", zoomFactor * 100);
			}
			else
				m_LabelZoom = null;
			
			
			makeTitle(m_IsStudyView,m_IsSmileDesign);
		}

		private void setImageTitle(boolean isstudyview, String text, String eval, String comments, String toothrange, boolean mirrored,boolean smiledesign, boolean hasdiagnosis) {
			// Null parts become empty strings, the tooth range a single space; m_DateTime holds
			// the same title text.
			m_Label = text;
			m_Mirrored = mirrored;
			m_IsStudyView = isstudyview;
			if (eval != null)
				m_Eval = eval;
			else
				m_Eval = "";
			if (comments != null)
				m_Comment = comments;
			else
				m_Comment = "";   
			if (text != null)
				m_DateTime = text;
			else
				m_DateTime = "";   
			if (toothrange != null)
				m_ToothRange = toothrange;
			else
				m_ToothRange = " ";
			
			m_HasDiagnosis = hasdiagnosis;
			makeTitle(isstudyview,smiledesign);
		}

		private void makeTitle(boolean isstudyview) {
			makeTitle(isstudyview, false);
		}
		/**
		 * Builds label, zoom, mirror tag, evaluation and comment, prefixed by the stack string and
		 * position. Both label and zoom label are needed, otherwise the title is null. Study views
		 * show only the first word of the title text, SMILEDESIGN the whole text.
		 */
		private void makeTitle(boolean isstudyview, boolean isSmileDesign) {
			if (m_Label != null && m_LabelZoom != null) {
				String mirrored = m_Mirrored ? MIRRORED_TAG : " ";
				m_Title = m_Label+"   "+m_LabelZoom+" "+mirrored+m_Eval+" "+m_Comment;
				m_Prefix = null;
				if (m_StackPosition != null)
					m_Prefix = m_StackPosition+"  ";
				if(m_IsSmartPan && m_SmartPanStr!=null){
					if(m_Prefix != null){
						m_Prefix = m_SmartPanStr + " "+ m_Prefix;
					}else{
						m_Prefix = m_SmartPanStr + " ";
					}
				}
					if (m_Prefix != null)
					m_Title = m_Prefix+m_Title;
					if(isstudyview){ 
						// Only the part before the first space is kept.
						m_Title = m_DateTime.split(" ")[0];
					}	
			}
			else
				m_Title = null;
			// The SMILEDESIGN row is shown with its own toolbar, which exists only when create_GUI
			// ran with SMILEDESIGN set.
			if(isSmileDesign){
				m_Title = m_DateTime;
				m_NormalTitle.setVisible(false);
				m_StudyTitle.setVisible(false);
				m_SmileDesignTitle.setVisible(true);
				m_SmileDesignTitleLabel.setVisible(true);
				m_SmileDesignToolBar.setVisible(true);
				m_SmileDesignToolBarPanel.setVisible(true);
				m_SmileDesignTitleLabel.setText(m_Title);
				setBackground(LAFConstants.TOOLBAR_TITLE_BACKGROUND);
				
			}else{	
				if(m_SmileDesignTitle!=null && m_SmileDesignTitleLabel!=null && m_SmileDesignToolBar !=null && m_SmileDesignToolBarPanel!=null){
				m_SmileDesignTitle.setVisible(false);
				m_SmileDesignTitleLabel.setVisible(false);
				m_SmileDesignToolBar.setVisible(false);
				m_SmileDesignToolBarPanel.setVisible(false);
				}
				setBackground(LAFConstants.TOOLBAR_TITLE_BACKGROUND_DARK);
				if(isstudyview){
					m_StudyTitle.setVisible(true);
					m_NormalTitle.setVisible(false);
					
					m_StudyTitleLabel.setText(m_Title);
					m_TeethLabel.setText(m_ToothRange);
					if(m_HasDiagnosis)
						m_TagLabel.setVisible(true);
				}else{
					m_StudyTitle.setVisible(false);
					m_NormalTitle.setVisible(true);
					m_TitleLabel.setText(m_Title);				
				}
			}
			
			resizeTitle();			
		
		}

		public  String getTitleString(){
			return m_Title;
		}
		
		/**
		 * Rows use null layouts, so resizeTitle sets all bounds; missing toolbars are created
		 * here.
		 */
		private void create_GUI(){
			
			setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
			m_NormalTitle = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			m_StudyTitle = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			m_SmileDesignTitle = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			m_NormalTitle.setBackground(LAFConstants.TOOLBAR_TITLE_BACKGROUND_DARK);
			m_StudyTitle.setBackground(LAFConstants.TOOLBAR_TITLE_BACKGROUND_DARK);
			m_SmileDesignTitle.setBackground(LAFConstants.TOOLBAR_TITLE_BACKGROUND);
			m_NormalTitle.setLayout(null);
			m_StudyTitle.setLayout(null);
			m_SmileDesignTitle.setLayout(null);
			m_TitleLabel = new JLabel(" ");
			m_TitleLabel.setAlignmentX(LEFT_ALIGNMENT);
			m_TitleLabel.setAlignmentY(TOP_ALIGNMENT);
			m_TitleLabel.setOpaque(false);
			m_TitleLabel.setForeground(LAFConstants.WHITE69);
			m_StudyTitleLabel = new JLabel(" ");
			m_StudyTitleLabel.setAlignmentX(CENTER_ALIGNMENT);
			m_StudyTitleLabel.setAlignmentY(TOP_ALIGNMENT);
			m_StudyTitleLabel.setOpaque(false);
			m_StudyTitleLabel.setForeground(LAFConstants.WHITE69);
			m_StudyTitleLabel.setFont(RomexisLookAndFeel.getFont().deriveFont(RomexisLookAndFeel.getFontSize()-3.0f));
			m_SmileDesignTitleLabel = new JLabel(" ");
			m_SmileDesignTitleLabel.setAlignmentX(LEFT_ALIGNMENT);
			m_SmileDesignTitleLabel.setAlignmentY(TOP_ALIGNMENT);
			m_SmileDesignTitleLabel.setOpaque(false);
			m_SmileDesignTitleLabel.setForeground(LAFConstants.OBJECT_BROWSER_TEXT_DARK);
			m_TeethLabel = new JLabel(" ");
			m_TeethLabel.setAlignmentX(LEFT_ALIGNMENT);
			m_TeethLabel.setAlignmentY(TOP_ALIGNMENT);
			m_TeethLabel.setOpaque(false);
			m_TeethLabel.setForeground(LAFConstants.WHITE69);
			m_TeethLabel.setFont(RomexisLookAndFeel.getMediumFont().deriveFont(RomexisLookAndFeel.getFontSize()-3.0f));
			
			ImageIcon icon = ResUI.loadImageIcon("i_note_primary.png", true);
			m_TagLabel = new JLabel(icon);
			m_TagLabel.setOpaque(false);
			m_TagLabel.setVisible(false);
			m_TagLabel.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
			if (m_ToolBar == null){
				createToolbarPanel();
				m_ToolBar.setBackground(LAFConstants.TOOLBAR_TITLE_BACKGROUND_DARK);				
			}
			if (m_StudyToolBarPanel == null){
				createStudyToolbarPanel();
				m_StudyToolBarPanel.setBackground(LAFConstants.TOOLBAR_TITLE_BACKGROUND_DARK);
			}
		
			m_NormalTitle.add(m_TitleLabel);

			m_NormalTitle.add(m_ToolBar);
			
			m_StudyTitle.add(m_TeethLabel);
			m_StudyTitle.add(m_StudyTitleLabel);
			m_StudyTitle.add(m_TagLabel);
			m_StudyTitle.add(m_StudyToolBarPanel);
			
			m_StudyToolBarPanel.setVisible(false);
			
			// SMILEDESIGN moves the annotation panel into its own toolbar.
			if(SMILEDESIGN && m_SmileDesignToolBar==null){
				m_ToolBar.remove(m_AnnotationPanel);
				
				createSmileDesignToolbarPanel();
				m_SmileDesignToolBar.setBackground(LAFConstants.TOOLBAR_TITLE_BACKGROUND);
				
				m_SmileDesignTitle.add(m_SmileDesignTitleLabel);
				m_SmileDesignTitle.add(m_SmileDesignToolBar);
				
			}
			// show the study toolbar while the mouse moves near the study title, otherwise the title label
			Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
		        // A global mouse-motion listener shows the study toolbar while the pointer is
		        // within 10 pixels around the study title, and shows the label and tag otherwise.
		        public void eventDispatched(AWTEvent e) {
		        	if(!m_StudyTitle.isShowing())
		        		return;
		            if (e instanceof MouseEvent) {
		                MouseEvent me = (MouseEvent) e;
		                if (me.getID() == MouseEvent.MOUSE_DRAGGED || me.getID() == MouseEvent.MOUSE_MOVED) {
		                	Point p = m_StudyTitle.getLocationOnScreen();
		                	p.x-=10;
		                	p.y-=10;
		                	Dimension d = m_StudyTitle.getSize();
		                	d.width += 20;
		                	d.height += 20;
		                	// Title at screen (100, 20), size 300 x 12 gives the area (90, 10,
		                	// 320, 32).
		                	Rectangle r = new Rectangle(p,d);
		                    if (r.contains(me.getLocationOnScreen())) {
		                    	if(!m_StudyToolBarPanel.isVisible()){
		                    		m_StudyToolBarPanel.setVisible(true);
		                    		m_StudyTitleLabel.setVisible(false);
		                    		m_TagLabel.setVisible(false);
		                    	}
		                    }else{
		                    	if(m_StudyToolBarPanel.isVisible()){
		                    		m_StudyToolBarPanel.setVisible(false);
		                    		m_StudyTitleLabel.setVisible(true);
			                    	if(m_HasDiagnosis)
			                    		m_TagLabel.setVisible(true);
		                    	}
		                    }
		                }
		            }
		        }
		    }, AWTEvent.MOUSE_MOTION_EVENT_MASK);
			m_StudyTitle.setVisible(false);
			m_SmileDesignTitle.setVisible(false);
			
			m_StudyTitle.addComponentListener(new ComponentAdapter() {
				
				public void componentResized(ComponentEvent e) {					
					resizeTitle();
					
								}
			});

			// Very wide preferred sizes let each row take the full width.
			m_StudyTitle.setPreferredSize(new Dimension(9999,12));
			m_NormalTitle.setPreferredSize(new Dimension(9999,14));
			m_SmileDesignTitle.setPreferredSize(new Dimension(9999,14));
			add(m_NormalTitle);			
			add(m_StudyTitle);
			add(m_SmileDesignTitle);
			
			JLabel dummy = new JLabel(" ");
			dummy.setAlignmentX(LEFT_ALIGNMENT);
			dummy.setAlignmentY(TOP_ALIGNMENT);
			add(dummy);
			setBackground(LAFConstants.TOOLBAR_TITLE_BACKGROUND_DARK);
		}

		/**
		 * The popup flag is set only while the toolbar is built, so it has no maximize button.
		 */
		public void popoutMode(){
			setIsPopup(true);
			createToolbarPanel();
			m_TitlePanel.add(m_ToolBar);
			setIsPopup(false);
		}
		/**
		 * Places the parts by hand: teeth at x = 10, study title centred at (w - width) / 2,
		 * toolbar right-aligned, tag 10 pixels from the right. Width 600 and title width 200 give
		 * x = 200; labels that overlap the toolbar are hidden.
		 */
		private void resizeTitle(){
			int w= getWidth();
			//Left Part: Tooth / Teeth
			Dimension d1 = m_TeethLabel.getPreferredSize();
			m_TeethLabel.setBounds(10, 0, d1.width, d1.height);
			
			//Middle Part: Study View Title
			Dimension d2 = m_StudyTitleLabel.getPreferredSize();
			m_StudyTitleLabel.getWidth();
			m_StudyTitleLabel.setBounds((w-d2.width)/2, 0, d2.width, d2.height);
			//Right Part: Right Toolbar
			Dimension d3 = m_StudyToolBarPanel.getPreferredSize();
			m_StudyToolBarPanel.setBounds(w-d3.width, 0, d3.width, d3.height);
			
			Dimension d33 = m_TagLabel.getPreferredSize();
			m_TagLabel.setBounds((int)(w-d33.getWidth() -10.), 0, d33.width, d33.height);
			if(m_TeethLabel.getBounds().intersects(m_StudyTitleLabel.getBounds())){
				 
				m_TeethLabel.setVisible(false);
				 
			}else{
				 
				m_TeethLabel.setVisible(true);
			}
			
			Dimension d4 = m_TitleLabel.getPreferredSize();
			m_TitleLabel.setBounds(10, 0, d4.width, d4.height);
			//Right Part: Right Toolbar
			Dimension d5 = m_ToolBar.getPreferredSize();
			m_ToolBar.setBounds(w-d5.width, 0, d5.width, d5.height);
			 
			//Nur einblenden wenn kein Intersects mit der Toolbar
			if(!m_IsSmileDesign){
		              if(m_TitleLabel.getBounds().intersects(m_ToolBar.getBounds())){
    			 m_TitleLabel.setVisible(false);
	            }else{
	            	m_TitleLabel.setVisible(true);
	            }
			m_SmileDesignTitleLabel.setVisible(false);
	             
			} else {
				 
				m_TitleLabel.setVisible(false);
				m_StudyTitleLabel.setVisible(false);
				
				Dimension d6 = m_SmileDesignTitleLabel.getPreferredSize();
				m_SmileDesignTitleLabel.setBounds(10, 0, d6.width, d6.height); 
				Dimension d7 = m_SmileDesignToolBar.getPreferredSize();
				m_SmileDesignToolBar.setBounds(w-d7.width, 0, d7.width, d7.height);
			
			}
			
		}
	}

	/**
	 * Alt with an active clone brush resizes it, Shift steps through the stack, and otherwise
	 * precise rotation is accumulated until a full step zooms.
	 */
	protected final class ZoomMouseWheelListener implements MouseWheelListener {
		  double wheel_rotation = 0.;
		
		public ZoomMouseWheelListener() {
		}

		public void mouseWheelMoved(MouseWheelEvent mwe) {
			
			if(m_CloneBrushListener!=null && mwe.isAltDown() && m_CloneBrushListener.isRegistered()) {
				// change brush size
				int value = m_CloneBrushListener.getSizeSlider().getValue();
				// The brush changes by 10 per wheel step and is clamped to the brush's minimum and
				// maximum.
				value = value + (10 * mwe.getWheelRotation());
				if(value < m_CloneBrushListener.getDotSizeMin())
					value = m_CloneBrushListener.getDotSizeMin();
				if(value > m_CloneBrushListener.getDotSizeMax())
					value = m_CloneBrushListener.getDotSizeMax();
				m_CloneBrushListener.getSizeSlider().setValue(value);
				m_CloneBrushListener.mouseMoved(mwe);
				return;
			}
			
			if(mwe.isShiftDown()) {
				
				if(m_StackScrollBar != null && m_StackScrollBar.isEnabled())
					m_StackScrollBar.setValue(m_StackScrollBar.getValue() + (mwe.getWheelRotation() > 0 ? 1 : -1));
				return;
			}
			
			// accumulate precise rotation in one direction and zoom only once a full step is reached
			double d = mwe.getPreciseWheelRotation();
			// A change of direction drops the amount gathered so far. Example: 0.4 + 0.4 + 0.3 =
			// 1.1 zooms once and resets.
			if ( d < 0. && wheel_rotation > 0.) wheel_rotation = 0.;
			if ( d > 0. && wheel_rotation < 0.) wheel_rotation = 0.;
			wheel_rotation += d;
			if ( Math.abs(wheel_rotation) < 1. ) return;
			wheel_rotation = 0.;
			// The zoom direction comes from the latest event's sign: positive zooms out, negative
			// zooms in.
			int zoomType = mwe.getPreciseWheelRotation( ) > 0. ? 2 : 1;

			if (m_ImageView != null && m_ImageView.zoom(mwe.getX(), mwe.getY(), zoomType)) {
				m_ZoomFactorChanged = true;	
				// In black mode the repaint and overview refresh are skipped.
				if(!FadeBoxPanel.m_BlackMode) {
					repaintFrame();
					updateOverview();
				}
			}
		}
	}


	private void updateOverview() {
		
		if(m_OverviewDlg!=null){
			// The overview is repainted later, after the current event.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
						if(m_OverviewDlg!=null){
							JPanel p = m_OverviewDlg.getInnerPanel();
							if(p!=null) p.repaint();
						}							
				}
			});
		}
    }

	public void setImageControlHandler(ImageControlHandler ctrl) {
		
		// The view gets the handler's paint listener at once when one is shown.
		m_ImageControlHandler = ctrl;
		
		if(m_ImageControlHandler != null && m_ImageView != null)
			m_ImageView.setImageControlHandler(m_ImageControlHandler.getPaintListener());
	}

    /**
     * Raised by the tool listeners while an annotation or implant is being dragged and cleared on
     * release.
     */
    private volatile boolean m_AnnotationDragged = false;

    /**
     * Handles panning, contrast drags, control selection and the popup; the drag flags choose
     * which buttons pan.
     */
    public final class PanListener extends ImgListener {
        private final Point m_ScrollAnchor = new Point(0, 0);
        boolean m_AdjustContrastIsOn = false;
        boolean m_bClickedReadyForPopup = false;
        private boolean m_AdjustEnabled = true;

        private boolean m_DragOnLeftMouse = true;
        private boolean m_DragOnMiddleMouse = false;
        private boolean m_DragOnRightMouse = false;

        private boolean m_DraggingOn = false;

        /**
         * Mode numbers match those of ensurePanListener.
         */
        public static final int DEFAULT_MODE = 0;
        public static final int RIGHT_BUTTON = 1;
        public static final int ANY_BUTTON = 2;
        public static final int ADJUSTMENT = 3;

        private static final boolean DEBUG = false;

        private IImageControlMouseListener m_ExternalMouseListener;

        public boolean isAdjustmentMode() {
            return m_AdjustContrastIsOn;
        }

        @Override
        public void mousePressed(java.awt.event.MouseEvent e) {

            // The contrast flag is held only while the press is handled.
            m_AdjustContrastIsOn = true;
            m_bClickedReadyForPopup = true;
            if (m_Parent != null) {
                m_Parent.setSelectedCtrl(ImageControl.this);
            }

            // An external handler can consume the event.
            if (mouseEventHandler(e)) {
                return;
            }

            boolean bHandle = ( (m_DragOnLeftMouse  && SwingUtilities.isLeftMouseButton(e)) ||
                                (m_DragOnMiddleMouse && SwingUtilities.isMiddleMouseButton(e)) ||
                                (m_DragOnRightMouse  && SwingUtilities.isRightMouseButton(e)) );
            Point p = e.getPoint();
            if (bHandle) {
                clampToCrop(p);
                if (m_ImageView != null){
                    m_ImagePanel.setCursor(m_HandCursor);
                    m_DraggingOn = true;
                    m_ScrollAnchor.x = (int) p.getX();
                    m_ScrollAnchor.y = (int) p.getY();
                    m_ImageView.startScroll();
                }
            }
            else{
                m_ScrollAnchor.x = (int) p.getX();
                m_ScrollAnchor.y = (int) p.getY();
                m_DraggingOn = false;
            }
            // The flag stays false until a contrast drag sets it.
            m_AdjustContrastIsOn = false;
        }

        @Override
        public void mouseReleased(java.awt.event.MouseEvent e) {
            if (mouseEventHandler(e)) {
                return;
            }
            // While the magnifier is current, the popup is blocked because right clicks change
            // magnifier mode.
            if (m_CurrentListener == m_MagnListener && m_CurrentListener != null) {
                m_bClickedReadyForPopup = false;
                RxLogWriter.LOG.debug("mouseReleased - m_MagnListener is active, disable popup");
            }

            boolean bHandle = true;
            if (bHandle) {
                Point pnt = e.getPoint();
                clampToCrop(pnt);
                if (m_DraggingOn) m_ImagePanel.setCursor(null);

                boolean popupTrigger = e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e);
                // The popup needs a right click or trigger, adjusting enabled, no contrast drag
                // during this press, and the ready flag.
                if (popupTrigger && m_AdjustEnabled && !m_AdjustContrastIsOn && m_bClickedReadyForPopup) {
                    if (m_Parent != null && m_Parent.m_ImgOverviewListener != null) {
                        Point p = e.getComponent().getLocationOnScreen();
                        m_Parent.m_ImgOverviewListener.imageRightClicked(m_ImageView.getViewImage(), (int)pnt.getX() + p.x,
                                (int)pnt.getY() + p.y);
                    }
                    showPopup((int)pnt.getX(), (int)pnt.getY());
                }

                m_DraggingOn = false;
            }
            m_AdjustContrastIsOn = false;
            
            // The ready flag is re-armed only when the magnifier is not current.
            if (m_CurrentListener != m_MagnListener || m_CurrentListener == null) {
                m_bClickedReadyForPopup = true;
            }
        }

        @Override
        public void mouseDragged(java.awt.event.MouseEvent e) {
            if (mouseEventHandler(e)) {
                return;
            }

            boolean bHandle = ( (m_DragOnLeftMouse  && SwingUtilities.isLeftMouseButton(e)) ||
                                (m_DragOnMiddleMouse && SwingUtilities.isMiddleMouseButton(e)) ||
                                (m_DragOnRightMouse  && SwingUtilities.isRightMouseButton(e)) );
            Point pnt = e.getPoint();
            clampToCrop(pnt);
            if (bHandle && m_ImageView != null) {
                // Scrolls by the movement since the last event: anchor (100, 100) and point (110,
                // 95) scroll (10, -5).
                int deltaX = pnt.x - m_ScrollAnchor.x;
                int deltaY = pnt.y - m_ScrollAnchor.y;
                m_ImageView.scroll(deltaX, deltaY);
                m_ImagePanel.repaint();
                if (m_OverviewDlg != null) {
                    m_OverviewDlg.getInnerPanel().repaint();
                }
                m_ScrollAnchor.x = pnt.x;
                m_ScrollAnchor.y = pnt.y;
                m_DraggingOn = true;
            }

            // dragging with a button not used for panning adjusts the contrast
            if (m_AdjustEnabled && ((!m_DragOnMiddleMouse && SwingUtilities.isMiddleMouseButton(e)) || (!m_DragOnRightMouse && SwingUtilities.isRightMouseButton(e)))) {
                if (m_ImageView == null) {
                    return;
                }
                int deltaX = pnt.x - m_ScrollAnchor.x;
                int deltaY = pnt.y - m_ScrollAnchor.y;
                if (m_Parent != null && getActiveROI() == null) {
                    m_Parent.adjustContrast(deltaX, deltaY);
                }
                m_ScrollAnchor.x = pnt.x;
                m_ScrollAnchor.y = pnt.y;
                m_AdjustContrastIsOn = true;
                m_DraggingOn = false;
                // A contrast drag blocks the popup on release.
                m_bClickedReadyForPopup = false;
            }
        }

        @Override
        public void mouseClicked(java.awt.event.MouseEvent e) {
            if (mouseEventHandler(e)) {
                return;
            }
            boolean bHandle = ( (m_DragOnLeftMouse  && SwingUtilities.isLeftMouseButton(e)) ||
                                (m_DragOnMiddleMouse && SwingUtilities.isMiddleMouseButton(e)) ||
                                (m_DragOnRightMouse  && SwingUtilities.isRightMouseButton(e)) );
            if (!bHandle) {
                return;
            }
            Point pnt = e.getPoint();
            clampToCrop(pnt);
            // Clicking an unselected control deselects every control of the parent and selects
            // this one.
            if (m_ImageView != null && !m_ImageView.isSelected()) {
                if (m_Parent != null) {
                    for (ImageControl ic : m_Parent.m_ImageControls) {
                        if (ic.getImageView() != null) {
                            ic.getImageView().setSelected(false);
                            ic.setBorder();
                            ic.repaint();
                        }
                    }
                }

                if (m_ImageView != null && !m_ImageView.isSelected()) {
                    m_ImageView.setSelected(true);
                    setBorder();
                    repaint();
                }
            }
        }

        public void setMouseEventHandler(IImageControlMouseListener ml) {
            m_ExternalMouseListener = ml;
        }

        private boolean mouseEventHandler(MouseEvent e) {
            if (m_ExternalMouseListener != null) {
                boolean bHandled = m_ExternalMouseListener.mouseEventHandled(e);
                return bHandled;
            }
            return false;
        }

        /**
         * No button pans; middle and right drags adjust contrast.
         */
        public void setAdjustmentMode() {
            RxLogWriter.LOG.debug("PanListener::setAdjustmentMode()");
            m_DragOnLeftMouse   = false;
            m_DragOnMiddleMouse = false;
            m_DragOnRightMouse  = false;
            m_AdjustEnabled     = true;
        }

        public void setDragOnMousekey(boolean left, boolean middle, boolean right) {
            m_DragOnLeftMouse   = left;
            m_DragOnMiddleMouse = middle;
            m_DragOnRightMouse  = right;
            // Outside SMILEDESIGN the arguments are ignored: left-button pan with adjusting
            // enabled. In SMILEDESIGN right-button panning disables contrast adjustment; otherwise
            // the previous value stays.
            if (!SMILEDESIGN) {
                m_DragOnLeftMouse = true;
                m_DragOnMiddleMouse = false;
                m_DragOnRightMouse = false;
                m_AdjustEnabled = true;
            } else {
                if (m_DragOnRightMouse) {
                    m_AdjustEnabled = false;
                } else if (!SMILEDESIGN) {
                    m_AdjustEnabled = true;
                }
            }
        }

        /**
         * Left-button panning; outside SMILEDESIGN adjusting is enabled, in SMILEDESIGN it keeps
         * its previous value.
         */
        public void setDefaultMode() {
            RxLogWriter.LOG.debug("PanListener::setDefaultMode()");
            m_DragOnLeftMouse   = true;
            m_DragOnMiddleMouse = false;
            m_DragOnRightMouse  = false;
            if (!SMILEDESIGN) {
                m_AdjustEnabled = true;
            } else {
                if (m_DragOnRightMouse) {
                    m_AdjustEnabled = false;
                } else if (!SMILEDESIGN) {
                    m_AdjustEnabled = true;
                }
            }
        }

        public boolean dragOnRightButton() {
            return m_DragOnRightMouse;
        }
    }

    /**
     * Tracks the pointer like the magnifier; a single right click steps the filter type through 0
     * to 5 and rebuilds an open setup dialog.
     */
    private final class FlashlightListener extends ImgListener {

        @Override
        public void mouseEntered(java.awt.event.MouseEvent e) {
        }

        @Override
        public void mouseExited(java.awt.event.MouseEvent e) {
            if (m_ImageView != null) {
                m_X = m_Y = -1;
                repaintFrame(false);
            }
        }

        @Override
        public void mouseMoved(java.awt.event.MouseEvent e) {
            if (m_ImageView != null) {
                m_X = e.getX();
                m_Y = e.getY();
                repaintFrame(false);
            }
        }

        @Override
        public void mouseReleased(java.awt.event.MouseEvent e) {
            // a single right click cycles through the flashlight filters
            if (SwingUtilities.isRightMouseButton(e) && e.getClickCount() == 1) {
                // Example: filter 5 becomes (5 + 1) % 6 = 0.
                m_FlashSettings.setFilterType((m_FlashSettings.getFilterType() + 1) % 6);
                if (m_AdjustmentDlg != null && m_AdjustmentDlg instanceof FlashlightSetupDlg) {
                    m_AdjustmentDlg.create_GUI();
                    repaintFrame(false);
                }
            }
        }

        @Override
        public void mouseDragged(java.awt.event.MouseEvent e) {
        }
    }

    /**
     * Draws, moves and selects the rectangular ROI, a type 9 annotation.
     */
    private class ROIListener extends ImgListener {
        private final Point m_Anchor = new Point(-1, -1);
        private int m_AnnotationType;
        protected boolean m_InAnnotation;
        private CAnnotation m_SelectedROI = null;
        private boolean m_Dragged = false;

        public void setAnnotationType(int annotationType) {
            this.m_AnnotationType = annotationType;
            this.m_InAnnotation = false;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // Hidden annotations disable the tool.
            if (m_ImageView != null && !m_ImageView.getShowAnnotationsMode()) {
                return;
            }
            // ROIs are refused on smart pan stacks.
            if (m_AnnotationType == 9 && isStackedControl() && m_ImageView.getViewImage() != null
                    && m_ImageView.getViewImage().getCImage().isSmartPanImage()) {
                JOptionPane.showMessageDialog(ImageControl.this, ResImg.T_ROI_NOT_WORKING_WITH_STACKS, ResImg.L_ROI, JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (m_ImageView != null) {
                int x = e.getX();
                int y = e.getY();
                // A new ROI starts only when none is being drawn or selected; other ROIs are
                // deselected and the new one gets blue and an id from the parent.
                if (!m_InAnnotation && m_SelectedROI == null) {
                    m_ImageView.startAnnotation(x, y, m_AnnotationType);
                    m_ImageView.deselectAnnotations(9);
                    CAnnotation roi = m_ImageView.getAnnotation();
                    if (roi != null && m_Parent != null) {
                        roi.setColor(Color.BLUE);
                        roi.getAnnotation().setAnnotationID(m_Parent.getROI_ID());
                    }
                    m_InAnnotation = true;
                }
                m_Anchor.x = x;
                m_Anchor.y = y;
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            m_AnnotationDragged = false;
            if (m_ImageView != null && !m_ImageView.getShowAnnotationsMode()) {
                return;
            }
            m_Dragged = true;
            if (m_SelectedROI != null) {
                // A selected ROI moves only once an anchor has been set.
                if (m_Anchor.x > 0 && m_Anchor.y > 0) {
                    m_ImagePanel.setCursor(m_HandCursor);
                    m_ImageView.moveAnnotation(m_SelectedROI, null, m_Anchor.x, m_Anchor.y, e.getX(), e.getY());
                    m_Anchor.x = e.getX();
                    m_Anchor.y = e.getY();
                    m_AnnotationDragged = true;
                    repaintFrame();
                }
            } else if (SwingUtilities.isLeftMouseButton(e) && m_ImageView != null) {
                boolean changeAnnoation = m_ImageView.dragAnnotation(e.getX(), e.getY());
                if (changeAnnoation) {
                    m_AnnotationDragged = true;
                    repaintFrame();
                }
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            m_AnnotationDragged = false;
            // Releasing after a drag finishes the new ROI, selects it and makes it the parent's
            // active ROI.
            if (m_Dragged && m_SelectedROI == null && m_ImageView != null && m_InAnnotation) {
                boolean finish = true;
                CAnnotation roi = m_ImageView.getAnnotation();
                if (roi != null) {
                    m_SelectedROI = roi;
                    roi.setSelected(true);
                }
                if (finish) { 
                    m_ImageView.finishAnnotation(e.getX(), e.getY());
                    m_InAnnotation = false;
                    if (m_Parent != null) {
                        m_Parent.activateROI(getActiveROI());
                    }
                }
            }
            // The image is regenerated once no ROI is being drawn.
            if (!m_InAnnotation) {
                CDecodedImage cdimage = m_ImageView.getViewImage();
                if (cdimage != null) {
                    cdimage.regenerateImage();
                }
                m_ImageView.resetDisplayImage();
            }
            m_ImagePanel.setCursor(m_SelectionCursor);

            repaintFrame();
            m_Dragged = false;
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            boolean selectedOnly = false;
            // Clicking selects the annotation under the pointer; non-ROI annotations are
            // deselected again, a ROI is selected and activated.
            CAnnotation anno = m_ImageView.selectAnnotation(e.getX(), e.getY(), selectedOnly);
            m_InAnnotation = false;
            m_ImageView.resetAnnotation();
            m_ImageView.deselectAnnotations();

            if (anno == null) {
                m_SelectedROI = null;
                repaintFrame();
                if (m_Parent != null) {
                    m_Parent.activateROI(null);
                }
            } else {
                if (anno.getType() != 9) {
                    anno.setSelected(false);
                    repaintFrame();
                    if (m_Parent != null) {
                        m_Parent.activateROI(null);
                    }
                } else {
                    anno.setSelected(true);
                    m_SelectedROI = anno;
                    repaintFrame();
                    if (m_Parent != null) {
                        m_Parent.activateROI(anno);
                    }
                }
            }
        }

        public void resetListener() {
            // Clears the selected ROI and tells the parent no ROI is active.
            m_SelectedROI = null;
            m_InAnnotation = false;
            m_ImageView.resetAnnotation();
            if (m_Parent != null) {
                m_Parent.activateROI(null);
            }
        }
    }


	/**
	 * Draws a type 52 line and opens a LineProfileDlg with the grey values along it.
	 */
	private class ProfileListener extends ImgListener {

		private int                 m_AnnotationType;
		protected boolean           m_InAnnotation;
		private final Point         m_Anchor = new Point(-1, -1);
		private CAnnotation         m_SelectedAnnotation = null;
		private boolean           m_Dragged = false;

		public void setAnnotationType(int annotationType) {

			m_AnnotationType = annotationType;
			m_InAnnotation   = false;

		}

		public void mousePressed(MouseEvent e) {

			if (m_ImageView == null)
				return;
			int x = e.getX();
			int y = e.getY();
			boolean selectedOnly = true;
			// Only already selected annotations can be grabbed.
			m_SelectedAnnotation = m_ImageView.selectAnnotation(x, y, true);
			m_Anchor.x = -1;
			m_Anchor.y = -1;
			if (!m_InAnnotation) {
				m_ImageView.startAnnotation(x, y, m_AnnotationType);
				m_InAnnotation = true;
				CAnnotation anno = m_ImageView.getAnnotation();
				// When another type is started, the panel is not updated.
				if (anno != null && anno.getType() != 52) {
					return;
				}
				m_AnnotationSelection = anno;
				if (anno == null || anno.getAnnotation() == null) {
					return;
				}
				// The width field shows size / 100 with a floor of 1, so 250 shows 2.5 and 0 shows
				// 0.01.
				double s = anno.getAnnotation().getAnnotationSize();
				if (s < 1)
					s = 1;

				m_AnnotationWidth.setDoubleValue(s / 100);

				Color c = anno.getColor();
				if (c == null)
					c = Color.WHITE;

				m_AnnotationColor.setBackground(c);
			}
		}

		public void mouseDragged(MouseEvent e) {

			m_AnnotationDragged = false;
			if (!SwingUtilities.isLeftMouseButton(e)) {
				return;
			}

			if (m_ImageView != null) {
				if (m_SelectedAnnotation != null) {
					m_Dragged = true;
					if (m_Anchor.x > 0 && m_Anchor.y > 0 && m_Dragged) {
						m_ImageView.moveAnnotation(m_SelectedAnnotation, null, m_Anchor.x, m_Anchor.y, e.getX(), e.getY());
						m_Anchor.x = e.getX();
						m_Anchor.y = e.getY();
						m_AnnotationDragged = true;
						repaintFrame();
					}
				} else if (m_ImageView.dragAnnotation(e.getX(), e.getY(), e.isShiftDown())) {
					m_AnnotationDragged = true;
					repaintFrame();
				}
			}
		}

		/**
		 * Any open dialog is disposed; the profile runs from the line's start to the release point
		 * in image coordinates.
		 */
		public void mouseReleased(MouseEvent e) {

			m_AnnotationDragged = false;

			if (m_ImageView != null && m_InAnnotation) {
				m_InAnnotation = false;
				repaintFrame();
			}

			if (m_AdjustmentDlg != null)
				m_AdjustmentDlg.dispose();

			CAnnotation profileAnno = m_ImageView.getAnnotation();
			if (profileAnno != null && profileAnno.getType() == 52) {

				Point offset = m_ImageView.getOffset();
				double zoomFactor = m_ImageView.getZoomFactor();

				int x1 = profileAnno.getX1(1.0);
				int y1 = profileAnno.getY1(1.0);

				// Image x = (mouse x - offset x) / zoom, for example 410, offset 10 and zoom 2
				// give 200.
				int x2 = (int)((e.getX() - offset.x) / zoomFactor);
				int y2 = (int)((e.getY() - offset.y) / zoomFactor);

				// Zero-length lines give no profile.
				if( x1 == x2 && y1 == y2 )
					return;

				BufferedImage profile = ImageTools.getProfileFromImage(m_ImageView.getViewImage().getImage(), x1, y1, x2, y2);
				if (profile == null)
					return;

				Component source = null;
				boolean showPseudos = false;
				// The dialog opens at the top-right corner.
				m_AdjustmentDlg = new LineProfileDlg(m_ParentFrame, source, ImageControl.this, profile, m_ImageView, getActiveROI(), showPseudos);
				moveAdjustmentDialog(1, m_AdjustmentDlg);
				m_AdjustmentDlg.setVisible(true);

			}
		}
	}

	/**
	 * Draws the current annotation type: presses start, grab or add annotations, drags stretch,
	 * move or add vertices, and releases finish them.
	 */
	private class DrawListener extends ImgListener {

		private int                m_AnnotationType;
		protected boolean          m_InAnnotation;
		private final Point        m_Anchor = new Point(-1, -1);
        protected CAnnotation      m_SelectedAnnotation = null;
        private AnnotationVertex   m_SelectedVertex = null;
		private boolean            m_Dragged = false;
		private int                m_MousePressedX = -1;
		private int                m_MousePressedY = -1;
		private boolean            m_DoubleClicked = false;

		public void setAnnotationType(int annotationType) {

			m_AnnotationType = annotationType;
			m_InAnnotation   = false;

		}

		public void mousePressed(MouseEvent e) {

			if (m_ImageView == null)
				return;

			// Right presses are ignored when the right button pans.
			if (m_PanListener != null && m_PanListener.dragOnRightButton() && SwingUtilities.isRightMouseButton(e))
		           return;

			boolean annAdded = false;
			Point pnt = e.getPoint();
			clampToCrop(pnt);
			// Double clicks block dragging until the next press.
			if(e.getClickCount() > 1 )
				m_DoubleClicked = true;
			else
				m_DoubleClicked = false;

			int x     = pnt.x;
			int y     = pnt.y;
			m_MousePressedX = x;
			m_MousePressedY = y;

			boolean selectedOnly = true;
			m_SelectedVertex = null;
			// Pressing on a selected annotation grabs it and the vertex under the pointer, with
			// the point converted to image space through offset and zoom.
			m_SelectedAnnotation = m_ImageView.selectAnnotation(x, y, true);
			if (m_SelectedAnnotation != null) {
				m_Anchor.x = x;
				m_Anchor.y = y;
				m_ImagePanel.setCursor(m_HandCursor);
				Point offset = m_ImageView.getOffset();
				if( offset != null ) {
					m_SelectedVertex = m_SelectedAnnotation.getVertexAt(x - offset.x, y - offset.y, getZoomFactor());
				}
			} else {
				m_Anchor.x = -1;
				m_Anchor.y = -1;
				// Types 11, 31 and 41 are added at once.
				if (m_AnnotationType == 11) {
					// adds a text annotation with default values
					addTextAnnotation(x, y);
					annAdded = true;
				} else if (m_AnnotationType == 31) {
					// adds an annotation horizontal line to the image
					addHorizLineAnnotation(x, y);					
					annAdded = true;
				}else if( m_AnnotationType == 41) {
					// adds an annotation vertical line to the image
					addVertLineAnnotation(x, y);					
					annAdded = true;
				} else if (!m_InAnnotation) {
					// With nothing in progress, a right or double click clears selection and hides
					// the panel.
					if (SwingUtilities.isRightMouseButton(e) || e.getClickCount() == 2) { // reset annotation; deselect all selected annotations.
						m_ImageView.deselectAnnotations();
						m_AnnotationPanel.setVisible(false);
						m_AnnotationSelection = null;
						repaintFrame();
						updateAnnotationBrowser();
						return;
					}
					m_ImageView.startAnnotation(x, y, m_AnnotationType);
					m_InAnnotation = true;
					CAnnotation anno = m_ImageView.getAnnotation();
					if (anno != null) {
						m_AnnotationSelection = anno;

						// Type 65 never shows the panel.
						if (m_AnnotationPanel != null && anno.getType()!=65) {
							m_AnnotationPanel.setVisible(true);
							m_ToolBarPanel.invalidate();
						}
						// set the recent color for sketch annotation.
						if (m_AnnotationType == 53) {
							if (m_SketchColor!=null)
								m_AnnotationSelection.setColor(m_SketchColor);
							// set the recent line size for sketch annotation.
							if (m_SketchWidth>=0.1 && m_SketchWidth<=50) {
								m_AnnotationSelection.getAnnotation().setAnnotationSize((int)(m_SketchWidth*100));
							}
						}
						double s = anno.getAnnotation().getAnnotationSize();
						if (s < 1)
							s = 1;
						if (m_AnnotationWidth != null)
							m_AnnotationWidth.setDoubleValue(s / 100);
						Color c = anno.getColor();
						if (c == null)
							c = Color.WHITE;
						if( m_AnnotationColor != null )
							m_AnnotationColor.setBackground(c);
						// Every type except 50 takes the polygon-measure flag.
						if(anno.getType() != 50 )
							anno.setPolyLine(m_PolyMeasure);

						annAdded = true;
					}
					if( annAdded )
						updateAnnotationBrowser();
				}
			}
			if( annAdded )
				updateAnnotationBrowser();
		}

		public void mouseDragged(MouseEvent e) {

			m_AnnotationDragged = false;
			Point pnt = e.getPoint();
			clampToCrop(pnt);
			if (!SwingUtilities.isLeftMouseButton(e))
				return;

			if (m_ImageView != null && !m_DoubleClicked ) {
				if (m_SelectedAnnotation != null) {
					m_Dragged = true;
					// A grabbed annotation moves, or one vertex of it when a vertex was hit.
					m_ImageView.moveAnnotation(m_SelectedAnnotation, m_SelectedVertex, m_Anchor.x, m_Anchor.y, pnt.x, pnt.y);
					m_Anchor.x = pnt.x;
					m_Anchor.y = pnt.y;
					m_AnnotationDragged = true;
					repaintFrame();
				} else if (m_AnnotationType == 53) {
					m_ImageView.addVertex(pnt.x, pnt.y);
					m_AnnotationDragged = true;
					repaintFrame();
				} else if (m_ImageView.dragAnnotation(pnt.x, pnt.y, e.isShiftDown())) {
					m_AnnotationDragged = true;
					repaintFrame();
				}
			}
		}

		public void mouseReleased(MouseEvent e) {

			m_AnnotationDragged = false;
			Point pnt = e.getPoint();
			clampToCrop(pnt);

			// A grabbed annotation is placed at its final position; type 9 also regenerates the
			// image.
			if (m_SelectedAnnotation != null) {
				if (m_Anchor.x > 0 && m_Anchor.y > 0 && m_Dragged) {
					if (m_ImageView != null) {

						m_ImageView.moveAnnotation(m_SelectedAnnotation, m_SelectedVertex, m_Anchor.x, m_Anchor.y, pnt.x, pnt.y);

						// moving this annotation type requires regenerating the view image
						if( m_SelectedAnnotation.getType() == 9 ){
							CDecodedImage cdimage = m_ImageView.getViewImage();
							if( cdimage != null)
								cdimage.regenerateImage();
							m_ImageView.resetDisplayImage();
						}
					}
					repaintFrame();
				}
			}
			m_SelectedAnnotation = null;
			m_ImagePanel.setCursor(m_SelectionCursor);
			m_Dragged = false;

			if (m_ImageView != null && m_InAnnotation) {

				boolean finish = true;
				// Vertex types finish on a right or double click; a single click adds a vertex
				// when the pointer moved since the press.
				if(CAnnotation.canHaveVertices(m_AnnotationType) ) {

					int clicks = e.getClickCount();

					if (SwingUtilities.isRightMouseButton(e) || clicks >= 2) {
                        finish = true;
                    } else {
                        if (pnt.x != m_MousePressedX || pnt.y != m_MousePressedY) {
                            m_ImageView.addVertex(pnt.x, pnt.y);
                        }
                        finish = false;
                    }
				}
				int cnt = m_ImageView.getVertexCount();
                RxLogWriter.LOG.debug("ImageControl:mouseReleased:vertexCount:" + cnt );
				 // Type 20 without polygon mode finishes at 2 vertices, type 21 at 3 and type 65
				 // at 2; these counts override the click rule above.
				 if (m_AnnotationType == 20){
				 if( !m_PolyMeasure ){
					 finish = cnt >= 2;
				 }
				RxLogWriter.LOG.debug("ImageControl:mouseReleased:vertexCount:" + cnt + " m_PolyMeasure: " + m_PolyMeasure + " finish: " + finish );
				 }
				if (m_AnnotationType == 21) {
					finish = cnt >= 3;
				}
				if (m_AnnotationType == 65) {
					finish = cnt >= 2;
				}
				RxLogWriter.LOG.debug("ImageControl:mouseReleased: finishAnnotation: " + finish );
				if( finish ) {
					m_ImageView.finishAnnotation(pnt.x, pnt.y, e.isShiftDown());
					m_InAnnotation = false;
					repaintFrame();
					updateAnnotationBrowser();
					// In SMILEDESIGN the finished annotation gets an undo history step.
					if( SMILEDESIGN ){
						if (m_ImageView.getCImage() !=null && m_ImageView.getCImage().getCAnnotations() != null) {
							CAnnotation lastAnn = m_ImageView.getCImage().getCAnnotations().getLast();
							UndoHistoryAnnotations.createUndoHistoryStep(ImageControl.this, lastAnn,
									UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN"));
						}
					}
				}  else {
					RxLogWriter.LOG.debug("ImageControl:mouseReleased: NOT finishAnnotation");
				}
			}
		}
	}

    // Filter for ceph image.
	private class CephFilterListener extends ImgListener {

		private final Point        m_Anchor = new Point(-1, -1);
		private CAnnotation        m_SelectedAnnotation = null;
		private boolean            m_Dragged = false;

		/**
		 * Clicks do nothing in this mode.
		 */
		public void mouseClicked(MouseEvent e) {

		}

		public void mousePressed(MouseEvent e) {

			if (m_ImageView == null)
				return;

			int x = e.getX();
			int y = e.getY();
			boolean selectedOnly = false;
			// Grabs any annotation, selected or not, and then deselects all.
			m_SelectedAnnotation = m_ImageView.selectAnnotation(x, y, selectedOnly);
			if (m_SelectedAnnotation != null) {
				m_Anchor.x = x;
				m_Anchor.y = y;
			} else {
				m_Anchor.x = -1;
				m_Anchor.y = -1;
			}
			m_ImageView.deselectAnnotations();
		}

		public void mouseDragged(MouseEvent e) {

			if (m_SelectedAnnotation != null) {
				m_Dragged = true;
				if (m_SelectedAnnotation != null && (m_Anchor.x > 0 && m_Anchor.y > 0) && m_Dragged) {
					// Grabbed annotations move only horizontally.
					m_ImageView.moveAnnotation(m_SelectedAnnotation, null, m_Anchor.x, m_Anchor.y, e.getX(), m_Anchor.y);
					m_Anchor.x = e.getX();
					m_Anchor.y = m_Anchor.y;
					repaintFrame();
				}
			}
		}

		public void mouseReleased(MouseEvent e) {

			// The release point is passed to the dialog.
			if( m_AdjustmentDlg != null )
				m_AdjustmentDlg.mouseDragged(e.getX(), e.getY());

			if (m_SelectedAnnotation != null) {
				if (m_Anchor.x > 0 && m_Anchor.y > 0 && m_Dragged) {
						m_ImageView.moveAnnotation(m_SelectedAnnotation, null, m_Anchor.x, m_Anchor.y, e.getX(), m_Anchor.y);
					repaintFrame();
				}
			}

			m_SelectedAnnotation = null;
			m_Dragged = false;
		}
	}

	/**
	 * Uses the normal drawing, but a finished type 50 line starts calibration.
	 */
	private final class CalibrationListener extends DrawListener{

		private CalibrationListener(){
			super();
		}

		@Override
		public void mouseReleased(MouseEvent e) {

			CAnnotation ann = m_ImageView.getAnnotation();
			double length = 0;
			if( ann != null && ann.getType() == 50){
				int x1 = ann.getAnnotation().getX1();
				int y1 = ann.getAnnotation().getY1();
				int x2 = ann.getAnnotation().getX2();
				int y2 = ann.getAnnotation().getY2();
				// Length is the distance between the endpoints: (0, 0) to (30, 40) gives 50.
				length = Math.sqrt( (x2-x1) * (x2-x1) + (y2-y1) * (y2-y1) );
			}
			if( ann != null && ann.getAnnotation() != null && ann.getType() == 50 &&
					( length > 1 || SwingUtilities.isRightMouseButton(e) || e.getClickCount() == 2 )){

				// A positive length asks for the real length; zero discards the line.
				if( length > 0 ){
					addCalibration(length);
					m_ImageView.resetAnnotation();
					m_InAnnotation = false;
					if( m_Parent != null && m_Parent.m_CalibrationButton != null) {
						m_Parent.m_CalibrationButton.setSelected(false);
						if( SMILEDESIGN ){
							if( m_Parent != null ){
								m_Parent.onCalibrationModeFinished();
							}

						}
					}
					repaint();
					repaintFrame();
					// The parent's annotation browser is updated later.
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {

							if( m_Parent != null ){
								m_Parent.updateAnnotationObjectBrowser(ImageControl.this);
							}
						}
					});
				} else {
					m_ImageView.resetAnnotation();
					repaint();
					repaintFrame();
				}
			} else {
				// Other releases fall back to normal drawing.
				super.mouseReleased(e);
				repaint();
			}
		}
		
	}

    /**
     * Shows a ghost implant under the pointer and places a real implant on press.
     */
    private class ImplantAddListener extends ImgListener {
        private int m_AnnotationType;
        protected boolean m_InAnnotation;
        private CImplantLib m_ImplantLib;
        private CSleeveLib m_SleeveLib;
        private RectangularShape m_ImplantShape;
        private int m_ToothNumber = 0;

        private final Point m_Anchor = new Point(-1, -1);
        private CAnnotation m_SelectedAnnotation = null;
        private AnnotationVertex m_SelectedVertex = null;
        private boolean m_Dragged = false;
        private int m_MousePressedX = -1;
        private int m_MousePressedY = -1;
        private boolean m_DoubleClicked = false;

        public void setImplantType(CImplantLib implant) {
            m_ImplantLib = implant;
        }

        public void setSleeveType(CSleeveLib sleeve) {
            m_SleeveLib = sleeve;
        }

        public void setToothNumber(int toothNumber) {
            m_ToothNumber = toothNumber;
        }

        @Override
        public void mouseExited(MouseEvent e) {
            if (m_ImageView != null) {
                //Remove ghost implant from the image.
                m_ImageView.removeImplantCursorShape();
                m_ImagePanel.setCursor(m_SelectionCursor);
                m_ImagePanel.repaint();
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            if (m_ImageView != null) {
                //Hide the cursor while the implant outline follows the mouse.
                 m_ImagePanel.setCursor(null);
                m_ImageView.setImplantCursorShape(e.getPoint(),m_ImplantLib);
                m_ImagePanel.repaint();
            }
        }

        /**
         * Add an implant
         */
        public void mousePressed(MouseEvent e) {
            // Builds an implant from the library with an id from the current time; the occlusal
            // end is at the click in image coordinates and the apical end lies the implant length
            // below. 10 mm at 0.1 mm per pixel gives 100 pixels.
            if (m_ImageView != null) {
                Implant implant = new Implant();
                implant.setImplantID((int) System.currentTimeMillis());
                implant.setImageID(m_ImageView.getCImage().getImageID());
                implant.setName("");
                implant.setModel(m_ImplantLib.getModel());
                implant.setProductLine(m_ImplantLib.getProductLine());
                implant.setManufacturer(m_ImplantLib.getManufacturer());
                implant.setColor(m_ImplantLib.getColor().getRGB());
                implant.setToothNumber(m_ToothNumber);
                implant.setCollarLength(m_ImplantLib.getCollarLength());
                implant.setOcclusalDiam(m_ImplantLib.getOcclusalDiameter());
                implant.setApicalDiam(m_ImplantLib.getApicalDiameter());
                implant.setDisplayDiam(m_ImplantLib.getDisplayDiameter());
                implant.setImplantLibID(m_ImplantLib.getExternalId());
                implant.setSourceFile(m_ImplantLib.getSourceFile());

                // In millimeters
                double len = m_ImplantLib.getLength();
                implant.setImplantLength(len);

                // In pixels
                len /= m_ImageView.getCImage().getCalibScale();

                Point offset = m_ImageView.getOffset();
                double scale = m_ImageView.getImageScale();
                double zoom = m_ImageView.getZoomFactor();
                double x = (e.getX() - offset.x) / zoom;
                double y = (e.getY() - offset.y) / zoom;
                implant.setOcclusalX(x);
                implant.setOcclusalY(y);
                implant.setApicalX(x);
                implant.setApicalY(y + len);
                implant.setVisibility(2);

                CImplant cimpl = new CImplant(implant);

                // Generic crowns get tooth number 0.
                if (cimpl.isGenericCrown()) {
                    // Invalid tooth number
                    cimpl.getImplant().setToothNumber(0);
                }

                addImplant(cimpl);

                int id = implant.getImplantID();

                // Leave the placement mode and return to annotation selection.
                SwingUtilities.invokeLater(new Runnable() {
                    // Runs after this press has been handled: default mode and pan, then
                    // annotation selection on a later event.
                    @Override
                    public void run() {
                        setDefaultMode();
                        setPanMode(true);
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {

                                setAnnotationSelectionMode(true);
                            }
                        });
                    }
                });

            }
        }

    }
    /**
     * Colour picker created by onPickColorMode.
     */
    private PickColorListener m_PickColorListener;
    public boolean m_RotateAndScaleCrop;

    private ClickDotsListener m_SmileDesignIntraAlignListener;

    /**
     * Mouse Listener when in Annotation Selection Mode.
     */
    private final class AnnotationListener extends ImgListener {
        private final Point m_Anchor = new Point(-1, -1);
        private CAnnotation m_SelectedAnnotation = null;
        private AnnotationVertex m_SelectedVertex = null;
        private boolean m_Dragged = false;
        private boolean m_ShowRightClickMenu = true;

        /**
         * Catch the currently selected annotation if any is at mouse point. If
         * no annotation exists at mouse point, deselect any currently selected
         * annotation
         */
        public void mousePressed(MouseEvent e) {
            if (m_ImageView != null && !m_ImageView.getShowAnnotationsMode()) {
                return;
            }
            m_ShowRightClickMenu = true;
            // A right press with a selection deselects all and suppresses the menu.
            if(m_ImageView!=null && getSelectedAnnoCount()>0 && SwingUtilities.isRightMouseButton(e))
            {
                m_ImageView.deselectAnnotations();
                m_ShowRightClickMenu = false;
                return;
            }
            Point pnt = e.getPoint();
            clampToCrop(pnt);
            if (m_ImageView != null) {
                int x = pnt.x;
                int y = pnt.y;
                boolean selectedOnly = true;
                m_SelectedVertex = null;

              // selectAnnotation affects the selection.
                m_SelectedAnnotation = m_ImageView.selectAnnotation(x, y, true);
                if(m_SelectedAnnotation == null)
                {
                    m_ImageView.deselectAnnotations(); // clear possibly selected annotation
                }
                //a ROI annotation is kept as the only selected annotation
                if(m_SelectedAnnotation!=null && m_SelectedAnnotation.getType()==9)
                {
                    m_ImageView.deselectAnnotations(); // clear possibly selected annotation
                    m_SelectedAnnotation.setSelected(true);
                }
                // Type 51 is never grabbed here.
                if(m_SelectedAnnotation!=null && m_SelectedAnnotation.getType()==51)
                {
                    m_SelectedAnnotation = null;
                }
                if (m_SelectedAnnotation != null) {
                    m_Anchor.x = x;
                    m_Anchor.y = y;
                    m_ImagePanel.setCursor(m_HandCursor);
                    Point offset = m_ImageView.getOffset();
                    if (offset != null) {
                        m_SelectedVertex = m_SelectedAnnotation.getVertexAt(x - offset.x, y - offset.y, getZoomFactor());
                    }
                    RxLogWriter.LOG.debug("AnnotationListener keyPressed  selected ann: " + m_SelectedAnnotation.getType() + "  " + m_SelectedAnnotation.getText());
                } else {
                    // make sure Annotation panel is hidden  when nothing is selected.
                    m_AnnotationPanel.setVisible(false);
                    m_AnnotationSelection = null;

                    m_Anchor.x = -1;
                    m_Anchor.y = -1;

                    //Toggle Implant Selection
                    m_ImageView.selectImplant(e.getPoint());

                    if(m_ActionController!=null)
                    {
                        m_ActionController.setCurrentImplant(m_ImageView.getImplant());
                    }
                    // Update to selected implant changes.
                    repaintFrame();
                }
            }
        }



        /**
         * If we are dragging an annotation, move the selected annotation by
         * dragged amount
         */
        public void mouseDragged(MouseEvent e) {
            m_AnnotationDragged = false;
            if (m_ImageView != null && !m_ImageView.getShowAnnotationsMode()) {
                return;
            }
            Point pnt = e.getPoint();
            clampToCrop(pnt);
            // A grabbed annotation follows the pointer.
            if (m_SelectedAnnotation != null) {
                m_Dragged = true;
                if (m_Dragged) {
                    m_ImageView.moveAnnotation(m_SelectedAnnotation, m_SelectedVertex,
                            m_Anchor.x, m_Anchor.y, pnt.x, pnt.y);
                    m_Anchor.x = pnt.x;
                    m_Anchor.y = pnt.y;
                    repaintFrame();
                    m_AnnotationDragged = true;
                    if (m_Parent != null) {
                    }
                }
            }
            // A selected implant follows the pointer too.
            if (m_ImageView != null && m_ImageView.implantSelected()) {
                m_ImageView.moveImplant(e.getPoint());
                m_AnnotationDragged = true;
                repaintFrame();
            }
        }

        /**
         * Mouse released, deselect currently selected annotation if any. Set
         * Cursor.
         */
        public void mouseReleased(MouseEvent e) {
            m_AnnotationDragged = false;
            CAnnotation roianno = null;
            if (m_SelectedAnnotation != null && m_SelectedAnnotation.getType() == 9) {
                roianno = m_SelectedAnnotation;
            }
            Point pnt = e.getPoint();
            clampToCrop(pnt);
            // The final move is applied; type 9 regenerates the image.
            if (m_SelectedAnnotation != null && m_Dragged) {
                if (m_ImageView != null) {
                    m_ImageView.moveAnnotation(m_SelectedAnnotation, m_SelectedVertex,
                            m_Anchor.x, m_Anchor.y, pnt.x, pnt.y);
                    if (m_SelectedAnnotation.getType() == 9) {
                        CDecodedImage cdimage = m_ImageView.getViewImage();
                        if (cdimage != null) {
                            cdimage.regenerateImage();
                        }
                        m_ImageView.resetDisplayImage();
                    }
                }
                repaintFrame();
            }
            m_SelectedAnnotation = null;
            m_ImagePanel.setCursor(m_SelectionCursor);
            m_Dragged = false;

            // An edited implant is sent as an update; an unchanged one only becomes current.
            if (m_ImageView != null && m_ImageView.implantSelected()) {
                if (m_ImageView.implantEdited()) {
                    if(m_ActionController!=null)
                    {
                        m_ActionController.updateCurrentImplant(m_ImageView.getImplant());
                    }
                } else {
                    //The implant has just been clicked.

                    if(m_ActionController!=null)
                    {
                        m_ActionController.setCurrentImplant(m_ImageView.getImplant());
                    }
                }
            }
            if (roianno != null && m_Parent != null) {
                m_Parent.activateROI(roianno);
            }
        }

        /**
         * If no annotation is selected, try to select a text annotation at
         * mouse point and put it into edit mode after double click.
         */
        public void mouseClicked(MouseEvent e) {
            m_AnnotationDragged = false;
            if (m_ImageView != null && !m_ImageView.getShowAnnotationsMode()) {
                return;
            }
            Point pnt = e.getPoint();
            clampToCrop(pnt);
            if (m_ImageView != null) {
                // A double click edits a text annotation, searching selected annotations first.
                if (e.getClickCount() == 2) {
                    int x = pnt.x;
                    int y = pnt.y;
                    boolean selectedOnly = true;
                    m_SelectedAnnotation = m_ImageView.selectAnnotation(x, y, selectedOnly);
                    if (m_SelectedAnnotation == null) {
                        selectedOnly = false;
                        m_SelectedAnnotation = m_ImageView.selectAnnotation(x, y, selectedOnly);
                    }
                    if (m_SelectedAnnotation != null
                            && m_SelectedAnnotation.getType() == 11) {
                        editTextAnnotation(m_SelectedAnnotation);
                    }
                } else {
                    // On single click.
                    {
                    // On a single click a ROI is activated; an unselected annotation or type 65
                    // hides the panel; a selected one shows its width and colour.
                    if (m_SelectedAnnotation == null) {
                        boolean selectedOnly = false;
                        CAnnotation anno = m_ImageView.selectAnnotation(pnt.x, pnt.y, selectedOnly);
                        if (anno != null) {
                            if(anno!=null && anno.getType() == 9){
                                m_ImageView.deselectAnnotations(9);
                                anno.setSelected(true);
                                if (m_Parent != null) {
                                    m_Parent.activateROI(anno);
                                }
                            }
                            else if(!anno.isSelected() || anno.getType()==65)
                            {
                                m_AnnotationPanel.setVisible(false);
                                m_AnnotationSelection = null;

                                m_ToolBar.repaint();

                            }
                            else {
                                // Repeated single clicks on an annotation shows the annotation color and size options.
                                m_AnnotationSelection = anno;

                                m_AnnotationPanel.setVisible(true);
                                m_ToolBarPanel.invalidate();
                                double s = m_AnnotationSelection.getAnnotation().getAnnotationSize();
                                if (s < 1) {
                                    s = 1;
                                }
                                m_AnnotationWidth.setDoubleValue(s / 100.0);
                                Color c = anno.getColor();
                                if (c == null) {
                                    c = Color.WHITE;
                                }
                                m_AnnotationColor.setBackground(c);
                            }
                        } else {
                            //get default ROI and deselect
                            m_ImageView.deselectAnnotations(9);
                            m_AnnotationPanel.setVisible(false);
                            m_AnnotationSelection = null;
                            if (m_Parent != null) {
                                m_Parent.activateROI(anno);
                            }
                            m_ToolBar.repaint();
                        }
                        repaintFrame();
                        updateAnnotationBrowser();
                    }
                }}
            }



            // Any grab is released after a click.
            m_SelectedAnnotation = null;
            m_ImagePanel.setCursor(m_SelectionCursor);
        }

        public void setSelected(CAnnotation ann, int clickCount) {
            // Selects the annotation; a double click on text opens the editor.
            m_SelectedAnnotation = ann;
            ann.setSelected(true);
            if (clickCount > 1) {
                if (m_SelectedAnnotation != null && m_SelectedAnnotation.getType() == 11) {
                    editTextAnnotation(m_SelectedAnnotation);
                }
            }
        }
    }

    /**
     * Mouse listener that turns mouse drags into adjustment changes
     */
    private final class AdjustmentListener extends ImgListener {
        private final Point m_ScrollAnchor = new Point(0, 0);
        private double m_ScaleX;
        private double m_ScaleY;

        public void mousePressed(MouseEvent e) {
            if (m_ImageView != null) {
                m_ScrollAnchor.x = e.getX();
                m_ScrollAnchor.y = e.getY();
                m_ImageView.startScroll();
                // Both axes scale by 50 / (half the height): height 600 gives 0.1667, so a
                // 60-pixel drag gives 10.
                m_ScaleX = 50.0 / (getHeight() / 2.0);
                m_ScaleY = 50.0 / (getHeight() / 2.0);
            }
        }

        public void mouseReleased(MouseEvent e) {
            m_AnnotationDragged = false;
        }

        public void mouseDragged(MouseEvent e) {
            m_AnnotationDragged = false;
            if (SwingUtilities.isLeftMouseButton(e) && m_ImageView != null && m_AdjustmentDlg != null) {
                int deltaX = e.getX() - m_ScrollAnchor.x;
                // Y is inverted so upward drags are positive.
                int deltaY = m_ScrollAnchor.y - e.getY();
                deltaX = (int) (deltaX * m_ScaleX);
                deltaY = (int) (deltaY * m_ScaleY);
                // The anchor moves only when a non-zero step is sent, so small moves add up.
                if (deltaX != 0 || deltaY != 0) {
                    m_AdjustmentDlg.mouseDragged(deltaX, deltaY);
                    m_ScrollAnchor.x = e.getX();
                    m_ScrollAnchor.y = e.getY();
                }
                m_AnnotationDragged = true;
            }
        }
    }

    /**
     * Mouse listener to let user select a base start point for optimize
     * contrast
     */
    private final class OptContrastListener extends ImgListener {
        private boolean bStateInImage = false;

        public void mouseEntered(MouseEvent e) {
            Point pt = e.getPoint();
            if (m_ImageView != null) {
                if (m_ImageView.pointInImage(pt.x, pt.y)) {
                    m_ImagePanel.setCursor(m_SelectionCursor);
                }
            } else {
                m_ImagePanel.setCursor(null);
            }
        }

        public void mouseExited(MouseEvent e) {
            Point pt = e.getPoint();
            m_ImagePanel.setCursor(null);
        }

        /**
         * A left click inside the image sets the point in image coordinates: (click - offset) /
         * zoom.
         */
        public void mouseClicked(MouseEvent e) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                Point pt = e.getPoint();

                if (m_ImageView != null) {
                    if (m_ImageView.pointInImage(pt.x, pt.y)) {
                        // mouse is inside image, enable special cursor
                        Point offset = m_ImageView.getOffset();
                        Point pt2 = new Point(pt.x - offset.x, pt.y - offset.y);
                        pt2.x = (int) (pt2.x / m_ImageView.getZoomFactor());
                        pt2.y = (int) (pt2.y / m_ImageView.getZoomFactor());
                        m_ImagePanel.setCursor(m_SelectionCursor);
                        optimizeContrastUpdateRefPoint(pt2);
                    } else {
                        // mouse is outside image, restore standard cursor
                        m_ImagePanel.setCursor(null);
                    }
                } else {
                    RxLogWriter.LOG.printf(Level.DEBUG,"OptContrastListener mouseClicked - m_ImageView is null");
                }
            }
        }

        /**
         * The cursor changes only when the pointer crosses the image edge.
         */
        public void mouseMoved(MouseEvent e) {
            if (m_ImageView != null) {
                Point pt = e.getPoint();
                boolean bNewState = m_ImageView.pointInImage(pt.x, pt.y);
                if (bStateInImage != bNewState) {
                    bStateInImage = bNewState;
                    if (bStateInImage) {
                        RxLogWriter.LOG.printf(Level.DEBUG,"OptContrastListener  mouseMoved inside (%d, %d):\n",
                                e.getX(), e.getY());
                        m_ImagePanel.setCursor(m_SelectionCursor);
                    } else {
                        RxLogWriter.LOG.printf(Level.DEBUG,"OptContrastListener  mouseMoved outside (%d, %d):\n",
                                e.getX(), e.getY());
                        m_ImagePanel.setCursor(null);
                    }

                }
            }
        }
    }

    public void setRefreshMainFrame(boolean bValue) {
        m_RefreshMainFrame = bValue;
    }

    public void setAllowIPoperations(boolean bValue) {
        m_AllowIPoperations = bValue;
    }

    public boolean getAllowIPoperations() {
        return (m_AllowIPoperations);
    }

    /**
     * Showing hides and disables the bar for smart pan images; hiding re-enables it and shows it
     * for stacks of two or more. Every view is then resized.
     */
    public void setIpToolBarVisible(boolean show) {
        if (m_StackScrollBar != null) {
            if (show) {
                try {
                    if (m_ImageView != null && m_ImageView.getViewImage() != null && m_ImageView.getViewImage().getCImage().isSmartPanImage()) {
                        m_StackScrollBar.setEnabled(false);
                        m_StackScrollBar.setVisible(false);
                    }
                } catch (Exception ex) {

                }
            } else {
                m_StackScrollBar.setEnabled(true);
                if (m_ImageViewStack != null && m_ImageViewStack.size() > 1) {
                    m_StackScrollBar.setVisible(true);
                }
            }

        }

        if (m_ImageViewStack != null && !m_ImageViewStack.isEmpty()) {
            for (ImageView imageView : m_ImageViewStack) {
                imageView.resized(true, false);
            }
        } else if (m_ImageView != null) {
            m_ImageView.resized(true, false);
        }
        revalidate();
        repaintFrame();
    }

    /**
     * Nothing happens when the visibility is already as requested; otherwise every view is
     * resized.
     */
    public void setStackScrollBarVisible(boolean show) {
        if (m_StackScrollBar != null) {
            if (m_StackScrollBar.isVisible() == show)
                return;

            m_StackScrollBar.setVisible(show);
            if (m_ImageViewStack != null && !m_ImageViewStack.isEmpty()) {
                for (ImageView imageView : m_ImageViewStack) {
                    imageView.resized(true, false);
                }
            } else if (m_ImageView != null) {
                m_ImageView.resized(true, false);
            }
            revalidate();
            repaintFrame();
        }
    }

    /**
     * Returns 1.0 without a view.
     */
    public double getZoomFactor() {
        if (m_ImageView != null) {
            return m_ImageView.getZoomFactor();
        }
        return 1.0;
    }

    

    public void unselectAllButtons() {

        // Clicking selected buttons runs their actions to switch them off.
        for (AbstractButton btn : this.m_Buttons) {
            if (btn.isSelected()) {
                RxLogWriter.LOG.debug("ImageControl::unselectAllButtons: "
                        + btn.getText());
                btn.doClick();
            }
        }
    }

    /**
     * Selecting always builds a new colour picker; deselecting switches off and drops it.
     */
    public void onPickColorMode(boolean isSelected, ActionListener listener) {
        if (isSelected) {
        	if (this.m_PickColorListener != null) {
        		this.m_PickColorListener.unregister();
        		m_PickColorListener.setListener(null);
        		m_PickColorListener = null;
        	}
            if (this.m_PickColorListener == null) {
                RxLogWriter.LOG.debug("PickColor created, on");
                this.m_PickColorListener = new PickColorListener(m_ImagePanel,
                        m_ImageView, m_DrawingCursor, m_ImageControlHandler);
                this.m_PickColorListener.setListener(listener);
            } 
        } else {
            if (this.m_PickColorListener != null) {
                RxLogWriter.LOG.debug("PickColor off");
                this.m_PickColorListener.setToOff();
                this.m_PickColorListener.unregister();
            	m_PickColorListener.setListener(null);
            	m_PickColorListener = null;
            }
        }
    }

	/**
	 * The brush listener is reused. Panning is turned off while brushing and returns to
	 * right-button panning afterwards; outside SMILEDESIGN setDragOnMousekey forces left-button
	 * panning.
	 */
	public void onCloneBrushMode(boolean isSelected, ActionListener listener) {
		if (this.m_Parent != null)
			this.m_Parent.onModeChangeStarted();

		if (isSelected) {
			if (this.m_CloneBrushListener == null) {
				RxLogWriter.LOG.debug("CloneBrush created, on");
				this.m_CloneBrushListener = new CloneBrushListener(m_ImagePanel, m_ImageView, m_DrawingCursor, m_ImageControlHandler);
				this.m_CloneBrushListener.register(m_ImageView, m_ImageControlHandler);
			} else {
				RxLogWriter.LOG.debug("CloneBrush on");
				this.m_CloneBrushListener.register(m_ImageView, m_ImageControlHandler);
			}
			if (m_PanListener != null) {
				m_PanListener.setDragOnMousekey(false, false, false);
			}

			m_CloneBrushListener.setListener(listener);
		} else {
			if (this.m_CloneBrushListener != null) {

				RxLogWriter.LOG.debug("CloneBrush off");
				this.m_CloneBrushListener.unregister();
			}
			if (m_PanListener != null) {
				m_PanListener.setDragOnMousekey(false, false, true);
			}
		}
	}


	/**
	 * Selecting creates the listener or registers it again; returns it either way.
	 */
	public ClickDotsListener onSmileDesignIntraImageAlignMode(boolean isSelected, ActionListener listener) {
		if (isSelected) {
			if (this.m_SmileDesignIntraAlignListener == null) {
				RxLogWriter.LOG.debug("SmileDesignIntraImageAlignListener created, on");
				this.m_SmileDesignIntraAlignListener = new ClickDotsListener(m_ImagePanel, this, m_DrawingCursor, m_ImageControlHandler);
			} else {
				RxLogWriter.LOG.debug("SmileDesignIntraImageAlignListener on");
				this.m_SmileDesignIntraAlignListener.register(m_ImageView, m_ImageControlHandler);
			}
			
			this.m_SmileDesignIntraAlignListener.setListener(listener);
		} else {
			if (this.m_SmileDesignIntraAlignListener != null) {
				RxLogWriter.LOG.debug("SmileDesignIntraImageAlignListener off");
				this.m_SmileDesignIntraAlignListener.unregister();
			}
		}
		return m_SmileDesignIntraAlignListener;
	}
    
    
    public PanListener getPanListener() {
        return m_PanListener;
    }

	/**
	 * Creates the handler once and gives the view its paint listener.
	 */
	public void createImageControlHandler() {
		
		if (this.m_ImageControlHandler == null) {
			this.m_ImageControlHandler = new ImageControlHandler();
		}
		if (m_ImageView != null) {
			m_ImageView.setImageControlHandler(this.m_ImageControlHandler
					.getPaintListener());
		}

	}

    public ImageControlHandler getImageControlHandler() {
		return m_ImageControlHandler;
	}
    

	private UndoManager m_UndoManager = null;
    private IUndoCommandExecute m_UndoExecutor;

    /**
     * In SMILEDESIGN, newOp becomes an undo history step when the image has an annotation list.
     */
    private void createUndoCommand(final CImageOp newOp, final CImageOp oldOp) {
    	
    	if (SMILEDESIGN) {
	    	if (m_ImageView != null) {
	    		if (m_ImageView.getCImage() != null) {
	    			if (m_ImageView.getCImage().getCAnnotations() != null) {
			            
	    				CAnnotation lastAnn = m_ImageView.getCImage().getCAnnotations().getLast();
			            UndoHistoryImageOps.createUndoHistoryStep(this, newOp, UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN"));
			        }
	    		}
	    	}
    	}
    }

    /**
     * Built once. Redo gives Value status 1 and UndoValue status 5; Undo swaps them; both
     * regenerate the image.
     */
    private void createUndoExecutor() {
        if (m_UndoExecutor != null)
            return;

        m_UndoExecutor = new IUndoCommandExecute() {
            public void Redo(UndoCommand cmd) {
                CImageOp val = (CImageOp) cmd.getValue("Value");
                CImageOp valUndo = (CImageOp) cmd.getValue("UndoValue");
                RxLogWriter.LOG
                        .debug("ImageControl::createUndoExecutor() - Execute value: "
                                + val);
                val.setStatus(1);
                valUndo.setStatus(5);

                getImageView().getViewImage().regenerateImage();
                
                repaintFrame();
            }

            public void Undo(UndoCommand cmd) {
                CImageOp val = (CImageOp) cmd.getValue("Value");
                CImageOp valUndo = (CImageOp) cmd.getValue("UndoValue");
                RxLogWriter.LOG
                        .debug("ImageControl::createUndoExecutor() - Undo value:"
                                + val);
                val.setStatus(5);
                valUndo.setStatus(1);

                getImageView().getViewImage().regenerateImage();
                
                repaintFrame();
            }

            public void Dispose(UndoCommand cmd) {
                RxLogWriter.LOG
                        .debug("ImageControl::createUndoExecutor() - Dispose: "
                                + cmd.getCommandTitleString());
            }
        };
    }

    
    public void clampToCrop(Point p1) {
    }

    /**
     * Selects the annotation at the centre of its bounds in zoomed coordinates plus the offset.
     * Bounds (10, 30) give (int)(40.5) / 2 = 20.
     */
    public void selectAnnotation(CAnnotation canno, final int clickCount) {
        if (m_AnnotationListener == null)
            m_AnnotationListener = new AnnotationListener();
        int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
        double zoomFactor = this.m_ImageView.getZoomFactor();
        Point offeset = this.m_ImageView.getOffset();

        x1 = canno.getX1(zoomFactor);
        y1 = canno.getY1(zoomFactor);
        x2 = canno.getX2(zoomFactor);
        y2 = canno.getY2(zoomFactor);

        // No bounds: fall back to the first non-zero vertex, then to description children
        if (x1 == 0 && y1 == 0 && x2 == 0 && y2 == 0) {
            LinkedList<AnnotationVertex> vertices = canno.getVertices();
            if (vertices != null) {
                for (AnnotationVertex v : vertices) {
                    x1 = (int) (v.getX() * zoomFactor);
                    y1 = (int) (v.getY() * zoomFactor);
                    x2 = (int) (v.getX() * zoomFactor);
                    y2 = (int) (v.getY() * zoomFactor);
                    if (x1 != 0 || y1 != 0 || x2 != 0 || y2 != 0) {
                        break;
                    }
                }
            }
        }
        // Still without bounds, type 12 children are used and take the parent's colour.
        if (x1 == 0 && y1 == 0 && x2 == 0 && y2 == 0) {
            Color cannoColor = canno.getColor();
            LinkedList<CAnnotation> children = canno.getChildren();
            if (children != null) {
                for (CAnnotation a : children) {
                    if (a.getType() == 12) {
                        x1 = a.getX1(zoomFactor);
                        y1 = a.getY1(zoomFactor);
                        x2 = a.getX2(zoomFactor);
                        y2 = a.getY2(zoomFactor);
                        if (a.getColor() == null && cannoColor != null) {
                            a.setColor(cannoColor);
                        }
                    }
                }
            }
        }
        int x = (int) (x1 + x2 + 0.5) / 2;
        int y = (int) (y1 + y2 + 0.5) / 2;
        x += offeset.x;
        y += offeset.y;
        boolean bUseEvent = false;
        // The direct selection path below is the one that runs.
        if (bUseEvent) {
            MouseEvent mouseevent = null;
            mouseevent = new MouseEvent(this, MouseEvent.MOUSE_CLICKED,
                    System.currentTimeMillis(), 0, x, y, clickCount, false);
            this.m_AnnotationListener.mouseClicked(mouseevent);
        } else if (this.m_ImageView != null) {
            m_ImageView.deselectAnnotations();
            m_ImageView.selectAnnotation(x, y, false);
        }
    }

    public void setAnnotationVisibility(ArrayList<CAnnotation> annos,
            boolean selected) {
        // Visibility is changed in the view and repainted.
        if (this.m_ImageView != null) {
            this.m_ImageView.setAnnotationVisibility(annos, selected);
            this.repaint();
        }
    }

    public boolean isImageAdjustmentOngoing() {
        // True when no tool other than annotation selection is installed.
        if (this.m_CurrentListener != null
                && this.m_CurrentListener != this.m_AnnotationListener) {
            return false;
        }
        return true;
    }

    /**
     * Read by other classes to decide whether the slot can be dragged.
     */
    public void setImageControlSlotDraggingAllowed(boolean set) {
        this.m_ImageControlSlotDraggingAllowed = set;
    }

    public boolean isImageControlSlotDraggingAllowed() {
        return this.m_ImageControlSlotDraggingAllowed;
    }

    /**
     * Syncs the annotation panel with the current selection; errors are logged.
     */
    public void updateImagePanelTitleBar() {
        if (this.m_ImageView == null) {
            return;
        }
        if (this.m_ImagePanel == null) {
            return;
        }

        if (this.m_ToolBar == null) {
            return;
        }
        try {
            double annoWidth;

            if (m_AnnotationSelection != null) {
                Color c;
                if (m_AnnotationSelection.getAnnotation() != null) {
                    annoWidth = m_AnnotationSelection.getAnnotation()
                            .getAnnotationSize();

                    if (annoWidth < 1) {
                        annoWidth = 1;
                    }
                    // The width field shows size / 100 with a floor of 1.
                    m_AnnotationWidth.setDoubleValue(annoWidth / 100.0);

                    c = m_AnnotationSelection.getColor();
                    if (c == null) {
                        c = Color.WHITE;
                    }
                    m_AnnotationColor.setBackground(c);
                }
                if (m_AnnotationSelection.getType() == 65
                        && this.m_AnnotationPanel != null) {
                    m_AnnotationPanel.setVisible(false);
                } else {
                    this.m_AnnotationPanel.setVisible(true);
                }
            } else {
                this.m_AnnotationPanel.setVisible(false);
            }

            this.m_AnnotationPanel.revalidate();
            this.m_ToolBar.revalidate();
            this.m_ToolBarPanel.revalidate();
            this.m_AnnotationPanel.repaint();
            this.m_ToolBar.repaint();
            this.m_ToolBarPanel.repaint();
        } catch (Exception e) {
            RxLogWriter.LOG.debug(e);
        }
    }

    /**
     * A null annotation deselects all. Otherwise the annotation is looked up by id (mode 1) when
     * the id is above 0, else by number (mode 2); when found, selection mode is switched on and it
     * is selected.
     */
    public void setSelectedAnnotation(CAnnotation ann, final int clickCount) {
        ImageView view = this.getImageView();
        if (view == null) {
            return;
        }
        CDecodedImage cd = view.getViewImage();
        if (cd == null) {
            return;
        }
        CImage cim = cd.getCImage();
        if (cim == null) {
            return;
        }
        try {
            if (ann == null) {
                LinkedList<CAnnotation> annos = cim.getActiveCAnnotations();
                if (annos != null) {
                    for (CAnnotation annotation : annos) {
                        if (annotation != null && annotation.isSelected()) {
                            annotation.setSelected(false);
                        }
                    }
                }

                return;
            }

            CAnnotation found = null;
            if (ann.getAnnotationID() > 0) {
                found = cim.getCAnnotationByIdOrNumber(
                    ann.getAnnotationID(), ann.getType(),
                    1, true);
            } else {
                found = cim.getCAnnotationByIdOrNumber(
                    ann.getAnnotationNumber(), ann.getType(),
                    2, true);
            }

            if (found != null) {
                if (ann != null) {
                    if (m_ImageView != null) {
                        this.setAnnotationSelectionMode(true);
                        m_AnnotationSelection = ann;
                        m_AnnotationSelection.setSelected(true);

                        if (m_AnnotationSelection != null) {
                            if (m_AnnotationSelection.getType() == 11
                                    && clickCount == 2) {
                                // The width listener is detached while the text is edited.
                                m_AnnotationWidth.getDocument()
                                        .removeDocumentListener(
                                            m_AnnotationWidthDocumentListener);
                                editTextAnnotation(m_AnnotationSelection);
                                m_AnnotationWidth.getDocument()
                                        .addDocumentListener(
                                            m_AnnotationWidthDocumentListener);
                            }
                        }
                    }
                }
            }

            this.updateImagePanelTitleBar();
            this.m_ImagePanel.repaint();
        } catch (Exception e) {
            RxLogWriter.LOG.debug(e);
        }
    }

    /**
     * Does nothing without a parent.
     */
    public void updateAnnotationBrowser() {
        if (this.m_Parent == null) {
            return;
        }
        this.m_Parent.updateAnnotationObjectBrowser(this);
    }
    /**
     * Order in which the image was opened, kept for the parent.
     */
    int m_ImageOpenOrder = 0;

    public int getImageOpenOrder() {
        return m_ImageOpenOrder;
    }

    public void setImageOpenOrder(int index) {
        m_ImageOpenOrder = index;
    }

    /**
     * Dialogs centre on the parent frame.
     */
    private Component getDialogParent() {
        return this.m_ParentFrame;
    }

    /**
     * Deselects every active annotation of the shown image.
     */
    public void unselectAllAnnotations() {
        if (m_ImageView == null) {
            return;
        }
        CDecodedImage cd = m_ImageView.getViewImage();
        if (cd == null) {
            return;
        }
        CImage cimg = cd.getCImage();
        if (cimg != null) {
            LinkedList<CAnnotation> annos = cimg.getActiveCAnnotations();
            if (annos != null) {

                for (CAnnotation ann : annos) {
                    if (ann != null && ann.isSelected()) {
                        ann.setSelected(false);
                    }
                }
            }
        }
    }
    /**
     * Saves the title state when full screen starts outside SMILEDESIGN.
     */
    boolean m_WasShowTitlePanel = true;
    JLayeredPane m_FullScreenParent;

    public void fullScreenSwitch(ImageControl tomax){
    }
    
    /**
     * SMILEDESIGN simply hides or shows the title; other modes save the title state and restore it
     * when full screen ends. Needs a title panel.
     */
    public void setIsFullScreenMode(JLayeredPane fullscreenparent, boolean bFullScreenMode) {
        m_IsFullScreenMode = bFullScreenMode;
        this.m_FullScreenParent = fullscreenparent;
        
        if (this.SMILEDESIGN) {
            m_ShowTitlePanel = !bFullScreenMode;
            m_TitlePanel.setVisible(!bFullScreenMode);
        } else {
            if (bFullScreenMode) {
                m_WasShowTitlePanel = m_ShowTitlePanel;
                m_ShowTitlePanel = !bFullScreenMode;
                m_TitlePanel.setVisible(!bFullScreenMode);

            } else {
                m_ShowTitlePanel = m_WasShowTitlePanel;
                if (m_ShowTitlePanel) {
                    m_TitlePanel.setVisible(true);
                }
            }
        }
    }
}
