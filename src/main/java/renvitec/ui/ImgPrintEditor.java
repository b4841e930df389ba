/*
 * Builds printable page layouts of images and text boxes, with every object placed in millimetres
 * on a page, and renders them to the screen, a printer, DICOM print, an exported file or a stored
 * image. The dialog keeps one list of LayoutObjects per page in m_Layouts, and m_Layout points at
 * the list of the page being shown; many methods swap m_Layout for a while and then restore it.
 * EditorPane.paintInner is the single renderer: the visible canvas, the thumbnail canvas and the
 * print canvas all call it with different target sizes. A background thread compares the shown
 * page with a cloned snapshot and re-renders its thumbnail once edits stop. Templates are written
 * as XML and stored through the base proxy.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.STLSplitter;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageList;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.ui.IntraNavigatorState;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import renvitec.module.XRayModule;

import ralradex.iserver.IBaseProxy;

import evronia.iclient.IDentalRecordServices;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.ImgContext;

import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Device;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import belsatec.ui.ImageControl;
import ralradex.tools.RxLogWriter;
import sellemex.types.CImage;
import sellemex.types.CTemplate;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.image.BufferedImage;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import belsatec.tools.ImagePaintTools;
import renvitec.module.PrintModule;
import sellemex.tools.ImageView;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.text.DecimalFormat;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import ralradex.res.RxText;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import javax.swing.BorderFactory;
import javax.swing.border.Border;
import sytavio.ui.MenuViewItem;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.util.Vector;
import belsatec.printing.RomexisHeader;
import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;
import ralradex.types.RxSettings;
import sellemex.tools.ImplantShape2D;
import sellemex.types.CImplant;
import java.awt.FontMetrics;
import java.awt.Stroke;
import java.util.Hashtable;
import belsatec.uikit.UITools;
import vallanix.res.ResResource;
import ralradex.tools.RxTimeTools;
import sellemex.types.CStudyImage;
import sellemex.types.ToothMask;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import belsatec.res.ResBase;
import belsatec.ui.GradientJPanel;
import belsatec.ui.IncrementPanel;
import belsatec.ui.QuickColorChooser;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import java.text.ParseException;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import belsatec.printing.PFCmUnit;
import belsatec.printing.PFDocument;
import belsatec.printing.PFImage;
import belsatec.printing.PFInchUnit;
import belsatec.printing.PFPage;
import belsatec.printing.PFPageFormat;
import belsatec.printing.PFPoint;
import belsatec.printing.PFSize;
import renvitec.dicom.DicomPrintDlg;
import ralradex.types.CLocalSettings;
import valroro.types.DcmConstants;
import sellemex.types.CDicomAe;
import sellemex.typesg.ImageInfo;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.io.FileInputStream;
import java.io.InputStream;
import javax.imageio.ImageIO;
import sytavio.radiology.RadiologyController;
import sellemex.typesg.Implant;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageTools;
import java.util.AbstractList;
import javax.swing.BoundedRangeModel;
import belsatec.archive.ArchiveTools;
import belsatec.tools.DbTools;
import ralradex.typesg.LocalSetting;
import sellemex.types.CStudy;

/**
 * Serves as the overview listener for the image browser, the font listener for the font selector
 * and the page source for DICOM printing (getPrintImage and getNumberOfPages). Most state is
 * package-visible so that the inner EditorPane, TextPositionSelection and LayoutObject classes can
 * read and change it directly, without accessors.
 */
public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener, IPrintImage {
	
	/**
	 * Returns a fixed help code to the dialog base class.
	 */
	@Override
	protected int getHelpCode()
	{
		return 430;
	}
	
	/**
	 * Owner frame. The constructor reads its size, and it parents the error message shown when a
	 * local setting cannot be written.
	 */
	private Frame m_Owner;
	// Bilddaten
	
	private RxTextField m_XField;
	private RxTextField m_YField; 
	private RxTextField m_WField;
	private RxTextField m_HField;

	/**
	 * Border width, height and corner radius of the selected object in millimetres. Edits run
	 * through m_BorderAction, which accepts only non-negative values and then rewrites all three
	 * fields.
	 */
	private RxTextField m_BorderWField; 
	private RxTextField m_BorderHField;
	private RxTextField m_BorderRField;
	
	/**
	 * Margin text fields created in createGUI. updateMargin reads such a field and writes its
	 * value to a local setting when the value differs from the stored one.
	 */
	private JTextField m_MarginLeftField;
	private JTextField m_MarginRightField;
	private JTextField m_MarginTopField;
	private JTextField m_MarginBottomField;
	
	private JComboBox m_OrientationCombo;
	
	private JCheckBox m_ShowSysPrintDlgCB;
	private JCheckBox m_FitToPageCB;
	
	private Device m_ClientWS;
    private IBaseProxy m_BaseProxy;
    private IImagingProxy m_ImagingProxy;
    private IDentalRecordServices m_DentalRecordServices;

    private boolean m_ScaleEnabled;

    private IntraNavigatorState m_IntraNavigatorState;
    
	private IRxApplication m_App;
    private ImgOverviewPanel2 m_OverviewPopup;
    private ImgContext m_ImgContext;
    private MainImageFrame m_MainImageFrame;
    /**
     * Font and colour selector. It calls fontChanged, which applies the chosen font and colours to
     * the selected object.
     */
    private FontSelectorPane ofont;
    private XRayModule m_Module;
    private CPatient m_CPatient;
    private CUser m_CUser;
    
    // Zeiger auf Buttons, die aktiviert/deaktiviert werden
    private AbstractButton m_ButtonShowOverview;
    private AbstractButton m_ButtonPrintSetup;
    private AbstractButton m_ButtonPrint;
    private AbstractButton m_ButtonSavePrint;
    private AbstractButton m_ButtonCrop;
    private AbstractButton m_ButtonAddTextBox;
    private AbstractButton m_ButtonAddToothgraphics;
    private AbstractButton m_ButtonAddPage;
    private AbstractButton m_ButtonNextPage;
    private AbstractButton m_ButtonPrevPage;
    private AbstractButton m_ButtonShowAnnotations;
    private AbstractButton m_ButtonShowMeasurements;
    private AbstractButton m_ButtonShowPages;
    private AbstractButton m_ButtonSave;
    private AbstractButton m_ButtonSelect;
    private AbstractButton m_ButtonDelete;
    private AbstractButton m_ButtonZoomIn;
    private AbstractButton m_ButtonZoomOut;
    private AbstractButton m_ButtonZoomToFit;
    private AbstractButton m_ButtonClose;
    private AbstractButton m_ButtonExport;

    /**
     * Page size in millimetres, width first as shown on screen. The defaults equal page size 2
     * (210 x 297) turned by orientation 1; onPrintSetup implements that turn by swapping the two
     * values.
     */
    protected double m_PageWidth = 297;
    protected double m_PageHeight = 210;
    /**
     * Index into the paper size table of onPrintSetup, or into the DICOM film sizes. In both cases
     * 0 means a custom size, and DICOM printing with 0 picks the film nearest to the page.
     */
    private int m_PageSize = 2;
    private int m_Orientation = 1;

    /**
     * Millimetres per typographic point (1/72 inch is about 0.3528 mm). Font sizes in points are
     * multiplied by this value, so a 6 pt annotation font is about 2.12 mm high on paper.
     */
    double m_PointInMM = 0.3527;
    /**
     * Margins and band heights are in millimetres and are shared by all pages. Stored page objects
     * only copy them when a template is saved, and setCurrentPageFromStored copies them back.
     */
    protected double m_TopMargin = 10.0;
    protected double m_BottomMargin = 10.0;
    protected double m_LeftMargin = 10.0;
    protected double m_RightMargin = 10.0;

    /**
     * 25.4 mm is one inch. The header band lies below the top margin and the footer band above the
     * bottom margin; automatically placed images go between the two bands.
     */
    protected double m_HeaderHeight = 25.4;
    protected double m_FooterHeight = 25.4;
    protected boolean m_ShowHeader = true;
    protected boolean m_ShowFooter = true;
    private boolean m_EditableHeader = false;
    private boolean m_EditableFooter = false;
    /**
     * Switches the whole editor to DICOM output: black page background, grey print buffers, film
     * sizes, thin bands, and templates named "Default DICOM".
     */
    protected boolean m_DICOMMode;
    /**
     * In DICOM mode, selects 16-bit grey buffers instead of 8-bit ones when pages are rendered or
     * exported. The field starts false, and this class never sets it.
     */
    private boolean m_DICOM12Bit = false;
    /**
     * When true, a click in the text position pane moves every text entry of the selected object;
     * when false, only the entry selected in the contents table moves.
     */
    boolean m_SelectPosForAll = true;
    
    /**
     * Stored templates as read by readLayouts. onSaveLayout writes the whole list back, so a
     * deleted or replaced template disappears from the server copy too.
     */
    LinkedList<ImgPrintEditorDocument> m_Documents = new LinkedList<>();
    /**
     * Stored page settings, one per page and parallel to m_Layouts. Its size is the page count
     * shown in the title and used by the send-to and copy-to menus.
     */
    LinkedList<ImgPrintEditorPage> m_Pages = new LinkedList<>();

    // Die Bilder
    protected final LinkedList<CDecodedImage> m_Images = new LinkedList<>();
    // Das Layout, also die Objekte des Layouts
    protected LinkedList<LayoutObject> m_Layout = new LinkedList<>();
    /**
     * One object list per page, with the same index as the page. m_Layout is normally the element
     * at m_PageNumber, and the paint, mouse and save code work on m_Layout alone; this is why
     * every method that visits other pages swaps m_Layout and restores it.
     */
    protected LinkedList<LinkedList<LayoutObject>> m_Layouts = new LinkedList<>();


    /**
     * Zero-based index of the shown page; it is displayed as m_PageNumber + 1.
     */
    private int m_PageNumber;

    /**
     * Page fill colour. Null means black in DICOM mode and white otherwise. When a colour is set,
     * empty slot labels are drawn in its inverse so they stay readable.
     */
    private Color m_PageBackground;

    /**
     * Template document that the pages belong to. getCurrentDocumentObject creates one when this
     * is null.
     */
    private ImgPrintEditorDocument m_Document;

    private JPanel m_ObjectPanel;

    private JLabel m_ObjectLabel;

    TextPositionSelection m_TextPositionPane;
    JLabel m_TextPositionLabel;
    JLabel m_NotCalibratedLabel;
    JPanel m_InnerProperties;
    /**
     * Object that the property panel edits and the popup menu acts on; null hides the properties.
     * It is set by mouse presses, page changes and newly added objects, and editorPane.setSelected
     * normally follows to sync the panel with it.
     */
    LayoutObject m_Selected;
    /**
     * Editable scale choice. posact parses its text as a multiplier of the object's natural size,
     * so "2.0" prints an image at twice its calibrated size.
     */
    JComboBox m_ScaleCombo;
	JCheckBox snapToEdges;
	JCheckBox snapToObjects;
	JCheckBox scaleWithBox;
    JPanel m_PagesPanel;
    /**
     * One rendered CDecodedImage per page, in page order, so a thumbnail's list index is also its
     * page index. The update methods replace entries at that index.
     */
    public ImageList m_PageThumbnails;
    JScrollPane m_PageScroll;
    /**
     * Three canvases share the same layout lists. editorPane is shown on screen, editorPane2
     * renders small thumbnails, and editorPane3 renders full-resolution pages for printing and
     * saving. Their m_Printing flags also stop screen painting while output is being drawn.
     */
    protected EditorPane editorPane;
    protected EditorPane editorPane2;
    protected EditorPane editorPane3;
    /**
     * posact handles the position, size and scale fields; m_BorderAction handles the border
     * fields. removeActionListeners detaches both whenever code writes into those fields, so that
     * the writes do not run them again.
     */
    AbstractAction posact;
    AbstractAction m_BorderAction;
    JSlider m_AlphaSlider;
    JLabel m_AlphaLabel;
    JPanel bgcolor;
    JPanel fgcolor;
	JTable m_ContentTable;
    JCheckBox m_SetForAll;
    JCheckBox m_ShowTextBox;
    /**
     * Created by each print, export or save action before its worker thread starts. onPrint,
     * onExport and the save thread report progress to it and close it.
     */
    ProgressMonitor m_ProgressMonitor ;
    JScrollPane m_EditorScroll;
    ContentTablePanel m_ContentPanel;
    /**
     * Content codes of text box entries. They index item_strings and are the cases of addPar.
     * Codes 14 to 16 are logos drawn by paintInner, 17 adds a ruler below its line, and 0
     * contributes only the entry's custom text.
     */
    static final int FREE_TEXT = 0;
    static final int IMAGE_PARAMETER_DATE = 1;
    static final int IMAGE_PARAMETER_TIME = 2;
    static final int IMAGE_PARAMETER_KV = 3;
    static final int IMAGE_PARAMETER_MA = 4;
    static final int IMAGE_PARAMETER_S = 5;
    static final int IMAGE_PARAMETER_DAP = 6;
    static final int IMAGE_PARAMETER_SCALE = 7;
    static final int IMAGE_PARAMETER_COMMENT = 8;
    static final int IMAGE_PARAMETER_EVAL = 9;
    static final int IMAGE_PARAMETER_DIAGNOSIS = 10;
    static final int PATIENT_NAME = 11;
    static final int PATIENT_ID = 12;
    static final int PATIENT_DOB = 13;
    static final int HEADER_LOGO_RIGHT = 14;
    static final int HEADER_LOGO_LEFT = 15;
    static final int FOOTER_LOGO = 16;
    static final int HORIZONTAL_RULER = 17;
    static final int PRINT_DATE = 18;
    static final int PRINT_TIME = 19;
    static final int PATIENT_AGE = 20;
    static final int PATIENT_SEX = 21;
    static final int PATIENT_ACCESSION = 22;
    static final int CURRENT_PAGE = 23;
    static final int NUMBER_OF_PAGES = 24;
    static final int IMAGE_TYPE = 25;
    static final int IMAGE_THICKNESS = 26;
    static final int IMAGE_DISTANCE = 27;
    static final int PATIENT_SSN = 28;
    static final int IMAGE_PARAMETER_TEETH = 29;

    /**
     * Untranslated labels indexed by content code, parallel to item_strings.
     */
    static String[] english_item_strings = {
    	/* 0*/"Free Text",
        /* 1*/"Img Date",
        /* 2*/"Img Time",
        /* 3*/"Img Exp kV",
        /* 4*/"Img Exp mA",
        /* 5*/"Img Exp Time",
        /* 6*/"Img Exp DAP",
        /* 7*/"Img Scale(%)",
        /* 8*/"Img Comment",
        /* 9*/"Img Eval",
        /*10*/"Img Diagnosis",
        /*11*/"Pat Name",
        /*12*/"Pat ID",
        /*13*/"Pat DOB",
        /*14*/"Logo 1",
        /*15*/"Logo 2",
        /*16*/"Logo 3",
        /*17*/"Ruler",
        /*18*/"Print Date",
        /*19*/"Print Time",
        /*20*/"Pat Age",
        /*21*/"Pat Sex",
        /*22*/"Pat Accession",
        /*23*/"Cur Page",   
        /*24*/"No of Pages",
        /*25*/"Img Type",
        /*26*/"Slice Thickness",
        /*27*/"Slice Distance",
        /*28*/"Pat SSN",
        /*29*/"Img Teeth"
    };
    
    /**
     * Localised labels indexed by content code. get_reordered_item_strings presents them in
     * item_reorder order.
     */
    static String[] item_strings = {
    	/* 0*/ResImg.L_PRINT_EDITOR_LABEL_FREE_TEXT ,       // "Free Text",
        /* 1*/ResImg.L_PRINT_EDITOR_LABEL_IMG_DATE,        // "Img Date",
        /* 2*/ResImg.L_PRINT_EDITOR_LABEL_IMG_TIME,        // "Img Time",
        /* 3*/ResImg.L_PRINT_EDITOR_LABEL_IMG_EXP_KV,      // "Img Exp kV",
        /* 4*/ResImg.L_PRINT_EDITOR_LABEL_IMG_EXP_MA,      // "Img Exp mA",
        /* 5*/ResImg.L_PRINT_EDITOR_LABEL_IMG_EXP_TIME,    // "Img Exp Time",
        /* 6*/ResImg.L_PRINT_EDITOR_LABEL_IMG_EXP_DAP,     // "Img Exp DAP",
        /* 7*/ResImg.L_PRINT_EDITOR_LABEL_IMG_SCALE,       // "Img Scale(%)",
        /* 8*/ResImg.L_PRINT_EDITOR_LABEL_IMG_COMMENT,     // "Img Comment",
        /* 9*/ResImg.L_PRINT_EDITOR_LABEL_IMG_EVAL,        // "Img Eval",
        /*10*/ResImg.L_PRINT_EDITOR_LABEL_IMG_DIAGNOSIS,    // "Img Diagnosis",
        /*11*/ResImg.L_PRINT_EDITOR_LABEL_PAT_NAME,        // "Pat Name",
        /*12*/ResImg.L_PRINT_EDITOR_LABEL_PAT_ID,          // "Pat ID",
        /*13*/ResImg.L_PRINT_EDITOR_LABEL_PAT_DOB,         // "Pat DOB",
        /*14*/ResImg.L_PRINT_EDITOR_LABEL_LOGO_1,          // "Logo 1",
        /*15*/ResImg.L_PRINT_EDITOR_LABEL_LOGO_2,          // "Logo 2",
        /*16*/ResImg.L_PRINT_EDITOR_LABEL_LOGO_3,          // "Logo 3",
        /*17*/ResImg.L_PRINT_EDITOR_LABEL_RULER,           // "Ruler",
        /*18*/ResImg.L_PRINT_EDITOR_LABEL_PRINT_DATE,      // "Print Date",
        /*19*/ResImg.L_PRINT_EDITOR_LABEL_PRINT_TIME,      // "Print Time",
        /*20*/ResImg.L_PRINT_EDITOR_LABEL_PAT_AGE,         // "Pat Age",
        /*21*/ResImg.L_PRINT_EDITOR_LABEL_PAT_SEX,         // "Pat Sex",
        /*22*/ResImg.L_PRINT_EDITOR_LABEL_PAT_ACCESSION ,  // "Pat Accession",
        /*23*/ResImg.L_PRINT_EDITOR_LABEL_CUR_PAGE,        // "Cur Page",
        /*24*/ResImg.L_PRINT_EDITOR_LABEL_NO_OF_PAGES,     // "No of Pages",
        /*25*/ResImg.L_PRINT_EDITOR_LABEL_IMG_TYPE,        // "Img Type",
        /*26*/ResImg.L_PRINT_EDITOR_LABEL_SLICE_THICKNESS, // "Slice Thickness",
        /*27*/ResImg.L_PRINT_EDITOR_LABEL_SLICE_DISTANCE,  // "Slice Distance",
        /*28*/ResImg.L_PRINT_EDITOR_LABEL_PAT_SSN,         // "Pat SSN",
        /*29*/ResImg.L_PRINT_EDITOR_LABEL_IMG_TEETH        // "Img Teeth"
    };
    /**
     * Display order of the 30 content codes, grouped by topic. Each code from 0 to 29 appears
     * exactly once, so row r of the reordered list stands for code item_reorder[r].
     */
    static int[] item_reorder = {
    	0,1,2,3,4,5,6,7,8,9,10, // free text to diagnosis
    	29,                      // img teeth
    	25,26,27,                // type/thickness/distance
    	11,12,13,                // patient data
    	20,21,22,28,             // more patient data
    	14,15,16,17,             // logos, ruler
    	18,19,23,24};            // current date/time and page
    
    /**
     * Builds the label array in item_reorder order. For example, position 11 holds
     * item_strings[29] (teeth) and position 12 holds item_strings[25] (image type).
     */
    static String[] get_reordered_item_strings()
    {
    	String[] reordered = new String[item_strings.length];
    	int c = 0;
    	for(int i: item_reorder)
    		reordered[c++] =  item_strings[i];
    	return reordered;
    }

    
    /**
     * Scale choices offered by the combo box and by the popup's scale submenu. Each is a
     * multiplier of the object's calibrated size, not a percentage.
     */
    String[] scale_strings = {
        "0.5",
        "1.0",
        "1.5",
        "2.0",
        "2.5",
        "3.0",
        "3.5",
        "4.0",
        "4.5",
        "5.0",};
    /**
     * The three header and three footer objects. Each is a third of the printable width and is
     * also a member of m_Layout. m_HeaderPos or m_FooterPos (1 to 3) identifies them again after a
     * template is loaded.
     */
    public LayoutObject header1;
    public LayoutObject header2;
    public LayoutObject header3;
    public LayoutObject footer1;
    public LayoutObject footer2;
    public LayoutObject footer3;

    /**
     * Zentrales Objekt zur STL Anbindung
     */
    private STLSplitter m_STLSplitter;

    /**
     * Smile design mode leaves out the save-printout button and the implant list, diagnosis and
     * findings entries of the text box menu.
     */
    private boolean m_SmileDesign;

    /**
     * Set when the constructor copied the main frame's arrangement. setCurrentDocumentFromStored
     * then keeps those positions for images without a slot instead of scaling them to fit, and
     * clears the flag.
     */
    boolean m_ImagesArranged = false;
    /**
     * Polls every two seconds for layout changes and starts updateWaiter. It is interrupted by
     * onOK and onCancel.
     */
    Thread thumbUpdater;
    /**
     * Short-lived thread that waits until edits stop and then re-renders the current thumbnail. It
     * clears itself when done, so at most one is started at a time.
     */
    Thread updateWaiter;
    /**
     * Cloned snapshot of m_Layout used by checkForLayoutChanges. It is taken again after each
     * detected change and on each page change, so only edits made since then count.
     */
    LinkedList<LayoutObject> lastlist;
    
    /**
     * Forwards to the full constructor with the last flag set to false.
     * @param owner Entweder das Hauptbild oder das Zusatzbild-Fenster
     * @param clientWorkstation Client-Arbeitsplatz
     * @param proxy Server Proxy-Zeiger
     * @param iproxy Imaging-Server-Proxy
     * @param dproxy Dentalrecord-Server-Proxy
     * @param dicommode      true=DICOM mode
     * @param module         The XRay Module
     * @param cdlist         Liste der darzustellenden, dekodierten Bilder in CDecodedImage Format
     * @param stlSplitter    the STL Splitter instance
     */
    public ImgPrintEditor(Frame owner,
                          Component source,
                          Device clientWorkstation,
                          IBaseProxy proxy,
                          IImagingProxy iproxy,
                          IDentalRecordServices dproxy,
                          boolean dicommode,
                          IRxApplication app,
                          IntraNavigatorState intraNavigatorState,
                          ImgContext imgcontext,
                          MainImageFrame mainimageframe,
                          XRayModule module,
                          CPatient cpatient,
                          CUser cuser,
                          LinkedList<CDecodedImage> cdlist,
                          STLSplitter stlSplitter)
    {
    	// Delegates to the full constructor with smile design switched off.
    	this(owner, source,clientWorkstation,proxy,iproxy,dproxy,dicommode,app,intraNavigatorState,imgcontext,mainimageframe,module,cpatient,cuser,cdlist,stlSplitter,false);
    }

    /**
     * Stores the services, sets page defaults for the mode, builds the GUI, puts the images on the
     * page, adds header and footer, loads stored templates, and starts the thumbnail thread and
     * the page key handler. The order matters: createGUI creates the buttons used below, header
     * and footer must exist before readLayouts snapshots the page, and the threads start only once
     * m_Layout is complete.
     */
    public ImgPrintEditor(Frame owner, Component source,
                          Device clientWorkstation, IBaseProxy baseProxy, IImagingProxy imagingProxy, IDentalRecordServices dentalRecordServices,
                          boolean DICOMmode, IRxApplication app, IntraNavigatorState intrastate, ImgContext imgcontext, MainImageFrame mainimageframe, XRayModule module, CPatient cpatient, CUser cuser,
                          LinkedList<CDecodedImage> cdimages, STLSplitter stlSplitter, boolean smiledesign) {
        super(owner, ResImg.L_PRINT_EDITOR, true, false, false);

        m_Owner = owner;

        m_Module = module;

        m_ClientWS = clientWorkstation;
        m_BaseProxy = baseProxy;
        m_ImagingProxy = imagingProxy;
        m_DentalRecordServices = dentalRecordServices;
        m_DICOMMode = DICOMmode;
        m_App = app;
        m_IntraNavigatorState = intrastate;

        m_ImgContext = imgcontext;
        m_MainImageFrame = mainimageframe;

        m_CPatient = cpatient;
        m_CUser = cuser;
        m_STLSplitter = stlSplitter;
        m_SmileDesign = smiledesign;

        // 254 x 355.6 mm is 10 x 14 inches. DICOM pages use thin 10 mm bands and hide the footer;
        // paper pages use one-inch bands and show both.
        if (m_DICOMMode) {
            m_PageWidth = 254;
            m_PageHeight = 355.6;
            m_PageSize = 2;
            m_Orientation = 1;
            m_TopMargin = 10; // mm
            m_BottomMargin = 10; // mm
            m_LeftMargin = 10; // mm
            m_RightMargin = 10; // mm
            m_HeaderHeight = 10.0; // mm
            m_FooterHeight = 10.0; // mm
            m_ShowFooter = false;
            m_ShowHeader = true;
        } else {
            // A4: 297x210mm
            m_PageWidth = 297;
            m_PageHeight = 210;
            m_PageSize = 2;
            m_Orientation = 1;
            m_TopMargin = 10; // mm
            m_BottomMargin = 10; // mm
            m_LeftMargin = 10; // mm
            m_RightMargin = 10; // mm
            m_HeaderHeight = 25.4; // mm
            m_FooterHeight = 25.4; // mm
            m_ShowFooter = true;
            m_ShowHeader = true;
        }

        // The overview panel keeps its own minimum height but asks for width 1000 and allows up to
        // 2000, so a box layout can stretch it across the browser dialog.
        m_OverviewPopup = new ImgOverviewPanel2(m_App, m_IntraNavigatorState, (IImgOverviewListener) this, null,
                null, true, true, smiledesign) {
            @Override
            public Dimension getMaximumSize() {
                Dimension d = new Dimension(m_MinimumSize);
                d.width = 2000;
                return d;
            }

            @Override
            public Dimension getPreferredSize() {
                Dimension d = new Dimension(m_MinimumSize);
                d.width = 1000;
                return d;
            }
        };
        // Starts with an empty browser; images are set below only if the context has finished
        // loading.
        m_OverviewPopup.clearImages();

        // Must run before the image branches below, which select m_ButtonShowOverview and read
        // panel sizes that createGUI creates.
        createGUI();

        Dimension scrd = m_Owner.getSize();
        Rectangle scrb = new Rectangle(0, 0, scrd.width, scrd.height);

        m_ImagesArranged = false;

        // Fills the browser from the image context only when it has loaded; otherwise the browser
        // stays empty.
        if (m_ImgContext != null) {
            if (m_ImgContext.imagesLoaded()) {
                m_OverviewPopup.setImages(m_ImgContext, true);
            }
        }


        // Images handed in directly are stacked diagonally rather than arranged like the main
        // frame, and the browser is hidden because there is already something to print.
        if (cdimages != null && !cdimages.isEmpty()) {
            int inc = 0;
            for (CDecodedImage cdi : cdimages) {
                LayoutObject lo = new LayoutObject(cdi, this);
                lo.m_ShowAnnotations = m_MainImageFrame.isShowAnnotations();
                lo.m_ShowMeasurements = m_MainImageFrame.isShowMesurements();
                // Each further image starts 30 mm lower and further right than the one before:
                // offsets 0, 30 and 60 for three images, measured from the printable top-left
                // corner.
                lo.m_X += inc;
                lo.m_Y += inc;
                lo.m_CropRec = new Rectangle2D.Double(0, 0, cdi.getWidth(), cdi.getHeight());
                // A crop that the image itself carries replaces the full-image crop, so the print
                // shows the same part as the viewer.
                if (cdi.imageCropEnabled()) {
                    Rectangle rect = cdi.getImageCrop();
                    if (rect != null) {
                        lo.m_CropRec = new Rectangle2D.Double(rect.x, rect.y, rect.getWidth(), rect.getHeight());
                    }
                }
                // Snaps before the object is added, so only the previously placed images and
                // header objects are targets; checkPosition skips header and footer objects
                // anyway.
                lo.checkPosition(m_Layout);
                m_Layout.add(lo);
                inc += 30;
            }

            m_OverviewPopup.setVisible(false);
            m_ButtonShowOverview.setSelected(false);

        } else if (m_MainImageFrame.getImageList().isEmpty()) {
            m_OverviewPopup.setVisible(true);
            m_ButtonShowOverview.setSelected(true);
        } else {
            m_OverviewPopup.setVisible(false);
            m_ButtonShowOverview.setSelected(false);

            // Factor used to stretch horizontal screen positions so the panel proportions match
            // the printable area. Example: printable 277 x 159.2 mm gives 1.740; a 1000 x 800
            // panel multiplies that by 0.8, giving 1.392. Study mode uses a fixed template ratio
            // instead.
            Dimension dim = m_MainImageFrame.m_ImagePanel.getSize();
            double aspectRatio = (m_PageWidth - m_LeftMargin - m_RightMargin)
                    / (m_PageHeight - m_FooterHeight - m_HeaderHeight)
                    * ((double) dim.height / (double) dim.width);
            if (m_MainImageFrame.isInStudyMode())
                aspectRatio = CTemplate.getDefaultAspectRatio();

            // Copies the list while dropping null entries, which stand for empty cells of the main
            // frame.
            LinkedList<CDecodedImage> images = new LinkedList<CDecodedImage>();
            for (CDecodedImage cdi : m_MainImageFrame.getImageList()) {
                if (cdi != null)
                    images.add(cdi);
            }

            // Images of different types have unrelated pixel sizes, so -1 turns off arrangeFrame's
            // normalisation to a common pixel size.
            int numImageTypes = CDecodedImage.getNumImageTypes(images);
            double maxPixelSize = m_MainImageFrame.getMaxPixelSize_mm();
            if (numImageTypes > 1)
                maxPixelSize = -1;

            // Looks for controls that are hidden. maximized ends up as the last control that is
            // showing; when some are hidden, that control is taken as the one the user has
            // maximised.
            boolean hidden = false;
            ImageControl maximized = null;
            for (ImageControl ctrl : m_MainImageFrame.m_ImageControls) {
                if (!ctrl.isShowing()) {
                    hidden = true;
                    continue;
                }
                maximized = ctrl;
            }


            // All cells visible: the whole grid is copied onto the page. One maximised cell: only
            // that image is added, through the normal double-click path.
            if (!hidden) {
                arrangeFrame(aspectRatio, maxPixelSize, 0, 0, m_MainImageFrame.m_UsePrintCrop);
                m_ImagesArranged = true;
            } else if (maximized != null) {
                this.imageDblClicked(maximized.getImageView().getViewImage());
            }
        }

        //Add header and footer templates
        resetHeader();
        resetFooter();
        resizeHeaderAndFooter();

        // Subtracts the six header and footer objects to log only the images.
        RxLogWriter.LOG.debug("ImgPrintEditor:incoming images:" + (m_Layout.size() - 6));

        // May replace the page with the stored default template, which then pulls the current
        // images into its slots.
        readLayouts();

        // Detects edits without hooking every mouse and field path. Every 2 s it compares m_Layout
        // with lastlist. After a change it sets waitingToUpdateFlag and starts updateWaiter; the
        // flag is cleared at the first check that finds no change, so the thumbnail is rendered
        // about 2 to 3 s after edits stop.
        thumbUpdater = new Thread(new Runnable() {
            public void run() {
                boolean diff;
                try {
                    while (true) {
                        // Skipped while printing, because rendering shares the objects' cached
                        // images, and while the page list is hidden, since nothing would show the
                        // result.
                        if (!m_IsPrinting && m_PagesPanel.isShowing()) {
                            // The first pass only takes the snapshot, so opening the editor does
                            // not trigger a render.
                            if (lastlist == null) {
                                lastlist = new LinkedList<LayoutObject>();
                                for (LayoutObject lo : m_Layout) {
                                    lastlist.add((LayoutObject) lo.clone());
                                }
                            }

                            // True when the object count differs or any object differs by
                            // LayoutObject.equals, i.e. geometry, crop, texts, fonts or colours.
                            diff = checkForLayoutChanges();

                            // Changes seen during a drag to a page thumbnail, or while another
                            // thumbnail update swaps m_Layout, are accepted into the snapshot
                            // without rendering; any waiting render is cancelled.
                            if (diff && (editorPane.m_Dropping || cancelUpdateFlag)) {
                                if (updateWaiter != null) updateWaiter.interrupt();
                                updateWaiter = null;
                                diff = false;
                                lastlist = new LinkedList<LayoutObject>();
                                for (LayoutObject lo : m_Layout) {
                                    lastlist.add((LayoutObject) lo.clone());
                                }
                            }

                            if (diff) {
                                lastlist = new LinkedList<LayoutObject>();
                                for (LayoutObject lo : m_Layout) {
                                    lastlist.add((LayoutObject) lo.clone());
                                }

                                // Marks that edits are still going on; the waiter will not render
                                // while this stays true.
                                waitingToUpdateFlag = true;

                                if (updateWaiter == null) {
                                    updateWaiter = new Thread(new Runnable() {
                                        public void run() {
                                            try {
                                                // Wait until the layout stops changing, unless cancelled
                                                while (true) {
                                                    // A thumbnail update started elsewhere makes this
                                                    // wait unnecessary, so the waiter quits without
                                                    // rendering.
                                                    if (cancelUpdateFlag) {
                                                        updateWaiter = null;
                                                        return;
                                                    }
                                                    if (!waitingToUpdateFlag) {
                                                        break;
                                                    }
                                                    Thread.sleep(1000);
                                                }
                                                try {
                                                    // Renders the shown page small and swaps it into the
                                                    // thumbnail list.
                                                    updateCurrentThumbnail();
                                                } catch (Exception exx) {
                                                    RxLogWriter.LOG.error(exx);
                                                    // A failed render could leave m_Painting set, which
                                                    // would look like a paint still in progress, so it
                                                    // is reset.
                                                    if (editorPane.m_Painting)
                                                        editorPane.m_Painting = false;
                                                }
                                                updateWaiter = null;
                                            } catch (Exception ex) {
                                                RxLogWriter.LOG.debug("ImgPrintEditor:updateWaiter:interrupted:" + ex);
                                            }
                                        }
                                    });
                                    updateWaiter.setPriority(Thread.MIN_PRIORITY);
                                    updateWaiter.start();
                                }
                            } else {
                                // No change since the last snapshot lets a waiting updateWaiter
                                // proceed to render.
                                waitingToUpdateFlag = false;
                            }
                        }
                        Thread.sleep(2000L);
                    }

                } catch (Exception e) {
                    // An interrupt from onOK or onCancel ends the thread normally; any other
                    // exception is logged and also ends it.
                    if (e instanceof InterruptedException) {
                        RxLogWriter.LOG.debug("ImgPrintEditor:thumbUpdater:interrupted:" + e);
                    } else
                        RxLogWriter.LOG.catching(e);
                    return;
                }
            }
        });
        thumbUpdater.setPriority(Thread.MIN_PRIORITY);
        thumbUpdater.start();
        
        // Page Up / Page Down switch pages while the dialog is showing
        KeyboardFocusManager.getCurrentKeyboardFocusManager()
        	.addKeyEventDispatcher(new KeyEventDispatcher() {
        		@Override
        		public boolean dispatchKeyEvent(KeyEvent ke) {
                    if (ke.getID() == KeyEvent.KEY_PRESSED) {
                    	if (isShowing()) {
                    		if (ke.getKeyCode() == KeyEvent.VK_PAGE_UP) {
                    			onPrevPage();
                    			return true;
                    		}
                    		if (ke.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
                    			onNextPage();
                    			return true;
                    		}
                    	} else {
                            RxLogWriter.LOG.debug("ImgPrintEditor:keyEventDispatcher:removing");
                            KeyboardFocusManager.getCurrentKeyboardFocusManager()
                            	.removeKeyEventDispatcher(this);
                    	}
                    }
                    return false;
        		}
            });
        
    }


    /**
     * For each image in the layout that has radiological findings, adds a
     * custom text box with these findings placed over the image.
     */
    public void addRadiologicalFindingsToLayout() {
		try {

			// Iterates over a copy because addCustomTextLayoutObject appends to m_Layout inside
			// the loop.
			LinkedList<LayoutObject> curObjects = 
				new LinkedList<LayoutObject>(m_Layout);
			for (LayoutObject origObj : curObjects) {
				CDecodedImage cdimage = origObj.m_Image;

				if (cdimage != null) {
					CImage cimage = cdimage.getCImage();
					String diag = getRadiologicalFindings(cimage);
					
					// Images without findings, or with only blank text, get no box.
					if (diag != null && diag.trim().length() > 0) {
						LayoutObject textObj = 
							addCustomTextLayoutObject(diag);

						textObj.m_X = (origObj.m_X 
								+ (origObj.m_Width / 2.0)
								- (textObj.m_Width / 2.0));
						textObj.m_Y = (origObj.m_Y 
								+ origObj.m_Height / 5.0);
					}
				}
			}
		} catch (Exception e) {
			RxLogWriter.LOG.error(
					"ImgPrintEditor: addRadiologicalFindingsToLayout: "
							+ "exception: ", e);
			RxLogWriter.LOG.catching(e);
		}
    }

    /**
     * Shared by the polling thread, its waiter and the Swing thread, hence volatile.
     */
    volatile boolean waitingToUpdateFlag = false;
    /**
     * Set by the thumbnail update methods while they swap m_Layout, so that the poller does not
     * treat those swaps as edits.
     */
    volatile boolean cancelUpdateFlag = false;

    /**
     * Compares the shown page with the last snapshot. It returns false when no snapshot exists
     * yet, true when the counts differ, and otherwise true at the first object that is not equal.
     */
    private boolean checkForLayoutChanges() {
        int m = m_Layout.size();
        boolean diff = false;

        if (lastlist == null) return false;

        if (m == lastlist.size()) {
            for (int i = 0; i < m; i++) {
                LayoutObject stored = lastlist.get(i);
                LayoutObject current = m_Layout.get(i);
                if (!stored.equals(current)) {
                    diff = true;
                    break;
                }
            }
        } else {
            diff = true;
        }
        return diff;
    }

    /**
     * True for the whole of onPrint; the thumbnail thread pauses while it is set.
     */
    public volatile boolean m_IsPrinting = false;



    /**
     * Recreates the three header objects from scratch, removing old ones first, and appends them
     * to m_Layout so they are painted on top. The band height is reset to the mode's default.
     */
    protected void resetHeader() {

        if (m_DICOMMode) {
            m_HeaderHeight = 10;

            if (header1 != null && m_Layout.contains(header1))
                m_Layout.remove(header1);
            if (header2 != null && m_Layout.contains(header2))
                m_Layout.remove(header2);
            if (header3 != null && m_Layout.contains(header3))
                m_Layout.remove(header3);

            // Fresh objects start at the printable top-left with default text entries;
            // resizeHeaderAndFooter gives them their final geometry.
            header1 = new LayoutObject(null, this);
            header2 = new LayoutObject(null, this);
            header3 = new LayoutObject(null, this);

            m_Layout.add(header1);
            m_Layout.add(header2);
            m_Layout.add(header3);

            //Header 1
            header1.m_TextBoxContents = new int[]{11, 0, 13, 0, 12};
            // DICOM header1 shows name, a "," suffix, DOB with a line break after it, then "ID"
            // and the patient ID, all inside its top-left corner, e.g. "Name, 1980-01-01" on the
            // first line and "ID 1234" on the second. White text on no background suits the black
            // film.
            header1.m_CustomTexts = new String[]{",", "", "", "ID", ""};
            header1.m_TextBoxLineBreaks = new boolean[]{false, false, true, false, false};
            header1.m_TextBoxPos = new int[]{2, 2, 2, 2, 2};
            header1.m_Font = header1.m_Font.deriveFont(Font.PLAIN, 10f);
            header1.m_Background = null;
            header1.m_Foreground = Color.WHITE;


            // Header objects can be selected and dragged only when the page setup allowed it.
            header1.m_Editable = m_EditableHeader;
            header2.m_Editable = m_EditableHeader;
            header3.m_Editable = m_EditableHeader;
        } else {
            m_HeaderHeight = 25.4;

            if (header1 != null && m_Layout.contains(header1))
                m_Layout.remove(header1);
            if (header2 != null && m_Layout.contains(header2))
                m_Layout.remove(header2);
            if (header3 != null && m_Layout.contains(header3))
                m_Layout.remove(header3);

            header1 = new LayoutObject(null, this);
            header2 = new LayoutObject(null, this);
            header3 = new LayoutObject(null, this);

            m_Layout.add(header1);
            m_Layout.add(header2);
            m_Layout.add(header3);

            //Header 1
            header1.m_TextBoxContents[0] = 15;
            // Non-DICOM header1 shows only logo code 15 inside its top-left corner.
            header1.m_TextBoxPos = new int[]{2};

            //Header 2
            header2.m_TextBoxContents = new int[]{11, 0, 13, 0, 12};
            // header2 lists name, DOB and ID on three lines, each free-text entry giving its
            // prefix. Breaks follow the name and the DOB, and position 12 centres the block in the
            // middle third.
            header2.m_CustomTexts = new String[]{"", "DOB:", "", "ID:", " "};
            header2.m_TextBoxLineBreaks = new boolean[]{true, false, true, false, false};
            header2.m_TextBoxPos = new int[]{12, 12, 12, 12, 12};
            // Bold 16 pt with a transparent background for the patient block.
            header2.m_Font = header2.m_Font.deriveFont(Font.BOLD, 16f);
            header2.m_Background = null;

            //Header 3
            header3.m_TextBoxContents[0] = 14;
            // header3 shows logo code 14 inside its top-right corner.
            header3.m_TextBoxPos = new int[]{4};

            header1.m_Editable = m_EditableHeader;
            header2.m_Editable = m_EditableHeader;
            header3.m_Editable = m_EditableHeader;
        }

        // Set in both modes so that setCurrentPageFromStored can find these objects again after a
        // template round trip.
        header1.m_HeaderPos = 1;
        header2.m_HeaderPos = 2;
        header3.m_HeaderPos = 3;
    }

    /**
     * Recreates the three footer objects like resetHeader. In DICOM mode the footer is also
     * hidden, and its objects stay empty and editable by default.
     */
    protected void resetFooter() {
        if (m_DICOMMode) {
            m_FooterHeight = 10;
            m_ShowFooter = false;
            if (footer1 != null && m_Layout.contains(footer1))
                m_Layout.remove(footer1);
            if (footer2 != null && m_Layout.contains(footer2))
                m_Layout.remove(footer2);
            if (footer3 != null && m_Layout.contains(footer3))
                m_Layout.remove(footer3);

            footer1 = new LayoutObject(null, this);
            footer2 = new LayoutObject(null, this);
            footer3 = new LayoutObject(null, this);

            m_Layout.add(footer1);
            m_Layout.add(footer2);
            m_Layout.add(footer3);
        } else {
            m_FooterHeight = 25.4;
            if (footer1 != null && m_Layout.contains(footer1))
                m_Layout.remove(footer1);
            if (footer2 != null && m_Layout.contains(footer2))
                m_Layout.remove(footer2);
            if (footer3 != null && m_Layout.contains(footer3))
                m_Layout.remove(footer3);

            footer1 = new LayoutObject(null, this);
            footer2 = new LayoutObject(null, this);
            footer3 = new LayoutObject(null, this);

            m_Layout.add(footer1);
            m_Layout.add(footer2);
            m_Layout.add(footer3);

            // Only footer1 has content: the footer logo, code 16.
            footer1.m_TextBoxContents[0] = 16;

            footer1.m_Editable = m_EditableFooter;
            footer2.m_Editable = m_EditableFooter;
            footer3.m_Editable = m_EditableFooter;
        }

        // Positions 1 to 3 identify left, middle and right footer objects when a template is
        // loaded.
        footer1.m_FooterPos = 1;
        footer2.m_FooterPos = 2;
        footer3.m_FooterPos = 3;

    }

    /**
     * Splits the printable width into three equal columns for both bands. Example: page 297 mm
     * with 10 mm margins gives hw 92.33, so the columns start at 10, 102.33 and 194.67 mm; the
     * footers start at 210 - 10 - 25.4 = 174.6 mm.
     */
    private void resizeHeaderAndFooter() {
        double hw = (m_PageWidth - m_LeftMargin - m_RightMargin) / 3.0;
        //Position and size headers
        if (header1 != null) {
            header1.m_X = m_LeftMargin;
            header1.m_Y = m_TopMargin;
            header1.m_Width = hw;
            header1.m_Height = m_HeaderHeight;
        }

        if (header2 != null) {
            header2.m_X = m_LeftMargin + hw;
            header2.m_Y = m_TopMargin;
            header2.m_Width = hw;
            header2.m_Height = m_HeaderHeight;
        }

        if (header3 != null) {
            header3.m_X = m_LeftMargin + hw + hw;
            header3.m_Y = m_TopMargin;
            header3.m_Width = hw;
            header3.m_Height = m_HeaderHeight;
        }


        //Position and size footer 1
        if (footer1 != null) {
            footer1.m_X = m_LeftMargin;
            footer1.m_Y = m_PageHeight - m_BottomMargin - m_FooterHeight;
            footer1.m_Width = hw;
            footer1.m_Height = m_FooterHeight;
        }

        //Position and size footer 2
        if (footer2 != null) {
            footer2.m_X = m_LeftMargin + hw;
            footer2.m_Y = m_PageHeight - m_BottomMargin - m_FooterHeight;
            footer2.m_Width = hw;
            footer2.m_Height = m_FooterHeight;
        }
        //Position and size footer 3
        if (footer3 != null) {
            footer3.m_X = m_LeftMargin + hw + hw;
            footer3.m_Y = m_PageHeight - m_BottomMargin - m_FooterHeight;
            footer3.m_Width = hw;
            footer3.m_Height = m_FooterHeight;
        }

    }
	/**
	 * Set by the host through setPrintModule; onOK and onCancel call its exitModule, so it must be
	 * set before the editor can be closed.
	 */
	PrintModule m_PrintModule;
	RxDialog m_BrowserDialog;

	/**
	 * Copies the screen arrangement of the main frame onto the page. Pass one finds the
	 * magnification needed for every image to fill its screen cell at full resolution. Pass two
	 * renders each image with its annotations, aligns it in its magnified cell and collects the
	 * bounding box. Pass three scales that box into the printable area and creates the
	 * LayoutObjects.
	 */
	public void arrangeFrame(double widthScale, double maxPixelSize, int numHeaderPixels, int numFooterPixels, boolean usePrintCrop) {
		Dimension ipSize = m_MainImageFrame.m_ImagePanel.getSize();
		Point ipLoc = m_MainImageFrame.m_ImagePanel.getLocationOnScreen();
		// rects and images are filled in the same order as the controls with images, so an index
		// in pass three refers to the same control as in the earlier passes.
		Rectangle[] rects = new Rectangle[m_MainImageFrame.m_ImageControls.size()];
		Rectangle[] images = new Rectangle[m_MainImageFrame.m_ImageControls.size()];
		double minScale = 1.0;
		int nRect = 0;
		for (ImageControl ctrl : m_MainImageFrame.m_ImageControls) {
			ImageView view = ctrl.getImageView();
			CDecodedImage cdimage;
			if (view != null && (cdimage = view.getViewImage()) != null) {
				// Cell position relative to the image panel; x is stretched by widthScale so that
				// panel proportions match the page.
				Point pt = new Point(ctrl.getLocationOnScreen());
				pt.x -= ipLoc.x;
				pt.y -= ipLoc.y;
				pt.x *= widthScale;
				Dimension dim = new Dimension(ctrl.getSize());
				// An image's own crop replaces the cell size, since only the cropped part will be
				// drawn.
				if (cdimage.imageCropEnabled()) {
					Rectangle crop = cdimage.getImageCrop();
					if (crop != null) {
						dim.width = crop.width;
						dim.height = crop.height;
					}
				}
				dim.width *= widthScale;
				// Insets the cell by 2 pixels on each side so that neighbouring images do not
				// touch.
				pt.x += 2;
				pt.y += 2;
				dim.width -= 4;
				dim.height -= 4;
				BufferedImage image;
				// The print crop, the display image or the image's own crop decides which pixels
				// count; the own crop wins when enabled.
				if (usePrintCrop) image = cdimage.getCropImage(false);
				else image = cdimage.getDisplayImage(false);
				if (cdimage.imageCropEnabled()) {
					image = cdimage.getDisplayImage(false);
					image = cdimage.getImageCroppedImage(image, false);
				}
				rects[nRect++] = new Rectangle(pt.x, pt.y, dim.width, dim.height);   // rectangle to be filled by image
				double imageWidth = image.getWidth();
				double imageHeight = image.getHeight();
				double scale = -1.0;
				// Normalises to the largest pixel size so that finer images shrink: with pixel
				// size 0.05 mm against a maximum of 0.1 mm, the scale is 0.5 and a 2000 px image
				// counts as 1000 px.
				if (maxPixelSize > 0.0) {
					double pixelSize_mm = cdimage.getCImage().getPixelSize_mm();
					if (pixelSize_mm > 0.0 && pixelSize_mm < maxPixelSize) {
						scale = pixelSize_mm / maxPixelSize;
						if (scale > 0.001) {
							imageWidth = (int) (imageWidth * scale);
							imageHeight = (int) (imageHeight * scale);
						}
					}
				}
				// Magnification that fits the image into its cell; a 400 x 300 cell holding a 2000
				// x 1500 image gives 0.2.
				double scaleX = dim.width / imageWidth;
				double scaleY = dim.height / imageHeight;
				scale = Math.min(scaleX, scaleY);   // find magnification to allow viewing the image in the rect
				// Keeps the smallest factor below 1, i.e. the image that needs the most
				// enlargement of its cell to be shown at full resolution.
				if (scale > 0.0 && scale < minScale) {
					minScale = scale;
				}
			}
		}
		// With minScale 0.2 the magnification is 5, so the 400 x 300 cell becomes 2000 x 1500
		// pixels and holds its image pixel for pixel. Without any image smaller than its cell it
		// stays 1.
		double magn = 1.0 / minScale;   // multiplying factor by which all pixels available have to be multiplied
		// Bounding box of all placed images in magnified pixels; the minimum starts high so the
		// first image sets it.
		int xmin = 4095;
		int ymin = 4095;
		int xmax = 0;
		int ymax = 0;

		nRect = 0;
		for (ImageControl ctrl : m_MainImageFrame.m_ImageControls) {
			ImageView view = ctrl.getImageView();
			CDecodedImage cdimage;
			if (view != null && (cdimage = view.getViewImage()) != null) {
				// Pass two walks the controls in the same order as pass one, so rects[nRect]
				// belongs to this control.
				Rectangle rect = rects[nRect];
				rect.x = (int) (magn * rect.x);
				rect.y = (int) (magn * rect.y);
				rect.width = (int) (magn * rect.width);
				rect.height = (int) (magn * rect.height);
				// Alignment as in the viewer: 1 pushes the image to the left or top edge, 2 to the
				// right or bottom edge, anything else centres it in the cell.
				int alignX = view.getAlignmentX();  // 1 left; 2 right; otherwise center
				int alignY = view.getAlignmentY();  // 1 top; 2 bottom; otherwise center
				// A separate view copies the annotation, measurement and implant settings, so the
				// rendering matches the screen without touching the live view.
				ImageView paintView = new ImageView(cdimage);
				paintView.setShowAnnotationsMode(view.getShowAnnotationsMode());
				paintView.setShowMeasurementsMode(view.getShowMeasurementsMode());
				paintView.updateImplants(view.getImplants());
				// Renders pixels and overlays at the common pixel size; the 12 and the flags are
				// passed through to the painting helper.
				BufferedImage viewImage = ImagePaintTools.getPaintedImage(cdimage, paintView, maxPixelSize, 12, false, usePrintCrop, !m_DICOMMode, false);
				if (cdimage.imageCropEnabled()) viewImage = cdimage.getImageCroppedImage(viewImage, false);
				{
					int w = viewImage.getWidth();
					int h = viewImage.getHeight();
					Rectangle viewImageR = new Rectangle(0, 0, w, h);
					images[nRect] = viewImageR;
					nRect++;
					int deltaX = 0;
					int deltaY = 0;
					// Only a cell larger than the image leaves room to align; a larger image keeps
					// the cell's origin.
					if (rect.width > w) {
						if (alignX == 1) {
							deltaX = 0;
						} else if (alignX == 2) {
							deltaX = rect.width - w;
						} else {
							deltaX = (rect.width - w) / 2;
						}
					}
					if (rect.height > h) {
						if (alignY == 1) {
							deltaY = 0;
						} else if (alignY == 2) {
							deltaY = rect.height - h;
						} else {
							deltaY = (rect.height - h) / 2;
						}
					}
					rect.x += deltaX;
					rect.y += deltaY;
					// Tracks the outermost edges of all images, measured with the rendered size
					// rather than the cell size.
					if (rect.x < xmin) {
						xmin = rect.x;
					}
					if (rect.y < ymin) {
						ymin = rect.y;
					}
					int xright = rect.x + viewImage.getWidth();
					if (xright > xmax) {
						xmax = xright;
					}
					int ybottom = rect.y + viewImage.getHeight();
					if (ybottom > ymax) {
						ymax = ybottom;
					}
				}
			}
		}
		// After subtracting deltaWidth the width is simply xmax - xmin, the bounding box width;
		// the same holds for the height.
		int width = (int) (ipSize.width * widthScale * magn);
		int height = (int) (ipSize.height * magn);
		int deltaWidth = width - (xmax - xmin);
		int deltaHeight = height - (ymax - ymin);
		width -= deltaWidth;
		height -= deltaHeight;
		// Adds the 4 pixels inset earlier and the requested header and footer pixels, which shift
		// every image down by numHeaderPixels.
		width += 4;
		height += numHeaderPixels + numFooterPixels + 4;
		double mmperpixelw = (m_PageWidth - m_LeftMargin - m_RightMargin) / width;
		double mmperpixelh = (m_PageHeight - m_TopMargin - m_BottomMargin - m_FooterHeight - m_HeaderHeight) / height;
		// Uses the frame's largest pixel size to convert pixels to millimetres, even when the
		// maxPixelSize argument is -1.
		double pixelSize_mm = m_MainImageFrame.getMaxPixelSize_mm();   // maximal pixelSize in mm
		// Fits the box into the printable area. Example: box 2004 x 1504 px at 0.1 mm, printable
		// 277 x 139.2 mm: scaleX 1.382, scaleY 0.9255, so the scale is 0.9255. xoff is (277 -
		// 185.5) / 2 = 45.8 mm, centring the box horizontally.
		double scaleX = (m_PageWidth - m_LeftMargin - m_RightMargin) / (width * pixelSize_mm);
		double scaleY = (m_PageHeight - m_TopMargin - m_BottomMargin - m_FooterHeight - m_HeaderHeight) / (height * pixelSize_mm);
		double scale = Math.min(scaleX, scaleY);    // min magnification to show all with dimensions pixelwidth * pixelheight
		double xoff = (m_PageWidth - m_LeftMargin - m_RightMargin - ((double) width) * pixelSize_mm * scale) / 2.0;
		double yoff = (m_PageHeight - m_TopMargin - m_BottomMargin - m_FooterHeight - m_HeaderHeight - ((double) height) * pixelSize_mm * scale) / 2.0;

		nRect = 0;
		for (ImageControl ctrl : m_MainImageFrame.m_ImageControls) {
			ImageView view = ctrl.getImageView();
			if (view != null && view.getViewImage() != null) {
				Rectangle rect = rects[nRect];
				// Moves cell positions so the bounding box starts at zero, then down by the header
				// pixels.
				rect.x -= xmin;
				rect.y -= ymin;
				rect.y += numHeaderPixels;
				Rectangle viewImage = images[nRect];
				nRect++;
				LayoutObject lo = new LayoutObject(view.getViewImage(), this);
				m_Layout.add(lo);
				double pagewidth = width;
				double imagewidth = viewImage.getWidth() * pixelSize_mm * scale;
				double imageheight = viewImage.getHeight() * pixelSize_mm * scale;
				Rectangle precrop;
				// With the print crop, the layout object crops to the viewer's print rectangle and
				// is flagged as already cropped, so the editor draws only that part.
				if (usePrintCrop) {
					precrop = lo.m_Image.getCropRectangle();
					lo.m_ExistingCrop = true;
				} else {
					precrop = new Rectangle(0, 0, viewImage.width, viewImage.height);
				}
				if (lo.m_Image.imageCropEnabled()) {
					Rectangle cropRect = lo.m_Image.getImageCrop();
					if (cropRect != null) {
						precrop.setBounds(cropRect);
						lo.m_ExistingCrop = true;
					}
				}
				// Crop rectangle in image pixels; an image's own crop replaces both other choices.
				lo.m_CropRec = new Rectangle2D.Double((double) precrop.x, (double) precrop.y, (double) precrop.width, (double) precrop.height);
				// Size of the crop in millimetres at scale 1, used to turn the rendered size into
				// the object's scale.
				double actualw = lo.m_PixelSize_mm * lo.m_CropRec.getWidth();
				double actualh = lo.m_PixelSize_mm * lo.m_CropRec.getHeight();
				// Page position in millimetres: pixel position times millimetres per pixel times
				// the fit scale, plus margin and centring offset; y also skips the header band.
				lo.m_X = pixelSize_mm * ((double) rect.x) * scale + m_LeftMargin + xoff;
				lo.m_Y = pixelSize_mm * ((double) rect.y) * scale + m_TopMargin + m_HeaderHeight + yoff;
				// if it has a crop rectangle,it must be scaled to make it fit into image rectangle:
				lo.m_Scale = Math.max(imagewidth / actualw, imageheight / actualh);
				lo.m_Width = lo.m_PixelSize_mm * lo.m_CropRec.getWidth() * lo.m_Scale;    // imagecrop_Size => lo_size_mm
				lo.m_Height = lo.m_PixelSize_mm * lo.m_CropRec.getHeight() * lo.m_Scale;   // imagecrop_Size => lo_size_mm
				// take over annotation & measurement visibility from the view
				lo.m_ShowAnnotations = ctrl.getImageView().getShowAnnotationsMode();
				lo.m_ShowMeasurements = ctrl.getImageView().getShowMeasurementsMode();
			}
		}
	}

	/**
	 * Stops both thumbnail threads before clear nulls the fields they use, then hands control back
	 * to the print module.
	 */
	@Override
	public void onCancel() {
		if (thumbUpdater != null) {
			thumbUpdater.interrupt();
		}
		if (updateWaiter != null) {
			updateWaiter.interrupt();
		}
		clear();
		m_PrintModule.exitModule();
	}

	/**
	 * Closing with OK does exactly what cancelling does; nothing is saved on the way out.
	 */
	@Override
	public void onOK() {
		if (thumbUpdater != null) {
			thumbUpdater.interrupt();
		}
		if (updateWaiter != null) {
			updateWaiter.interrupt();
		}
		clear();
		m_PrintModule.exitModule();
	}

	/**
	 * Final teardown: drops the pixel data of m_Images and nulls almost every field so the dialog
	 * and images can be collected. Most methods dereference these fields, so nothing may use the
	 * editor after this.
	 */
	private void clear() {
		for (CDecodedImage cdi : m_Images) {
			cdi.setImage(null);
		}
		if (m_Selected != null) {
			m_Selected.m_Image = null;
		}
		if (m_ContentPanel != null) {
			m_ContentPanel.m_ContentTable = null;
			m_ContentPanel.m_Selected = null;
			m_ContentPanel.m_TableModel = null;
		}
		lastlist = null;
		m_OverviewPopup = null;
		m_ImgContext = null;
		m_MainImageFrame = null;
		m_IntraNavigatorState = null;
		m_DentalRecordServices = null;
		m_Layout = null;
		m_Layouts = null;
		m_Selected = null;
		m_ContentPanel = null;
		m_ContentTable = null;
		m_InnerProperties = null;
		m_ShowTextBox = null;
		m_SetForAll = null;
		m_ProgressMonitor = null;
		m_ObjectPanel = null;
		m_ObjectLabel = null;
		m_TextPositionPane = null;
		m_TextPositionLabel = null;
		m_NotCalibratedLabel = null;
		m_InnerProperties = null;
		m_Selected = null;
		m_ScaleCombo = null;
		snapToEdges = null;
		snapToObjects = null;
		scaleWithBox = null;
		m_PagesPanel = null;
		m_PageThumbnails = null;
		m_PageScroll = null;
		editorPane = null;
		editorPane2 = null;
		editorPane3 = null;
		posact = null;
		m_BorderAction = null;
		m_AlphaSlider = null;
		m_AlphaLabel = null;
		bgcolor = null;
		fgcolor = null;
		m_ContentTable = null;
		m_SetForAll = null;
		m_ShowTextBox = null;
		m_ProgressMonitor = null;
		m_EditorScroll = null;
		m_ContentPanel = null;
		m_Owner = null;
		m_XField = null;
		m_YField = null;
		m_WField = null;
		m_HField = null;
		m_BorderWField = null;
		m_BorderHField = null;
		m_BorderRField = null;
		m_ClientWS = null;
		m_BaseProxy = null;
		m_ImagingProxy = null;
		m_DentalRecordServices = null;
		m_IntraNavigatorState = null;
		m_App = null;
		m_OverviewPopup = null;
		m_ImgContext = null;
		m_MainImageFrame = null;
		ofont = null;
		m_Module = null;
		m_CPatient = null;
		m_CUser = null;
		m_ButtonShowOverview = null;
		m_ButtonPrintSetup = null;
		m_ButtonPrint = null;
		m_ButtonSavePrint = null;
		m_ButtonCrop = null;
		m_ButtonAddTextBox = null;
		m_ButtonAddToothgraphics = null;
		m_ButtonAddPage = null;
		m_ButtonNextPage = null;
		m_ButtonPrevPage = null;
		m_ButtonShowAnnotations = null;
		m_ButtonShowMeasurements = null;
		m_ButtonShowPages = null;
		m_ButtonSave = null;
		m_ButtonSelect = null;
		m_ButtonDelete = null;
		m_ButtonZoomIn = null;
		m_ButtonZoomOut = null;
		m_ButtonZoomToFit = null;
		m_ButtonClose = null;
		m_ButtonExport = null;
		// The browser dialog is a separate window, so it must be disposed explicitly.
		if (m_BrowserDialog != null) {
			m_BrowserDialog.dispose();
		}
	}

	/**
	 * Small popup shown beside the page thumbnails while an object is dragged over them, naming
	 * the target page and whether the object will be moved or copied.
	 */
	class HelpPopup extends JPopupMenu {

		String m_Title;
		JLabel m_TitleLabel;

		public HelpPopup(String title) {
			super(title);
			m_Title = title;
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			m_TitleLabel = new JLabel("<html><table><th>" + title);
			m_TitleLabel.setFont(m_TitleLabel.getFont().deriveFont(11.0f));
			add(m_TitleLabel);
			setOpaque(false);
		}

		public void setText(String text) {
			m_TitleLabel.setText("<html><table><th>" + text);
		}
	}
	HelpPopup m_Pop = null;

	/**
	 * Canvas that draws a page and handles selecting, moving, resizing, cropping and dropping
	 * objects onto other pages. Positions are kept in page millimetres; m_Scale (pixels per
	 * millimetre) and m_TranslateX/Y (centring offset), both set by paintInner, convert mouse
	 * pixels back.
	 */
	class EditorPane extends JPanel implements TableModelListener {

		int m_MouseX;
		int m_MouseY;
		int m_DragStartX;
		int m_DragStartY;
		boolean m_Dragging;
		/**
		 * True while the dragged object hovers over a page thumbnail; a release then moves or
		 * copies it to m_DropPage.
		 */
		boolean m_Dropping;
		boolean m_CopyDropping;
		int m_DropPage;
		/**
		 * Set while this pane renders for output. paintComponent checks the flags of editorPane
		 * and editorPane3, so output rendering stops all screen painting.
		 */
		volatile boolean m_Printing;
		/**
		 * Thumbnail rendering: reuses cached full renders and scales them, trading quality for
		 * speed.
		 */
		volatile boolean m_SmallPrinting;
		/**
		 * Target size in pixels when printing; paintInner uses the component size otherwise.
		 */
		int m_PrintWidth;
		int m_PrintHeight;
		/**
		 * Object geometry and scale captured on the first drag event; each later drag event
		 * recomputes from these values rather than accumulating.
		 */
		double m_DragObjectX;
		double m_DragObjectY;
		double m_DragObjectWidth;
		double m_DragObjectHeight;
		/**
		 * Pixels per millimetre of the last paint; mouse code divides pixel distances by it to get
		 * millimetres.
		 */
		double m_Scale;
		double m_DragScale;
		/**
		 * Object under the pointer from the last mouse move; when a resize handle was hit, a press
		 * selects it even if another object lies on top.
		 */
		LayoutObject m_UnderMouse;
		int m_TranslateX;
		int m_TranslateY;
		/**
		 * Last cursor set through the int overload, to avoid setting the dialog cursor again on
		 * every event.
		 */
		int m_Cursor = Cursor.DEFAULT_CURSOR;
		ContentTableModel m_TableModel;
		/**
		 * True while the inline text editor dialog is open; clicks elsewhere commit its text and
		 * close it.
		 */
		boolean m_EditorPaneOpen = false;
		JDialog m_EditorDialog;
		JEditorPane m_EditorPane;
		JTextArea m_EditorArea;
		LayoutObject m_EditorSelected;

		/**
		 * The int overload sets the cursor of the whole dialog. The listeners below call the
		 * Cursor overload, which sets the canvas's own cursor.
		 */
		private void setCursor(int cursor) {
			if (m_Cursor != cursor) {
				m_Cursor = cursor;
				ImgPrintEditor.this.setCursor(Cursor.getPredefinedCursor(cursor));
			}
		}

		/**
		 * The contents table edits the selected object's arrays in place, so a repaint is all that
		 * is needed.
		 */
		@Override
		public void tableChanged(TableModelEvent e) {
			repaint();
		}
		

		/**
		 * Installs all mouse handling. A drag starts from the position recorded by the last mouse
		 * move, a press selects, a drag moves, resizes, crops or drops, and a release finishes
		 * drops and shows the popup menu.
		 */
		public EditorPane()
		{	
			addMouseListener(new MouseAdapter()
			{
				public void mouseExited(MouseEvent e)
				{
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
				
				// Handles the end of a drag onto a page thumbnail, the context menu and the end of
				// a drag on the canvas.
				public void mouseReleased(MouseEvent e)
				{
					// Resets the move or copy cursor shown on the page list during a drag.
					m_PagesPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					
					// A visible help popup means the object was released over a thumbnail.
					if(m_Pop!=null)
					{
						m_Pop.setVisible(false);
						m_Pop=null;
						
						if(m_Dropping)
						{
							// Puts the object back at its pre-drag position first, so it arrives
							// on the target page where it was, not where the pointer left the
							// canvas.
							m_Selected.m_X=m_DragObjectX;
							m_Selected.m_Y=m_DragObjectY;
							m_Dropping=false;
							
							// Copy (Control held) adds a clone and keeps the original; move takes
							// the object off this page. The clone's cached screen image is dropped
							// so that it renders again.
							if(m_CopyDropping)
							{
								LayoutObject clone=(LayoutObject)m_Selected.clone();
								m_Layouts.get(m_DropPage).add(clone);
								clone.m_ScreenImage=null;
							}
							else
							{
								m_Layout.remove(m_Selected);
								m_Layouts.get(m_DropPage).add(m_Selected);
							}
							m_Selected=null;
							setSelected();
							repaint();
							// Re-renders every thumbnail, because both this page and the target
							// page changed.
							setThumbnails(m_Document);
						}
					}
					
					// Builds the context menu for the selected object only; a click on empty space
					// shows nothing.
					if(e.isPopupTrigger())
					{
						if(m_Selected!=null)
						{
							final JPopupMenu pop=new JPopupMenu("Image");
							
							AbstractAction remove=new AbstractAction(ResImg.MSG_PRINT_EDITOR_REMOVE_FROM_LAYOUT)
							{
								public void actionPerformed(ActionEvent ae)
								{
									int i=JOptionPane.showConfirmDialog(pop,ResImg.MSG_PRINT_EDITOR_ARE_YOU_SURE,
																		ResImg.MSG_PRINT_EDITOR_REMOVE_FROM_LAYOUT,
																		JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);
									
									// Removes the object from this page only; copies on other
									// pages stay.
									if(i==JOptionPane.OK_OPTION)
									{	
										m_Layout.remove(m_Selected);
										m_Selected=null;
										editorPane.setSelected();
										editorPane.repaint();
									}
								}
							};
							
							JMenuItem removeitem=new JMenuItem(remove);
							
							
							AbstractAction centerx=new AbstractAction(ResImg.MSG_PRINT_EDITOR_CENTER_HORIZONTALLY)
							{
								public void actionPerformed(ActionEvent ae)
								{
									// Centres on the whole page, not the printable area; a 100 mm
									// wide object on a 297 mm page gets x 98.5.
									m_Selected.m_X=(m_PageWidth-m_Selected.m_Width)/2.0;
									DecimalFormat df=new DecimalFormat("0.00");
									m_XField.setText(df.format(m_Selected.m_X));
									editorPane.repaint();
								}
							};
							
							JMenuItem centerxitem=new JMenuItem(centerx);
							
							AbstractAction centery=new AbstractAction(ResImg.MSG_PRINT_EDITOR_CENTER_VERTICALLY)
							{
								public void actionPerformed(ActionEvent ae)
								{
									m_Selected.m_Y=(m_PageHeight-m_Selected.m_Height)/2.0;
									DecimalFormat df=new DecimalFormat("0.00");
									m_YField.setText(df.format(m_Selected.m_Y));
									editorPane.repaint();
								}
							};
							
							JMenuItem centeryitem=new JMenuItem(centery);
							
							AbstractAction scaletofit=new AbstractAction(ResImg.MSG_PRINT_EDITOR_SCALE_TO_FIT)
							{
								public void actionPerformed(ActionEvent ae)
								{
									// Scales the object to fill the printable area at the largest
									// size that keeps its aspect. Example: printable 277 x 139.2
									// mm, crop 2000 x 1000 px at 0.1 mm: scalex 1.385, scaley
									// 1.392, so scale 1.385 gives 277 x 138.5 mm, centred on the
									// page.
									double w=m_Selected.m_Image.getWidth();
									double h=m_Selected.m_Image.getHeight();

									if(m_Selected.m_CropRec!=null)
									{
										w=m_Selected.m_CropRec.getWidth();
										h=m_Selected.m_CropRec.getHeight();
									}
										
									if(m_Selected.m_Image.imageCropEnabled())
									{
										Rectangle rect=m_Selected.m_Image.getImageCrop();
										if(rect!=null)
										{
											w=rect.width;
											h=rect.height;
										}
									}

									
									double scalex=(m_PageWidth-m_LeftMargin-m_RightMargin)                              
									                         /(w  * m_Selected.m_PixelSize_mm);
									double scaley=(m_PageHeight-m_TopMargin-m_BottomMargin-m_FooterHeight-m_HeaderHeight)
									                          /(h * m_Selected.m_PixelSize_mm);
									                          
									m_Selected.m_Scale=Math.min(scalex,scaley);
										
									m_Selected.m_Width=m_Selected.m_PixelSize_mm * w * m_Selected.m_Scale;
									m_Selected.m_Height=m_Selected.m_PixelSize_mm * h * m_Selected.m_Scale;
									
									m_Selected.m_X=(m_PageWidth-m_Selected.m_Width)/2.0;
									m_Selected.m_Y=(m_PageHeight-m_Selected.m_Height)/2.0;
									
									editorPane.setSelected();
									editorPane.repaint();							
								}
							};
							
							
							JMenuItem scaletofititem=new JMenuItem(scaletofit);
							
							
							JMenu scalesitem=new JMenu(RxText.L_SCALE);
							
							
							// One entry per scale string; choosing an entry sets the combo box,
							// whose listener applies the scale.
							for(String scale:scale_strings)
							{
								AbstractAction action=new AbstractAction(scale)
								{

									@Override
									public void actionPerformed(ActionEvent ae)
									{
										m_ScaleCombo.setSelectedItem(scale);
									}
									
								};
								
								JMenuItem item=new JMenuItem(action);
								scalesitem.add(item);
							}
							
							
							AbstractAction sendtoback=new AbstractAction(ResImg.MSG_PRINT_EDITOR_SEND_TO_BACK)
							{
								public void actionPerformed(ActionEvent ae)
								{
									// Paint order is list order, so the first object is drawn
									// behind all others and the last on top.
									m_Layout.remove(m_Selected);
									m_Layout.addFirst(m_Selected);
									editorPane.repaint();
								}
							};
							
							JMenuItem sendtobackitem=new JMenuItem(sendtoback);
							
							AbstractAction sendtofront=new AbstractAction(ResImg.MSG_PRINT_EDITOR_BRING_TO_FRONT)
							{
								public void actionPerformed(ActionEvent ae)
								{
									m_Layout.remove(m_Selected);
									m_Layout.addLast(m_Selected);
									editorPane.repaint();
								}
							};
							
							JMenuItem sendtofrontitem=new JMenuItem(sendtofront);
							
							AbstractAction applycrop=new AbstractAction(ResImg.MSG_PRINT_EDITOR_APPLY_CROP)
							{
								public void actionPerformed(ActionEvent ae)
								{
									// First use on an uncropped image starts a crop over the whole
									// image.
									if(!m_Selected.m_CropMode && !m_Selected.m_ExistingCrop)
									{
										m_Selected.m_ExistingCrop=false;
										m_Selected.m_CropRec.x=0;
										m_Selected.m_CropRec.y=0;
										m_Selected.m_CropRec.width=m_Selected.m_Image.getWidth();
										m_Selected.m_CropRec.height=m_Selected.m_Image.getHeight();
										
										m_Selected.m_CropMode=true;
										m_ButtonCrop.setSelected(m_Selected.m_CropMode);
									}
									else if(m_Selected.m_CropMode)
									{
										// Finishing a crop moves the object by the crop origin so
										// the kept part stays where it was on the page. Example:
										// crop x 200 px at 0.1 mm and scale 1.5 gives 30 mm. From
										// now on m_X marks the crop's corner, not the image's.
										m_Selected.m_X+=m_Selected.m_CropRec.x*m_Selected.m_PixelSize_mm*m_Selected.m_Scale;
										m_Selected.m_Y+=m_Selected.m_CropRec.y*m_Selected.m_PixelSize_mm*m_Selected.m_Scale;
										m_Selected.m_CropMode=false;
										m_Selected.m_ExistingCrop=true;
										m_ButtonCrop.setSelected(m_Selected.m_CropMode);
										editorPane.setSelected();
										editorPane.repaint();
									}
									else if(m_Selected.m_ExistingCrop)
									{
										// An existing crop is reopened through onCrop, which moves
										// the object back to the image's corner.
										m_ButtonCrop.setSelected(true);
										onCrop();
									}
								}
							};
							
							JMenuItem applycropitem=new JMenuItem(applycrop);
							
							AbstractAction resetcrop=new AbstractAction(ResImg.MSG_PRINT_EDITOR_RESET_CROP)
							{
								public void actionPerformed(ActionEvent ae)
								{
									// Undoes the origin shift applied when the crop was finished,
									// so the full image keeps the kept part in place.
									if(m_Selected.m_ExistingCrop && m_Selected.m_CropRec!=null)
									{
										m_Selected.m_X-=m_Selected.m_CropRec.x*m_Selected.m_PixelSize_mm*m_Selected.m_Scale;
										m_Selected.m_Y-=m_Selected.m_CropRec.y*m_Selected.m_PixelSize_mm*m_Selected.m_Scale;										
									}
									
									m_Selected.m_CropMode=false;
									m_Selected.m_ExistingCrop=false;
									
									if(m_Selected.m_CropRec!=null)
									{
										m_Selected.m_CropRec.x=0;
										m_Selected.m_CropRec.y=0;
										m_Selected.m_CropRec.width=m_Selected.m_Image.getWidth();
										m_Selected.m_CropRec.height=m_Selected.m_Image.getHeight();
									}
									
									// An image's own crop survives a reset, since it is part of
									// the image itself.
									if(m_Selected.m_Image.imageCropEnabled())
									{
										Rectangle rect=m_Selected.m_Image.getImageCrop();
										
										if(rect!=null)
											m_Selected.m_CropRec=new Rectangle2D.Double(rect.x,rect.y,rect.getWidth(),rect.getHeight());
									}
									
									m_ButtonCrop.setSelected(m_Selected.m_CropMode);
									
									editorPane.setSelected();
									editorPane.repaint();
								}
							};
							
							JMenuItem resetcropitem=new JMenuItem(resetcrop);
							
							// Only pure text boxes can be edited inline.
							if(m_Selected.m_PureTextBox)
							{									
								AbstractAction edittext=new AbstractAction(ResImg.MSG_PRINT_EDITOR_EDIT_TEXT)
								{
									public void actionPerformed(ActionEvent ae)
									{
										editTextBoxText();
									}
								};
								
								JMenuItem edittextitem=new JMenuItem(edittext);
								pop.add(edittextitem);
								pop.addSeparator();
							}
							
							JMenu sendtopage=new JMenu(ResImg.L_PRINT_EDITOR_SEND_TO_PAGE);
							// Page numbers in the menu are 1-based; index is the 0-based position
							// in m_Layouts.
							int no=1;
							
							for(ImgPrintEditorPage page:m_Pages)
							{
								String pageno=""+no;
								
								// Captured per item so each action knows its own target page.
								final int index=no-1;
								
								no++;
								
								AbstractAction action=new AbstractAction(pageno)
								{
									@Override
									public void actionPerformed(ActionEvent ae)
									{
										m_Layout.remove(m_Selected);
										m_Layouts.get(index).add(m_Selected);
										m_Selected=null;
										editorPane.setSelected();
										editorPane.repaint();
										
										// Re-renders only the two thumbnails involved.
										int[] pages={m_PageNumber,index};
										updateThumbnails(pages);
									}
								};
								
								JMenuItem item=new JMenuItem(action);
								if(index==m_PageNumber)
									item.setEnabled(false);
									
								sendtopage.add(item);
							}
							
							JMenu copytopage=new JMenu(ResImg.L_PRINT_EDITOR_COPY_TO_PAGE);
							no=1;
							
							for(ImgPrintEditorPage page:m_Pages)
							{
								String pageno=""+no;
								
								final int index=no-1;
								
								no++;
								
								AbstractAction action=new AbstractAction(pageno)
								{
									@Override
									public void actionPerformed(ActionEvent ae)
									{
										// Copies keep the original on this page; the clone drops
										// its cached screen image so it renders on its new page.
										LayoutObject clone=(LayoutObject)m_Selected.clone();
										m_Layouts.get(index).add(clone);
										clone.m_ScreenImage=null;
										
										m_Selected=null;
										editorPane.setSelected();
										editorPane.repaint();
										
										// Only the target page changed, so only its thumbnail is
										// rendered.
										int[] pages={index};
										updateThumbnails(pages);
									}
								};
								
									
								JMenuItem item=new JMenuItem(action);
								if(index==m_PageNumber)
									item.setEnabled(false);
								
								copytopage.add(item);
							}
								
							
							pop.add(centerxitem);
							pop.add(centeryitem);
							
							pop.add(scalesitem);
							pop.add(scaletofititem);
							
							pop.addSeparator();
							
							pop.add(sendtobackitem);
							pop.add(sendtofrontitem);
							
							pop.addSeparator();
							pop.add(sendtopage);
							pop.add(copytopage);
							
							pop.addSeparator();
							
							pop.add(applycropitem);
							pop.add(resetcropitem);
							
							pop.addSeparator();
							pop.add(removeitem);
							
							// Text boxes and empty slots have no pixels, so scaling and cropping
							// entries are disabled.
							if(m_Selected.m_Image==null)
							{
								scalesitem.setEnabled(false);
								scaletofititem.setEnabled(false);
								applycropitem.setEnabled(false);
								resetcropitem.setEnabled(false);
							}
							
							// With a single page there is nowhere to send or copy to.
							if(m_Pages.size()<2)
							{
								sendtopage.setEnabled(false);
								copytopage.setEnabled(false);
							}
							
							pop.show(editorPane, e.getX(), e.getY());
						}
					}
					else if(SwingUtilities.isLeftMouseButton(e))
					{						
						// A finished left-button drag turns a freshly drawn crop into an existing
						// crop, after which drags move its corner handles instead of drawing a new
						// one.
						if(m_Dragging)
						{
							if(m_Selected!=null)
							{
								if(m_Selected.m_CropMode && !m_Selected.m_ExistingCrop)
								{
									m_Selected.m_ExistingCrop=true;
								}
								
								// Image-less objects store their size directly, so a resize scale
								// is folded into width and height and reset to 1.
								if(m_Selected.m_Image==null)
								{
									m_Selected.m_Width=m_Selected.m_Width * m_Selected.m_Scale;
									m_Selected.m_Height=m_Selected.m_Height * m_Selected.m_Scale;
									m_Selected.m_Scale=1;
								}
							}
						}
					}
				}
				
				// Closes the inline editor, then selects the object under the pointer.
				public void mousePressed(MouseEvent e)
				{									
					// Platforms that trigger popups on press are routed through the release
					// handler so the menu appears either way.
					if(e.isPopupTrigger())
					{						
						mouseReleased(e);
					}
					
					// A press anywhere outside the inline editor commits its text and closes it.
					if(m_EditorPaneOpen)
					{
						if(e.getSource()!=m_EditorDialog)
						{
							if(m_EditorSelected!=null && m_EditorSelected.m_CustomTexts!=null && m_EditorPane!=null)
								m_EditorSelected.m_CustomTexts[0]=m_EditorPane.getText();
								
							m_EditorPaneOpen=false;
							m_EditorDialog.dispose();
							repaint();
						}
					}
					
					// Only the left button selects.
					if(!SwingUtilities.isLeftMouseButton(e))
						return;
					
					m_MouseX=e.getX()-m_TranslateX;
					m_MouseY=e.getY()-m_TranslateY;
					
					// A resize handle found by the last mouse move wins over the hit test, so
					// overlapping objects do not steal the handle.
					if(m_UnderMouse!=null && m_UnderMouse.m_CurResizeDir!=0)
					{
						m_Selected=m_UnderMouse;
					}
					else
					{
						m_Selected=null;
						// Tests every editable object including its border; the last match wins,
						// which is the topmost object since later objects are painted later.
						// Nothing hit means no selection.
						for(LayoutObject o:m_Layout)
						{
							if(!o.m_Editable)
								continue;
														
							double width=o.m_Width*m_Scale;
							double heigth=o.m_Height*m_Scale;
							
							// In crop mode the whole image is shown, so the hit area uses the full
							// image size instead of the crop size.
							if(o.m_CropMode)
							{
								width=o.m_PixelSize_mm * o.m_Image.getWidth() * o.m_Scale * m_Scale;
								heigth=o.m_PixelSize_mm * o.m_Image.getHeight() * o.m_Scale * m_Scale;
							}

							double x=o.m_X*m_Scale;
							double y=o.m_Y*m_Scale;
							double bh=o.m_BorderHeight*m_Scale;
							double bw=o.m_BorderWidth*m_Scale;
							Rectangle r=new Rectangle((int)(x-bw),(int)(y-bh),(int)(width+2*bw),(int)(heigth+2*bh));
							if(r.contains(m_MouseX,m_MouseY))
							{						
								m_Selected=o;
							}
						}
					}
					
					setSelected();
				}
				
				public void mouseClicked(MouseEvent e)
				{
					if(!SwingUtilities.isLeftMouseButton(e))
						return;
					
					// A double-click on the already selected text box opens the inline editor.
					if(e.getClickCount()>1)
					{
						if(m_UnderMouse!=null)
						{
							if(m_Selected!=null && m_Selected==m_UnderMouse)
							{							
								if(m_Selected.m_PureTextBox)
								{
									editTextBoxText();
									return;
								}
							}
						}						
					}
					
					// Clicks outside the inline editor also commit its text and close it.
					if(m_EditorPaneOpen)
					{
						if(e.getSource()!=m_EditorDialog)
						{
							m_EditorSelected.m_CustomTexts[0]=m_EditorPane.getText();
							m_EditorPaneOpen=false;
							m_EditorDialog.dispose();
							repaint();
						}
					}
				}
			});
			
			addMouseMotionListener(new MouseMotionAdapter()
			{
				// Moves, resizes or crops the selected object, or drags it onto a page thumbnail
				// when the pointer leaves the canvas to the left.
				public void	mouseDragged(MouseEvent e)
				{											
					// Only plain moves, not resizes or crops, can be dropped on other pages.
					if(m_Selected!=null && !m_Selected.m_CropMode && m_Selected.m_CurResizeDir==0)
					{
						// A negative x means the pointer is left of the canvas, over the page
						// list.
						if(m_Dragging && e.getX()<0)
						{
							m_PagesPanel.setCursor(ResImg.getCursor(e.isControlDown()?"c_drag_copy.png":"c_drag_move.png"));
							
							Point cp=new Point(e.getPoint());							
							cp=SwingUtilities.convertPoint(EditorPane.this, cp, ImgPrintEditor.this.m_PageThumbnails);
							// The pointer's y plus the list's vertical scroll offset is passed to
							// locationToIndex to find the thumbnail under it.
							int offy=m_PageScroll.getVerticalScrollBar().getValue();						

							Point py=new Point(e.getPoint());
							py.y+=offy;
							
							// A negative index means no thumbnail under the pointer, and the drop
							// state is cleared.
							int index=ImgPrintEditor.this.m_PageThumbnails.locationToIndex(py);
							
							if((index>=0)&&(ImgPrintEditor.this.m_PageThumbnails.getModel().getSize())>0)
							{
								String text=(e.isControlDown()?ResImg.L_PRINT_EDITOR_COPY_TO_PAGE:
									                           ResImg.L_PRINT_EDITOR_SEND_TO_PAGE)+
									                           " "+(index+1);																								
								if(m_Pop==null)
									ImgPrintEditor.this.m_Pop=new HelpPopup(text);
								else
									m_Pop.setText(text);
								
								Rectangle r=ImgPrintEditor.this.m_PageThumbnails.getCellBounds(index,index);
								
								// Keeps the help popup inside the visible part of the list when
								// the target cell is partly scrolled out.
								if(r.y<offy)
									r.y=offy;
								
								m_Pop.show(ImgPrintEditor.this.m_PageThumbnails,r.x+15,r.y+3);
								
								// Records the drop for mouseReleased; Control decides copy instead
								// of move.
								m_Dropping=true;
								
								if(e.isControlDown())
									m_CopyDropping=true;
								else
									m_CopyDropping=false;
								
								m_DropPage=index;
								
								// Keeps the object at its original place while it hovers over the
								// list.
								m_Selected.m_X=m_DragObjectX;
								m_Selected.m_Y=m_DragObjectY;
								
								repaint();
								
								return;
							}
							else
								m_Dropping=false;
							
							m_CopyDropping=false;
						}
					}
					
					if(m_Selected!=null && !m_Selected.m_CropMode && m_Selected.m_CurResizeDir==0)
					{
						// Returning into the canvas cancels the pending drop.
						if(m_Dropping && ImgPrintEditor.this.m_Pop!=null && e.getX()>=0)
						{
							ImgPrintEditor.this.m_Pop.setVisible(false);
							ImgPrintEditor.this.m_Pop=null;
							m_Dropping=false;
						}						
					}
					
					m_MouseX=e.getX()-m_TranslateX;
					m_MouseY=e.getY()-m_TranslateY;
					
					// The first drag event captures the starting geometry that all later events
					// work from.
					if(m_Selected!=null)
					{
						if(!m_Dragging)
						{
							m_DragObjectX=m_Selected.m_X;
							m_DragObjectY=m_Selected.m_Y;
							m_DragObjectWidth=m_Selected.m_Width;
							m_DragObjectHeight=m_Selected.m_Height;
							m_DragScale=m_Selected.m_Scale;
							m_Dragging=true;
						}						

						// Pointer travel in millimetres, start minus current. Moving the pointer
						// 27 px right at 2.7 px per mm gives -10.
						int deltax=m_DragStartX-m_MouseX;
						int deltay=m_DragStartY-m_MouseY;
						double deltaxo=deltax/m_Scale;
						double deltayo=deltay/m_Scale;

						
						if(!m_Selected.m_CropMode)
						{
							// Signs are arranged so that a positive value grows the box for each
							// handle: 6 upper-left as is, 7 upper-right with x negated, 5
							// lower-right with both negated, 4 lower-left with y negated.
							if(m_Selected.m_CurResizeDir>0)
							{
								if(m_Selected.m_CurResizeDir==7)
									deltaxo=-deltaxo;
								
								if(m_Selected.m_CurResizeDir==5)
								{
									deltayo=-deltayo;
									deltaxo=-deltaxo;
								}
								
								if(m_Selected.m_CurResizeDir==4)
									deltayo=-deltayo;
								
								// Images keep their aspect ratio, so the two values are averaged
								// into one.
								if(!m_Selected.m_PureTextBox)
								{
									deltaxo=((deltaxo+deltayo)/2.0);
									deltayo=deltaxo;
								}
							}
							
							// For moves this is the new position. For resizes it is a temporary
							// value whose difference to the start, taken a few lines below, is the
							// growth.
							m_Selected.m_X=m_DragObjectX-deltaxo;
							m_Selected.m_Y=m_DragObjectY-deltayo;
							
							// Snapping is applied only to moves; a resize would change its size
							// unexpectedly.
							if(m_Selected.m_CurResizeDir==0)
								m_Selected.checkPosition(m_Layout);
							
							// Growth or movement that remains after snapping, in millimetres; the
							// resize code below uses it.
							deltaxo=m_DragObjectX-m_Selected.m_X;
							deltayo=m_DragObjectY-m_Selected.m_Y;
						}
						
						
						// Drawing a new crop: the rectangle between drag start and pointer is
						// converted to image pixels by dividing by pixel size x scale x screen
						// scale. At 3 px/mm, 0.1 mm pixels and scale 1, a drag from 30 to 90 px
						// right of the image gives x 100 and width 200.
						if(m_Selected.m_CropMode && !m_Selected.m_ExistingCrop)
						{
							double imagex=m_Selected.m_X*m_Scale;
							double imagey=m_Selected.m_Y*m_Scale;

							int lowerx=m_DragStartX;
							int higherx=m_MouseX;
							
							if(m_MouseX<lowerx)
							{
								lowerx=m_MouseX;
								higherx=m_DragStartX;
							}
							
							int lowery=m_DragStartY;
							int highery=m_MouseY;
							
							if(m_MouseY<lowery)
							{
								lowery=m_MouseY;
								highery=m_DragStartY;
							}
							
							double newx=(lowerx-imagex)/(m_Selected.m_PixelSize_mm*m_Selected.m_Scale*m_Scale);
							double newy=(lowery-imagey)/(m_Selected.m_PixelSize_mm*m_Selected.m_Scale*m_Scale);
							double newwidth=(higherx-imagex)/(m_Selected.m_PixelSize_mm*m_Selected.m_Scale*m_Scale);
							double newheight=(highery-imagey)/(m_Selected.m_PixelSize_mm*m_Selected.m_Scale*m_Scale);
							
							newwidth-=newx;
							newheight-=newy;
							
							// Clamps the crop to the image, keeping at least a 1 px rectangle that
							// lies fully inside it.
							if(newx<0)
								newx=0;
							
							if(newx>m_Selected.m_Image.getWidth()-2)
								newx=m_Selected.m_Image.getWidth()-2;
							
							if(newy<0)
								newy=0;
							
							if(newy>m_Selected.m_Image.getHeight()-2)
								newy=m_Selected.m_Image.getHeight()-2;
							
							if(newwidth<1)
								newwidth=1;
							
							if(newwidth>m_Selected.m_Image.getWidth())
								newwidth=m_Selected.m_Image.getWidth();
							
							if(newwidth+newx>m_Selected.m_Image.getWidth())
								newwidth=m_Selected.m_Image.getWidth()-newx;
							
							if(newheight<1)
								newheight=1;
							
							if(newheight>m_Selected.m_Image.getHeight())
								newheight=m_Selected.m_Image.getHeight();
							
							if(newheight+newy>m_Selected.m_Image.getHeight())
								newheight=m_Selected.m_Image.getHeight()-newy;
							
							m_Selected.m_CropRec.x=newx;
							m_Selected.m_CropRec.y=newy;
							m_Selected.m_CropRec.width=newwidth;
							m_Selected.m_CropRec.height=newheight;
						}
												
						// Moving a corner handle of an existing crop in crop mode: the dragged
						// corner follows the pointer in image pixels while the opposite corner
						// stays put.
						if(m_Selected.m_CurResizeDir>0 && m_Selected.m_CropMode && m_Selected.m_ExistingCrop)
						{
							double imagex=m_Selected.m_X*m_Scale;
							double imagey=m_Selected.m_Y*m_Scale;

							double oldx=m_Selected.m_CropRec.x;
							double oldy=m_Selected.m_CropRec.y;
							double newx=oldx;
							double newy=oldy;
							double newwidth=m_Selected.m_CropRec.width;
							double newheight=m_Selected.m_CropRec.height;

							switch(m_Selected.m_CurResizeDir)
							{
							// Lower-left: the left edge and the bottom follow the pointer, so the
							// width shrinks by the x travel and the height becomes pointer y minus
							// top; y stays.
							case 4: //Lower Left
								newx=(m_MouseX-imagex)/(m_Selected.m_PixelSize_mm*m_Selected.m_Scale*m_Scale);
								
								if(newx<0)
									newx=0;
								
								if(newx>m_Selected.m_Image.getWidth()-2)
									newx=m_Selected.m_Image.getWidth()-2;
								
								newy=(m_MouseY-imagey)/(m_Selected.m_PixelSize_mm*m_Selected.m_Scale*m_Scale);
								
								if(newy<0)
									newy=0;
								
								if(newy>m_Selected.m_Image.getHeight()-2)
									newy=m_Selected.m_Image.getHeight()-2;
								
								newwidth=m_Selected.m_CropRec.width-(newx-oldx);
								
								if(newwidth<1)
									newwidth=1;
								
								if(newwidth>m_Selected.m_Image.getWidth())
										newwidth=m_Selected.m_Image.getWidth();

								newheight=(newy-oldy);
								
								if(newheight<1)
									newheight=1;
								
								if(newheight>m_Selected.m_Image.getHeight())
									newheight=m_Selected.m_Image.getHeight();

								newy=oldy;
								
								break;
							// Lower-right: right and bottom edges follow the pointer; the top-left
							// corner stays, and the size is at least 1 px.
							case 5: //Lower Right
								newx=(m_MouseX-imagex)/(m_Selected.m_PixelSize_mm*m_Selected.m_Scale*m_Scale);
								
								if(newx<2)
									newx=2;
								
								if(newx>m_Selected.m_Image.getWidth())
									newx=m_Selected.m_Image.getWidth();
								
								newy=(m_MouseY-imagey)/(m_Selected.m_PixelSize_mm*m_Selected.m_Scale*m_Scale);
								
								if(newy<2)
									newy=2;
								
								if(newy>m_Selected.m_Image.getHeight())
									newy=m_Selected.m_Image.getHeight();
								
								newwidth=(newx-oldx);
								
								if(newwidth<1)
									newwidth=1;
								
								if(newwidth>m_Selected.m_Image.getWidth())
										newwidth=m_Selected.m_Image.getWidth();

								newheight=(newy-oldy);
								
								if(newheight<1)
									newheight=1;
								
								if(newheight>m_Selected.m_Image.getHeight())
									newheight=m_Selected.m_Image.getHeight();

								newx=oldx;
								newy=oldy;
								break;
							// Upper-left: left and top edges follow the pointer; width and height
							// shrink by the same travel so the bottom-right corner stays.
							case 6: //Upper Left
								newx=(m_MouseX-imagex)/(m_Selected.m_PixelSize_mm*m_Selected.m_Scale*m_Scale);
								
								if(newx<0)
									newx=0;
								
								if(newx>m_Selected.m_Image.getWidth()-2)
									newx=m_Selected.m_Image.getWidth()-2;
								
								newy=(m_MouseY-imagey)/(m_Selected.m_PixelSize_mm*m_Selected.m_Scale*m_Scale);
								
								if(newy<0)
									newy=0;
								
								if(newy>m_Selected.m_Image.getHeight()-2)
									newy=m_Selected.m_Image.getHeight()-2;
								
								newwidth=m_Selected.m_CropRec.width-(newx-oldx);
								
								if(newwidth<1)
									newwidth=1;
								
								if(newwidth>m_Selected.m_Image.getWidth())
										newwidth=m_Selected.m_Image.getWidth();

								newheight=m_Selected.m_CropRec.height-(newy-oldy);
								
								if(newheight<1)
									newheight=1;
								
								if(newheight>m_Selected.m_Image.getHeight())
									newheight=m_Selected.m_Image.getHeight();

								break;
							// Upper-right: right edge and top follow the pointer; x stays so the
							// left edge is fixed.
							case 7: //Upper Right
								newx=(m_MouseX-imagex)/(m_Selected.m_PixelSize_mm*m_Selected.m_Scale*m_Scale);
								
								if(newx<2)
									newx=2;
								
								if(newx>m_Selected.m_Image.getWidth())
									newx=m_Selected.m_Image.getWidth();
								
								newy=(m_MouseY-imagey)/(m_Selected.m_PixelSize_mm*m_Selected.m_Scale*m_Scale);
								
								if(newy<2)
									newy=2;
								
								if(newy>m_Selected.m_Image.getHeight())
									newy=m_Selected.m_Image.getHeight();
								
								newwidth=(newx-oldx);
								
								if(newwidth<1)
									newwidth=1;
								
								if(newwidth>m_Selected.m_Image.getWidth())
										newwidth=m_Selected.m_Image.getWidth();

								newheight=m_Selected.m_CropRec.height-(newy-oldy);
								
								if(newheight<1)
									newheight=1;
								
								if(newheight>m_Selected.m_Image.getHeight())
									newheight=m_Selected.m_Image.getHeight();

								newx=oldx;
								break;								
							}
						
							m_Selected.m_CropRec.x=newx;
							m_Selected.m_CropRec.y=newy;
							m_Selected.m_CropRec.width=newwidth;
							m_Selected.m_CropRec.height=newheight;				
						}
						
						double scale2=0;
						double scale3=0;
						
						double origscale=m_Selected.m_Scale;
						
						// Resizing an object that scales with its box turns the growth into a
						// scale. Example: a crop 1000 px at 0.1 mm is 100 mm at scale 1; at start
						// scale 1, growing 20 mm gives (20 + 100) / 100 = 1.2.
						if(m_Selected.m_CurResizeDir>0 && !m_Selected.m_CropMode && m_Selected.m_ScaleWithBox)
						{					
							double width,height;
							
							if(m_Selected.m_CropRec!=null)
							{
								width=m_Selected.m_PixelSize_mm*m_Selected.m_CropRec.getWidth();
								height=m_Selected.m_PixelSize_mm*m_Selected.m_CropRec.getHeight();
							}
							else
							{
								width=m_Selected.m_Width;
								height=m_Selected.m_Height;
							}
							
							// Box size at drag start; the growth is added to it.
							double wb=width*m_DragScale;
							double hb=height*m_DragScale;
							
							scale2=(deltaxo+wb)/width;
							scale3=(deltayo+hb)/height;
							double scale4=(scale2+scale3)/2.0;
							
							// Scale is limited to 0.1 to 50 so that a fast drag cannot collapse or
							// explode the object.
							if(scale4<0.1)
								scale4=0.1;
							
							if(scale4>50)
								scale4=50;
							
							m_Selected.m_Scale=scale4;
							
							if(!m_Selected.m_PureTextBox)
							{
								scale2=scale4;
								scale3=scale4;
							}							

								// Puts the object so the corner opposite the handle stays fixed.
								// For handle 4 the top and right edge stay: x = start x + old
								// width - new width, so 100 mm growing to 120 mm moves x 20 mm
								// left.
								switch(m_Selected.m_CurResizeDir)
								{
								case 4: //Lower Left
									m_Selected.m_Y+=m_DragObjectY-m_Selected.m_Y;
									m_Selected.m_X+=(m_DragObjectX+width * m_DragScale)-(m_Selected.m_X+width * scale2);
									break;
								case 5: //Lower Right
									m_Selected.m_Y+=m_DragObjectY-m_Selected.m_Y;
									m_Selected.m_X+=m_DragObjectX-m_Selected.m_X;
									break;
								case 6: //Upper Left
									m_Selected.m_Y+=(m_DragObjectY+height * m_DragScale)-(m_Selected.m_Y+height * scale3);
									m_Selected.m_X+=(m_DragObjectX+width * m_DragScale)-(m_Selected.m_X+width * scale2);
									break;
								case 7:	//Upper Right
									m_Selected.m_Y+=(m_DragObjectY+height * m_DragScale)-(m_Selected.m_Y+height * scale3);
									m_Selected.m_X+=m_DragObjectX-m_Selected.m_X;
									break;
								}

							
							}
						else if(!m_Selected.m_CropMode)
						{
							setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
						}
						
						// Objects that do not scale with their box keep their scale; only their
						// position changes.
						if(!m_Selected.m_ScaleWithBox)
							m_Selected.m_Scale=origscale;
						
						// Detach the field listeners while updating the fields, otherwise posact
						// would run on these programmatic writes.
						removeActionListeners();
						DecimalFormat df=new DecimalFormat("0.00");
						m_XField.setText(df.format(m_Selected.m_X));
						m_YField.setText(df.format(m_Selected.m_Y));
						
						// Pure text boxes grow their own width and height directly, at least 10 x
						// 10 mm, with scale 1.
						if(m_Selected.m_CurResizeDir>0 && !m_Selected.m_CropMode && m_Selected.m_PureTextBox)
						{							
							m_Selected.m_Width=m_DragObjectWidth+deltaxo;
							m_Selected.m_Height=m_DragObjectHeight+deltayo;	
							
							m_Selected.m_Scale=1;
							
							if(m_Selected.m_Width<10)
								m_Selected.m_Width=10;
							
							if(m_Selected.m_Height<10)
								m_Selected.m_Height=10;							
						}
						

						// Images take their size from crop and scale, so the fields show the
						// actual printed size.
						if(m_Selected.m_CropRec!=null)
						{
							m_Selected.m_Width=m_Selected.m_PixelSize_mm*m_Selected.m_CropRec.getWidth()* m_Selected.m_Scale;
							m_Selected.m_Height=m_Selected.m_PixelSize_mm*m_Selected.m_CropRec.getHeight()* m_Selected.m_Scale;
						}
						else if(m_Selected.m_Image!=null)
						{
							m_Selected.m_Width=m_Selected.m_PixelSize_mm*m_Selected.m_Image.getWidth()* m_Selected.m_Scale;
							m_Selected.m_Height=m_Selected.m_PixelSize_mm*m_Selected.m_Image.getHeight()* m_Selected.m_Scale;
						}
						
						m_WField.setText(df.format(m_Selected.m_Width));
						m_HField.setText(df.format(m_Selected.m_Height));
						
						m_ScaleCombo.setSelectedItem(df.format(m_Selected.m_Scale));
												
						addActionListeners();
					}
									
					repaint();
				}
				
				// Records the pointer as the next drag start, ends any drag, and finds a resize
				// handle under the pointer to set the cursor and m_CurResizeDir.
				public void	mouseMoved(MouseEvent e)
				{
					m_MouseX=e.getX()-m_TranslateX;
					m_MouseY=e.getY()-m_TranslateY;
					m_DragStartX=m_MouseX;
					m_DragStartY=m_MouseY;
					
					// A move without a button ends drag and drop, so the next drag starts fresh
					// from here.
					m_Dragging=false;
					m_Dropping=false;
					m_UnderMouse=null;
					
					for(LayoutObject o:m_Layout)
					{
						if(!o.m_Editable)
							continue;
						
						// Only objects that scale with their box or are in crop mode get handles.
						if(!o.m_ScaleWithBox && !o.m_CropMode)
							continue;
						
						double width=o.m_Width*m_Scale;
						double height=o.m_Height*m_Scale;
						
						double x=o.m_X*m_Scale;
						double y=o.m_Y*m_Scale;
						
						Rectangle cropr=new Rectangle();
						
						// In crop mode the handles sit at the crop rectangle's corners, converted
						// to screen pixels.
						if(o.m_CropRec!=null && o.m_CropMode)
						{
							cropr.x=(int)(o.m_CropRec.x*o.m_PixelSize_mm*o.m_Scale*m_Scale+x);
							cropr.y=(int)(o.m_CropRec.y*o.m_PixelSize_mm*o.m_Scale*m_Scale+y);
							cropr.width=(int)(o.m_CropRec.width*o.m_PixelSize_mm*o.m_Scale*m_Scale);
							cropr.height=(int)(o.m_CropRec.height*o.m_PixelSize_mm*o.m_Scale*m_Scale);
						}
						
						Rectangle r=null;
						
						r=new Rectangle((int)x,(int)y,(int)width,(int)height);
						
						if(r.contains(m_MouseX,m_MouseY))
						{						
							m_UnderMouse=o;
						}
						
						// Resets the handle of every object examined, so only the one found below
						// keeps a direction.
						o.m_CurResizeDir=0;
						
						// Each handle is a 20 x 20 px square centred on a corner. They are checked
						// in the order upper-left (6), lower-left (4), upper-right (7),
						// lower-right (5), and the first hit ends the search.
						if(o.m_CropMode)
							r=new Rectangle(cropr.x-10,cropr.y-10,20,20);
						else
							r=new Rectangle((int)x-10,(int)y-10,20,20);
						
						if(r.contains(m_MouseX,m_MouseY))
						{						
							m_UnderMouse=o;
							setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
							
							m_UnderMouse.m_CurResizeDir=6;
							break;
						}
						
						if(o.m_CropMode)
							r=new Rectangle(cropr.x-10,(cropr.y+cropr.height)-10,20,20);
						else
							r=new Rectangle((int)x-10,(int)(y+height-10),20,20);
						
						if(r.contains(m_MouseX,m_MouseY))
						{						
							m_UnderMouse=o;
							setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
							m_UnderMouse.m_CurResizeDir=4;
							break;
						}

						if(o.m_CropMode)
							r=new Rectangle((cropr.x+cropr.width)-10,cropr.y-10,20,20);
						else						
							r=new Rectangle((int)(x+width-10),(int)(y-10),20,20);
						
						if(r.contains(m_MouseX,m_MouseY))
						{						
							m_UnderMouse=o;
							setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
							m_UnderMouse.m_CurResizeDir=7;
							break;
						}
						
						if(o.m_CropMode)
							r=new Rectangle((cropr.x+cropr.width)-10,(cropr.y+cropr.height)-10,20,20);
						else						
							r=new Rectangle((int)(x+width-10),(int)(y+height-10),20,20);
						
						if(r.contains(m_MouseX,m_MouseY))
						{						
							m_UnderMouse=o;
							setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
							m_UnderMouse.m_CurResizeDir=5;
							break;
						}
					}
					
					// No handle under the pointer restores the default canvas cursor.
					if(m_UnderMouse==null || m_UnderMouse.m_CurResizeDir==0)
						setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							
					repaint();
				}
		
				
			});
		}

		/**
		 * Opens an undecorated, non-modal text area over the selected text box, with the box's
		 * screen size and position. Focus loss commits the text, Escape restores it. It needs the
		 * corner points that paintInner stores when it draws the selection, so the box must have
		 * been painted as selected.
		 */
		private void editTextBoxText()
		{
			final JDialog d = new JDialog(ImgPrintEditor.this, false);
			d.setUndecorated(true);
			final String oldtext = new String(m_Selected.m_CustomTexts[0]);
			final JTextArea jta = new JTextArea(m_Selected.m_CustomTexts[0]);
			jta.setSelectionStart(0);
			jta.setSelectionEnd(m_Selected.m_CustomTexts[0].length());

			jta.setLineWrap(true);
			jta.setWrapStyleWord(true);

			final Border inner = BorderFactory.createMatteBorder(0, 3, 0, 3, Color.WHITE);
			final Border outer = BorderFactory.createLineBorder(Color.BLACK);
			final Border b = BorderFactory.createCompoundBorder(outer, inner);
			jta.setBorder(b);

			// Size from the corners recorded at the last selected paint, in screen pixels.
			final int width = m_Selected.m_TopRight.x - m_Selected.m_TopLeft.x;
			final int height = m_Selected.m_BottomLeft.y - m_Selected.m_TopRight.y;

			jta.setPreferredSize(new Dimension(width, height));
			jta.setFont(m_Selected.m_DisplayFont);
			d.add(jta);
			d.pack();

			// Converts canvas coordinates, with the page offset added, to screen coordinates for
			// the dialog.
			final Point p = new Point(m_Selected.m_TopLeft);
			p.x += m_TranslateX;
			p.y += m_TranslateY;

			SwingUtilities.convertPointToScreen(p, editorPane);
			d.setLocation(p);

			// Visibility first, then the references the listeners and mouse handlers use to commit
			// the text.
			m_EditorPaneOpen = true;
			d.setVisible(true);
			m_EditorDialog = d;
			m_EditorArea = jta;
			m_EditorSelected = m_Selected;

			// Hides the property panel while editing, since the text area owns the object.
			m_InnerProperties.setVisible(false);
			m_NotCalibratedLabel.setVisible(false);
			m_ObjectLabel.setText("(" + ResImg.L_PRINT_EDITOR_EDIT_FREE_TEXT + ")");

			m_ButtonCrop.setEnabled(false);
			m_ButtonShowAnnotations.setEnabled(false);
			m_ButtonShowMeasurements.setEnabled(false);

			jta.addFocusListener(new FocusListener()
			{
				// Losing focus commits the text and restores the selection and panel.
				@Override
				public void focusLost(final FocusEvent fe)
				{
					if (m_EditorPaneOpen)
					{
						m_EditorSelected.m_CustomTexts[0] = m_EditorArea.getText();
						m_Selected = m_EditorSelected;
						editorPane.setSelected();
						m_EditorPaneOpen = false;
						repaint();
						m_EditorDialog.dispose();
					}
				}

				@Override
				public void focusGained(final FocusEvent fe)
				{
				}
			});

			jta.addKeyListener(new KeyListener()
			{
				@Override
				public void keyTyped(final KeyEvent ke)
				{
				}

				@Override
				public void keyReleased(final KeyEvent ke)
				{
				}

				@Override
				public void keyPressed(final KeyEvent ke)
				{
					// Escape restores the previous text
					if (ke.getKeyCode() == 27)
					{
						// Escape puts back the text saved when the editor opened.
						m_EditorSelected.m_CustomTexts[0] = oldtext;
						m_EditorPaneOpen = false;
						m_EditorDialog.dispose();
						m_Selected = m_EditorSelected;
						editorPane.setSelected();
						repaint();
					}
				}
			});
		}

		/**
		 * Brings the property panel in line with m_Selected: recomputes an image's size from crop
		 * and scale, fills the label, table, check boxes, slider, font and fields, and enables the
		 * image-only buttons. Null hides the panel.
		 */
		public void setSelected()
		{
			if (m_Selected != null)
			{
				// Width and height are derived, never edited directly, for image objects.
				if (m_Selected.m_Image != null)
				{
					if (m_Selected.m_CropRec != null)
					{
						m_Selected.m_Width = m_Selected.m_PixelSize_mm * m_Selected.m_CropRec.getWidth() * m_Selected.m_Scale;
						m_Selected.m_Height = m_Selected.m_PixelSize_mm * m_Selected.m_CropRec.getHeight() * m_Selected.m_Scale;
					}
					else
					{
						m_Selected.m_Width = m_Selected.m_PixelSize_mm * m_Selected.m_Image.getWidth() * m_Selected.m_Scale;
						m_Selected.m_Height = m_Selected.m_PixelSize_mm * m_Selected.m_Image.getHeight() * m_Selected.m_Scale;
					}
					m_ObjectLabel.setText(MenuViewItem.formImageRefString(m_Selected.m_Image.getCImage()).toUpperCase());
				}
				else
				{
					// Text boxes and type 0 objects are labelled as text boxes; empty slots get
					// their slot name.
					if (m_Selected.m_PureTextBox || m_Selected.m_ImageType == 0) m_ObjectLabel.setText(ResImg.L_PRINT_EDITOR_TEXTBOX);
					else m_ObjectLabel.setText(getImageRefText(m_Selected));
				}

				// Rebuilds the contents table from the object's arrays before the position pane
				// reads them.
				resetContentTable();

				// Check if all text boxes have the same position, choose
				// editing mode
				boolean allsamepos = true;
				int spos = 0;
				// With positions {2, 2, 12} the check finds a difference, so "set for all" is
				// unchecked and the pane shows position 2 of the first entry.
				if (m_Selected.m_TextBoxPos != null && m_Selected.m_TextBoxPos.length > 0) spos = m_Selected.m_TextBoxPos[0];
				for (int i = 1; i < m_Selected.m_TextBoxPos.length; i++)
				{
					if (m_Selected.m_TextBoxPos[i] != spos)
					{
						allsamepos = false;
						break;
					}
				}

				if (allsamepos)
				{
					m_SetForAll.setSelected(true);
					m_SelectPosForAll = true;
				}
				else
				{
					m_SetForAll.setSelected(false);
					m_SelectPosForAll = false;
				}

				m_TextPositionPane.setPosition(spos);
				// Selects the first row when none is selected, so the position pane has an entry
				// to refer to.
				if (m_ContentTable.getSelectedRow() < 0) m_ContentTable.getSelectionModel().setSelectionInterval(0, 0);

				snapToEdges.setSelected(m_Selected.m_SnapToEdges);
				snapToObjects.setSelected(m_Selected.m_SnapToObjects);
				scaleWithBox.setSelected(m_Selected.m_ScaleWithBox);

				// Opacity 0 to 1 is shown as 0 to 100 on the slider.
				m_AlphaSlider.setValue((int) (m_Selected.m_TextBoxAlpha * 100.));
				m_AlphaLabel.setText((int) (m_Selected.m_TextBoxAlpha * 100.) + "%");

				m_ShowTextBox.setSelected(m_Selected.m_ShowTextBox);

				if (m_Selected.m_NotCalibrated) m_NotCalibratedLabel.setVisible(true);
				else m_NotCalibratedLabel.setVisible(false);

				ofont.setFontAndColors(m_Selected.m_Font, m_Selected.m_Background, m_Selected.m_Foreground);

				final DecimalFormat df = new DecimalFormat("0.00");

				m_ButtonShowMeasurements.setSelected(m_Selected.m_ShowMeasurements);
				m_ButtonShowAnnotations.setSelected(m_Selected.m_ShowAnnotations);

				// Detach listeners while writing the fields, so that filling the panel does not
				// run posact and move the object.
				removeActionListeners();

				m_ScaleCombo.setSelectedItem(df.format(m_Selected.m_Scale));

				m_XField.setDoubleValue(m_Selected.m_X);
				m_YField.setDoubleValue(m_Selected.m_Y);
				m_WField.setDoubleValue(m_Selected.m_Width);
				m_HField.setDoubleValue(m_Selected.m_Height);

				m_BorderWField.setDoubleValue(m_Selected.m_BorderWidth);
				m_BorderHField.setDoubleValue(m_Selected.m_BorderHeight);
				m_BorderRField.setDoubleValue(m_Selected.m_BorderRadius);

				bgcolor.setBackground(m_Selected.m_BorderFill);
				fgcolor.setBackground(m_Selected.m_BorderEdge);

				addActionListeners();

				if (m_Selected.m_Image != null)
				{
					m_ButtonCrop.setEnabled(true);
					m_ButtonShowAnnotations.setEnabled(true);
					m_ButtonShowMeasurements.setEnabled(true);
				}
				m_InnerProperties.setVisible(true);

				// Text boxes have a single entry, so the contents table is hidden and all entries
				// move together.
				if (m_Selected.m_PureTextBox)
				{
					m_ContentPanel.setVisible(false);
					m_SetForAll.setSelected(true);
					m_SelectPosForAll = true;
					m_SetForAll.setEnabled(false);
					m_ShowTextBox.setEnabled(false);
				}
				else
				{
					m_ContentPanel.setVisible(true);
					m_SetForAll.setEnabled(true);
					m_ShowTextBox.setEnabled(true);
				}
			}
			else
			{
				// Without a selection the image buttons are disabled as well as the panel.
				m_InnerProperties.setVisible(false);
				m_NotCalibratedLabel.setVisible(false);
				m_ObjectLabel.setText("(" + ResImg.L_PRINT_EDITOR_NO_IMAGE_SELECT + ")");
				m_ButtonCrop.setEnabled(false);
				m_ButtonShowAnnotations.setEnabled(false);
				m_ButtonShowMeasurements.setEnabled(false);
			}

			repaint();
		}

		@Override
		public void paintComponent(final Graphics g)
		{
			// Nothing is painted on screen while printing
			if (!editorPane.m_Printing && !editorPane3.m_Printing)
			{
				// Painting goes through a copy of the graphics, so the transforms in paintInner do
				// not leak to the Swing painter.
				super.paintComponent(g);
				paintInner(g.create());
			}
		}

		/**
		 * True while paintInner runs; the thumbnail waiter resets it after a failed render.
		 */
		public volatile boolean m_Painting = false;

		/**
		 * Names an empty slot by its image type, e.g. type 1 gives the panoramic label followed by
		 * the slot word, with a snapshot subtype in between when set. Types 0 and 6 give a blank
		 * name.
		 */
		public String getImageRefText(final LayoutObject o)
		{
			final String[] types =
			{ " ", RxText.L_PANORAMIC, RxText.L_CEPHALOMETRIC, RxText.L_INTRAORAL, RxText.L_PHOTO, RxText.L_CBCT, " " };

			String imageRefText = types[o.m_ImageType];
			if (o.m_ImageSubType > 0)
			{
				imageRefText += " " + snapshotTypeToString(o.m_ImageSubType) + " ";
			}
			return imageRefText.toUpperCase() + " " + ResImg.L_PRINT_EDITOR_SLOT;
		}

        /**
         * Draws one page into g at the pane's size or the print size: page background, on screen
         * the margin and band guides, then each visible object in list order with its image,
         * border, text boxes and selection, and finally on screen a grey shade outside the page.
         */
        public void paintInner(Graphics  g) {
            m_Painting = true;
            Graphics2D  g2                   = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Printing uses bicubic scaling for quality; screen and thumbnails use bilinear for
            // speed.
            if (m_Printing && !m_SmallPrinting) {
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            }
            else {
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            }
            g2.setColor(Color.BLACK);
            g2.getStroke();
            // Dotted 1-on 2-off stroke for the margin guide.
            g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1.0f, new float[] { 1.0f,2.0f }, 0.0f)); // dotted

            double windowWidth;
            double windowHeight;
            if (m_Printing) {
                windowWidth = m_PrintWidth;
                windowHeight = m_PrintHeight;
            }
            else {
                windowWidth = getWidth();
                windowHeight = getHeight();
            }
            double scale                     = 1.0;
            // Pixels per millimetre that fit the page into the target. 800 x 600 px for a 297 x
            // 210 mm page gives min(2.694, 2.857) = 2.694.
            double scalex  = windowWidth / m_PageWidth;
            double scaley  = windowHeight / m_PageHeight;
            scale          = Math.min(scalex, scaley);
            m_Scale = scale;

            Rectangle page = new Rectangle(0,0,(int)(m_PageWidth*scale),(int)(m_PageHeight*scale));
            // Centres the page: at scale 2.694 the page is 800 x 565 px, so m_TranslateY is 17.
            m_TranslateX = (int)((windowWidth - page.width) / 2);
            m_TranslateY = (int)((windowHeight - page.height) / 2);
            g2.translate(m_TranslateX, m_TranslateY );

            // DICOM pages default to black, paper pages to white.
            if (m_PageBackground == null) {
                if (m_DICOMMode) {
                    g2.setColor(Color.BLACK);
                }
                else {
                    g2.setColor(Color.WHITE);
                }
            }
            else {
                g2.setColor(m_PageBackground);
            }

            g2.fillRect(0,0,page.width,page.height);

            g2.setColor(Color.GRAY);
            // Guides appear only on screen: the printable rectangle and lines below the header and
            // above the footer.
            if (!m_Printing) {
                g2.drawRect(
                    (int)(m_LeftMargin * scale + 0.5),
                    (int)(m_TopMargin * scale + 0.5),
                    (int)((m_PageWidth - m_LeftMargin - m_RightMargin) * scale + 0.5),
                    (int)((m_PageHeight - m_TopMargin - m_BottomMargin) * scale + 0.5) );

                // DICOM guides are light grey so they show on black.
                if (m_ShowHeader && m_HeaderHeight > 0) {
                    if (m_DICOMMode) {
                        g2.setColor(Color.LIGHT_GRAY);
                    }
                    else {
                        g2.setColor(Color.DARK_GRAY);
                    }
                    g2.drawLine(
                        0,
                        (int)((m_HeaderHeight + m_TopMargin) * scale + 0.5),
                        (int)(m_PageWidth * scale + 0.5),
                        (int)((m_HeaderHeight + m_TopMargin) * scale + 0.5));
                }
                if (m_ShowFooter && m_FooterHeight > 0) {
                    if (m_DICOMMode) {
                        g2.setColor(Color.LIGHT_GRAY);
                    }
                    else {
                        g2.setColor(Color.DARK_GRAY);
                    }
                    g2.drawLine(
                        0,
                        (int)((m_PageHeight - m_FooterHeight - m_BottomMargin) * scale + 0.5),
                        (int)(m_PageWidth * scale + 0.5),
                        (int)((m_PageHeight - m_FooterHeight - m_BottomMargin) * scale + 0.5));
                }
            }

            // Dotted 2-on 1-off stroke used for object outlines.
            g2.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1.0f, new float[] { 2.0f,1.0f }, 0.0f)); // dotted
            for (LayoutObject o : m_Layout) {
                if (!o.m_Visible) {
                    continue;
                }

                double width;
                double height;
                // Pixel size times image pixels times object scale times page scale gives screen
                // pixels; an image's own crop replaces the full size.
                if (o.m_Image != null) {
                    width = o.m_PixelSize_mm * o.m_Image.getWidth() * o.m_Scale * scale;
                    height = o.m_PixelSize_mm * o.m_Image.getHeight() * o.m_Scale * scale;

                    if (o.m_Image.imageCropEnabled()) {
                        Rectangle rect = o.m_Image.getImageCrop();
                        if (rect != null) {
                            width = o.m_PixelSize_mm * rect.getWidth() * o.m_Scale * scale;
                            height = o.m_PixelSize_mm * rect.getHeight() * o.m_Scale * scale;
                        }
                    }
                }
                else
                {
                    width = o.m_Width * o.m_Scale * scale;
                    height = o.m_Height * o.m_Scale * scale;
                }

                // Objects of zero or negative size are logged and skipped so drawImage is never
                // asked for an empty image.
                if (width <= 0 || height <= 0) {
                    RxLogWriter.LOG.debug("ImgPrintEditor:EditorPanel:paintInner:invalid image dimensions:w:"+width+":h:"+height);
                    continue;
                }
                // Rounds millimetre positions to the nearest pixel; 10 mm at 2.694 px/mm is 27 px.
                int ix = (int)(o.m_X * scale + 0.5);
                int iy = (int)(o.m_Y * scale + 0.5);
                int iw = (int)(width + 0.5);
                int ih = (int)(height + 0.5);
                if (iw <= 0 || ih <= 0) {
                    RxLogWriter.LOG.debug("ImgPrintEditor:EditorPanel:paintInner:invalid image dimensions:w:"+iw+":h:"+ih);
                    continue;
                }
                if (o.m_Image != null) {
                    if (o.m_PaintedImage == null) {
                    }
                    // Rebuilds the cached screen image only when the object's pixel size changed,
                    // which happens on zoom, resize, printing or after the caches were cleared.
                    if (o.m_ScreenImage == null || o.m_ScreenImage.getWidth(null) != iw || o.m_ScreenImage.getHeight(null) != ih) {
                        // Annotation font size in points from the settings, default 6, converted
                        // to image pixels. Example: 6 pt is 2.12 mm, and a 0.1 mm pixel at scale 1
                        // gives about 21 px.
                        int annotationFontSize = RxSettings.getGN(RxSettings.KEY_GN_FONT_SIZE_ANNOTATION, 6);
                        if (annotationFontSize < 1)
                          annotationFontSize = 6;
                        double requestedFontSizeInMM = annotationFontSize * m_PointInMM;
                        double pixelHeightInMM = o.m_PixelSize_mm * o.m_Scale;
                        double requestedFontSizeInPixels = requestedFontSizeInMM / pixelHeightInMM;

                        // Thumbnails reuse an existing full render; only a missing one is painted
                        // again.
                        if (!m_SmallPrinting || o.m_PaintedImage == null) {
                            ImageView paintView = new ImageView(o.m_Image);
                            paintView.setShowAnnotationsMode(o.m_ShowAnnotations);
                            paintView.setShowMeasurementsMode(o.m_ShowMeasurements);
                            paintView.resetAnnotationShapes();
                            paintView.deselectAnnotations();

                            CImage cimage = o.m_Image.getCImage();
                            // Implants are rebuilt as 2D shapes for this rendering; STL-backed
                            // implants also receive their voxel data from the splitter.
                            LinkedList<CImplant> implants = cimage.getImplants();
                            if (implants.size() > 0) {
                                Vector<ImplantShape2D> implantShapes = new Vector<ImplantShape2D>();
                                double pixelSize = cimage.getCalibScale();
                                if (implants != null) {
                                    for (CImplant imp : implants) {
                                        if (!imp.isDeleted()) {
                                            ImplantShape2D implant = new ImplantShape2D(imp, pixelSize);
                                            String stlSource = imp.getImplant().getSourceFile();
                                            if (stlSource != null) {
                                                implant.setVoxelBytes(m_STLSplitter.getVoxelBytes("geometries/implants/", stlSource));
                                            }
                                            implantShapes.add(implant);
                                        }
                                    }
                                }
                                paintView.updateImplants(implantShapes);
                            }
                            // Full-resolution render of pixels and overlays. The first -1 turns
                            // off pixel size normalisation, and annotations are sized by the font
                            // computed above.
                            o.m_PaintedImage = ImagePaintTools.getPaintedImage(o.m_Image, paintView, -1, (int)(requestedFontSizeInPixels+0.5), false, false, !m_DICOMMode, false);

                            // Own crops are applied to the render, so later steps see only the
                            // cropped pixels.
                            if (o.m_Image.imageCropEnabled()) {
                                o.m_PaintedImage = o.m_Image.getImageCroppedImage((BufferedImage) o.m_PaintedImage, false);
                            }
                        }

                        // Output keeps the full-resolution render and lets drawImage scale it; the
                        // screen gets a copy scaled once to iw x ih so that repaints are cheap.
                        if (m_Printing || m_SmallPrinting) {
                            o.m_ScreenImage = o.m_PaintedImage;
                        }
                        else {
                            o.m_ScreenImage = new BufferedImage(iw,ih,((BufferedImage)o.m_PaintedImage).getType());
                            Graphics2D  sg2                   = (Graphics2D) o.m_ScreenImage.getGraphics();
                            if (m_Printing && !m_SmallPrinting) {
                                sg2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                            }
                            else {
                                sg2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                            }

                            sg2.drawImage(o.m_PaintedImage, 0, 0, iw, ih, null);
                            sg2.dispose();
                        }
                    }

                    // Objects with a crop rectangle: in crop mode the whole image is shown with
                    // the outside shaded; otherwise only the crop part is drawn at the object's
                    // position.
                    if (o.m_CropRec != null) {
                        g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1.0f, new float[] { 2.0f,1.0f }, 0.0f)); // dotted

                        // Crop rectangle in screen pixels, relative to the image's top-left.
                        double rwidth = o.m_PixelSize_mm * o.m_CropRec.getWidth() * o.m_Scale * scale;
                        double rheight = o.m_PixelSize_mm * o.m_CropRec.getHeight() * o.m_Scale * scale;
                        double rx = o.m_PixelSize_mm * o.m_CropRec.getX() * o.m_Scale * scale;
                        double ry = o.m_PixelSize_mm * o.m_CropRec.getY() * o.m_Scale * scale;
                        int rix = (int)(o.m_X * scale + rx + 0.5);
                        int riy = (int)(o.m_Y * scale + ry + 0.5);
                        int riw = (int)(rwidth + 0.5);
                        int rih = (int)(rheight + 0.5);

                        // Crop mode is drawn on screen and in thumbnails; full-size output always
                        // shows the cropped result.
                        if (o.m_CropMode && (!m_Printing || m_SmallPrinting)) {
                            if (m_SmallPrinting) {
                                g.drawImage(o.m_ScreenImage,ix,iy,iw,ih,null);
                            }
                            else {
                                g.drawImage(o.m_ScreenImage,ix,iy,null);
                            }
                            Composite oldcomposite = g2.getComposite();
                            AlphaComposite                          composite;
                            if (true)
                            {
                                final float alphaValue = 0.5f;

                                // darken the area outside the crop rectangle
                                composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,alphaValue);
                                // Shades the four strips outside the crop at 50 % black so the
                                // kept area stands out.
                                g2.setComposite(composite);

                                g2.setColor(Color.BLACK);
                                if (riy - iy > 0)
                                  g2.fillRect(ix,iy,iw,riy-iy);
                                if (iy+ih-(riy+rih) > 0)
                                  g2.fillRect(ix,riy+rih,iw,iy+ih-(riy+rih));
                                if (rix - ix > 0)
                                  g2.fillRect(ix,riy,rix-ix,rih);
                                if (ix+iw-(rix+riw) > 0)
                                  g2.fillRect(rix+riw,riy,ix+iw-(rix+riw),rih);
                                g2.setComposite(oldcomposite);
                            }
                            // Blue outline with 5 x 5 grey corner handles marks the crop
                            // rectangle.
                            g.setColor(Color.BLUE.brighter());
                            g.drawRect(rix,riy,riw,rih);
                            g.setColor(Color.GRAY);
                            g.fillRect(rix-2,riy-2,5,5);
                            g.fillRect(rix+riw-3,riy-2,5,5);
                            g.fillRect(rix+riw-3,riy+rih-3,5,5);
                            g.fillRect(rix-2,riy+rih-3,5,5);
                        }
                        else {
                            // Outside crop mode the object is only as large as its crop, and its
                            // position is the crop's top-left.
                            iw = riw;
                            ih = rih;

                            drawBorder(g,o,ix,iy,iw,ih);
                            if (o.m_ScreenImage != null) {
                                // On screen the cached image already has display size, so the
                                // crop's screen rectangle serves directly as the source rectangle.
                                if (!m_Printing && !m_SmallPrinting) {
                                    g.drawImage(o.m_ScreenImage,ix,iy,ix+riw,iy+rih,(int)rx,(int)ry,(int)rx+riw,(int)ry + rih,null);
                                }
                                else {
                                    // In output the cached image is the full render, so source
                                    // coordinates are scaled by its pixels per drawn pixel: 2000
                                    // px drawn 600 px wide gives 3.33.
                                    double ss = o.m_ScreenImage.getWidth(null) / width;
                                    g.drawImage(o.m_ScreenImage,ix,iy,ix+riw,iy+rih,(int)(rx*ss),(int)(ry*ss),(int)((rx+riw)*ss),(int)((ry + rih)*ss),null);
                                }
                            }
                        }
                    }
                    else {
                        // Without a crop the whole image is drawn, scaled to iw x ih when
                        // printing.
                        drawBorder(g,o,ix,iy,iw,ih);

                        if (o.m_ScreenImage != null) {
                            if (!m_Printing && !m_SmallPrinting) {
                                g.drawImage(o.m_ScreenImage,ix,iy,null);
                                RxLogWriter.LOG.debug("drawing: at "+ix+","+iy+" m_ScreenImage: "+o.m_ScreenImage.getWidth(null)+","+o.m_ScreenImage.getHeight(null));
                            }
                            else {
                                g.drawImage(o.m_ScreenImage,ix,iy,iw,ih,null);
                            }
                        }
                    }
                }
                else {
                    // Empty slots show, on screen only, their type label centred with a dotted
                    // outline; in output they leave nothing.
                    if (!o.m_PureTextBox && o.m_ImageType != 0 && !m_Printing) {
                        drawBorder(g, o, ix, iy, iw, ih);
                        String imageRefText = getImageRefText(o);
                        if (m_PageBackground == null) {
                            if (m_DICOMMode) {
                                g.setColor(Color.WHITE);
                            }
                            else {
                                g.setColor(Color.BLACK);
                            }
                        }
                        else {
                            // The inverse colour keeps the label readable: background (200, 200,
                            // 200) gives (55, 55, 55).
                            g.setColor(new Color(255 - m_PageBackground.getRed(), 255 - m_PageBackground.getGreen(), 255 - m_PageBackground.getBlue()));
                        }
                        g.setFont(new Font(RomexisLookAndFeel.getFontName(),Font.BOLD,16));
                        // Text width and height centre the label in the slot.
                        int tw = ((Graphics2D)g).getFontMetrics().stringWidth(imageRefText);
                        int th = g.getFontMetrics().getHeight();
                        g.drawString(imageRefText,ix+iw/2 - tw/2,iy+ih/2-th/2);

                        g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1.0f, new float[] { 1.0f,2.0f }, 0.0f)); // dotted
                        g2.drawRect(
                            ix,
                            iy,
                            iw,
                            ih
                        );
                    }
                    else {
                        drawBorder(g,o,ix,iy,iw,ih);
                    }
                }

                double MMPerPixel = m_PageHeight / page.height;
                // Text boxes are drawn for objects with entries and the show flag set.
                if (o.m_TextBoxContents != null && o.m_TextBoxContents.length > 0 && o.m_ShowTextBox) {
                    Composite oldcomposite = g2.getComposite();
                    AlphaComposite                          composite;
                    // Opacity below 1 blends the whole box, text included, over what is beneath.
                    if (o.m_TextBoxAlpha < 1.0) {

                        composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,(float)o.m_TextBoxAlpha);
                        g2.setComposite(composite);
                    }

                    // Converts the stored point size to pixels for this page scale: 10 pt is 3.53
                    // mm, which at 2.694 px/mm is a 9.5 px font. The display font is also kept for
                    // the inline editor.
                    int fontsize = o.m_Font.getSize();
                    if (fontsize < 1)
                        fontsize = 6;
                    double requestedFontSizeInMM = fontsize * m_PointInMM;
                    double requestedFontSizeInPixels = requestedFontSizeInMM * m_Scale;
                    o.m_DisplayFont = o.m_Font.deriveFont((float)requestedFontSizeInPixels);

                    g.setFont(o.m_DisplayFont);
                    int fh = g.getFontMetrics().getHeight();
                    // one pass per text box position around the object
                    for (int boxpos = 0;boxpos < 13;boxpos++) {
                        // One pass per position code 0 to 12 collects the entries placed there
                        // into lines, sizes the block and draws it at that position around or
                        // inside the object.
                        int textheight = fh + 2;

                        LinkedList<String>  lines = new LinkedList<String>();
                        int pars = o.m_TextBoxContents.length;
                        int lc = 0;
                        String curline = "";
                        int rulerpos = -1;
                        int parsincluded = 0;
                        int imageheight = 0;
                        int imagewidth = 0;
                        int imagepos = -1;
                        Image image = null;
                        // Entries keep table order; each entry contributes text, a logo or a ruler
                        // to the block of its position.
                        for (int i = 0;i < pars;i++) {
                            if (o.m_TextBoxPos[i] == boxpos) {
                                parsincluded++;
                                // Logo codes 14 to 16 remember the logo and the line index where
                                // it goes; only the last logo of a block is kept.
                                if (o.m_TextBoxContents[i] == 15) {
                                    image = RomexisHeader.getClientLogo();
                                    if (image != null) {
                                        imageheight = image.getHeight(null);
                                        imagewidth = image.getWidth(null);
                                        imagepos = lc;
                                    }
                                }
                                if (o.m_TextBoxContents[i] == 14) {
                                    image = RomexisHeader.getRomexisLogo();
                                    if (image != null) {
                                        imageheight = image.getHeight(null);
                                        imagewidth = image.getWidth(null);
                                        imagepos = lc;
                                    }
                                }
                                if (o.m_TextBoxContents[i] == 16) {
                                    image = RomexisHeader.getFooter();
                                    if (image != null) {
                                        imageheight = image.getHeight(null);
                                        imagewidth = image.getWidth(null);
                                        imagepos = lc;
                                    }
                                }

                                // Diagnosis text can have several lines. For "a\nb\nc", "a" ends
                                // the current line, "b" becomes a line of its own, and "c" starts
                                // the next line followed by the entry's suffix.
                                if (o.m_TextBoxContents[i] == 10)
                                {
                                    String diag = addPar("",o.m_TextBoxContents[i],o);
                                    if (diag.trim().length() > 0) {
                                        String[] diaglines = diag.split("\n");

                                        curline += diaglines[0];
                                        lines.add(curline);
                                        curline = "";
                                        lc++;

                                        for (int ii = 1;ii < diaglines.length - 1;ii++) {
                                            lines.add(diaglines[ii]);
                                            lc++;
                                        }

                                        if (diaglines.length > 1)
                                            curline = diaglines[diaglines.length - 1];
                                        if (o.m_CustomTexts[i] != null)
                                            curline += o.m_CustomTexts[i];
                                        curline += " ";
                                    }
                                }
                                else {
                                    // Other codes append their value; an entry counts when it
                                    // added text or is free text, and only then is its custom text
                                    // added.
                                    int oldlen = curline.length();
                                    curline = addPar(curline,o.m_TextBoxContents[i],o);
                                    if (oldlen != curline.length() || o.m_TextBoxContents[i] == 0) {
                                        // Pure text boxes use their custom text as the body, split
                                        // at newlines and wrapped to the box width minus 10 px,
                                        // each wrapped part a line.
                                        if (o.m_PureTextBox) {
                                            if (o.m_CustomTexts[i].trim().length() > 0) {
                                                String[] diaglines = o.m_CustomTexts[i].split("\n");
                                                for (String dl : diaglines) {
                                                    String[] wrapped = lineWrap(dl, g, iw - 10, true);
                                                    for (String w : wrapped) {
                                                        curline += w;
                                                        lines.add(curline);
                                                        curline = "";
                                                        lc++;
                                                    }
                                                }
                                            }
                                        }
                                        else {
                                            if (o.m_CustomTexts[i] != null) {
                                                curline += o.m_CustomTexts[i];
                                            }
                                        }
                                        curline += " ";
                                    }
                                }
                                // The ruler is drawn under the line that is current when its entry
                                // is reached.
                                if (o.m_TextBoxContents[i] == 17) {
                                    rulerpos = lc;
                                }

                                // A line break ends the line after this entry, except after the
                                // last entry, whose line is ended below anyway.
                                if (o.m_TextBoxLineBreaks[i] && i < pars - 1) {
                                    lines.add(curline);
                                    curline = "";
                                    lc++;
                                }
                            }
                        }

                        // A position with entries but neither text nor logo draws nothing, not
                        // even a background.
                        if (parsincluded != 0) {
                            lines.add(curline);
                            boolean hassomething = false;
                            for (String line : lines) {
                                if (line.trim().length() > 0) {
                                    hassomething = true;
                                    break;
                                }
                            }
                            if (!hassomething && image == null)
                                continue;

                            // A logo-only block gets no text height, so the logo alone sets it.
                            if (!hassomething)
                                textheight = 0;

                            // Shrinks the logo to fit the object's box with its aspect kept. A 400
                            // x 100 logo in a 200 x 80 box gives factors 1.25 and 2, so it becomes
                            // 200 x 50.
                            if (image != null) {
                                double iscaleh = (double)imageheight / (double)ih;
                                double iscalew = (double)imagewidth / (double)iw;
                                double iscale = Math.max(iscaleh,iscalew);
                                imagewidth = (int)(imagewidth / iscale);
                                imageheight = (int)(imageheight / iscale);
                            }

                            curline = "";

                            // Height: one line with 2 px spacing, plus one per ended line, plus
                            // the logo height. Pure text boxes use tighter line spacing.
                            if (o.m_PureTextBox) {
                                textheight += lc * (fh) + imageheight;
                            }
                            else {
                                textheight += lc * (fh+2) + imageheight;
                            }
                            // Width is the widest line plus 4 px, but at least 10 px or the logo
                            // width.
                            int textwidth = 10;
                            if (imagewidth > 0)
                                textwidth = imagewidth;
                            for (String line : lines) {
                                int tw = 0;
                                if (line != null && !line.isEmpty())
                                    tw = (int) g.getFontMetrics().getStringBounds(line, g).getWidth() + 4;
                                if (tw > textwidth)
                                    textwidth = tw;
                            }
                            int tbx = ix;
                            int tby = iy;
                            // Positions: 0 left of the object, top aligned; 1 above, left aligned;
                            // 2 inside top-left; 3 right, top aligned; 4 inside top-right; 5
                            // above, right aligned; 6 right, bottom aligned; 7 below, right
                            // aligned; 8 inside bottom-right; 9 left, bottom aligned; 10 inside
                            // bottom-left; 11 below, left aligned; 12 centred.
                            switch(boxpos) {
                                case 0 : tbx = ix - textwidth;
                                        break;
                                case 1 : tby = iy - textheight;
                                        break;

                                case 3 : tbx = ix + iw;
                                        break;

                                case 4 : tbx = ix + iw - textwidth;
                                        break;

                                case 5 : tbx = ix + iw - textwidth;
                                        tby = iy - textheight;
                                        break;

                                case 6 : tbx = ix + iw;
                                        tby = iy + ih - textheight;
                                        break;

                                case 7 : tbx = ix + iw - textwidth;
                                        tby = iy + ih;
                                        break;

                                case 8 : tbx = ix + iw - textwidth;
                                        tby = iy + ih - textheight;
                                        break;
                                case 9 : tbx = ix - textwidth;
                                        tby = iy + ih - textheight;
                                        break;

                                case 10: tby = iy + ih - textheight;
                                        break;

                                case 11: tby = iy + ih;
                                        break;
                                case 12 : tbx = ix + iw/2 - textwidth/2;
                                        tby = iy + ih/2 - textheight/2;
                                        break;
                            }
                            // The background is filled only behind text, so a logo-only block
                            // stays transparent.
                            if (hassomething && o.m_Background != null) {
                                g.setColor(o.m_Background);
                                g.fillRect(tbx,tby,textwidth,textheight);
                            }
                            if (o.m_Foreground != null) {
                                g.setColor(o.m_Foreground);
                            }
                            // First baseline sits leading plus ascent below the block's top.
                            int fontbaseline = g.getFontMetrics().getLeading() + g.getFontMetrics().getAscent();
                            int cury = tby + fontbaseline;
                            int curlc = 0;
                            for (String line : lines) {
                                if (line.trim().length() > 0) {

                                    // Tab-separated lines are drawn as columns. Each cell advances
                                    // to the next multiple of 3.5 maximum character advances: with
                                    // rw 70 px, a 100 px cell moves the next cell 140 px on.
                                    if (line.indexOf("\t") >= 0)
                                    {
                                        double rw =   (g.getFontMetrics().getMaxAdvance() * 3.5);
                                        String[] tabbed = line.split("\t");
                                        int posn = tbx + 4;
                                        for (String tab : tabbed) {
                                            int tabw = 0;
                                            // a filled box character marks a hex colour swatch inside the text
                                            if (tab.indexOf("\u2588") >= 0) {
                                                // Text after a full block character is a colour code
                                                // as written by the implant list: for "ff0000 " the
                                                // hex part before the final space is parsed and a
                                                // block is drawn in that colour, then the rest after
                                                // the hex digits and one space.
                                                String[] ctab = tab.split("\u2588");
                                                if (ctab != null && ctab.length > 0) {
                                                    g.drawString(ctab[0], posn, cury);
                                                }
                                                if (ctab != null && ctab.length > 1) {
                                                    int tw =  g.getFontMetrics().stringWidth(ctab[0]);
                                                    Color oldcolor = g.getColor();
                                                    int color  = 0;
                                                    String cs = "";
                                                    try {
                                                        // Drops the last character, the space that the
                                                        // implant list appends after the colour code.
                                                        String number = new String(ctab[1].substring(0,ctab[1].length() - 1));
                                                        long colorl = Long.parseLong(number,16);
                                                        color  = (int)colorl;
                                                    }
                                                    catch(NumberFormatException ex) {
                                                        RxLogWriter.LOG.error(ex);
                                                    }
                                                    cs = Integer.toHexString(color);
                                                    g.setColor(new Color(color));
                                                    g.drawString("\u2588",posn + tw, cury);
                                                    tw += g.getFontMetrics().stringWidth("\u2588 ");
                                                    g.setColor(oldcolor);
                                                    // Remainder after the hex digits and their trailing
                                                    // space; empty in the implant list's cells.
                                                    String lastp = ctab[1].substring(cs.length()+1,ctab[1].length());
                                                    g.drawString(lastp, posn + tw, cury);
                                                    tabw = tw + g.getFontMetrics().stringWidth(lastp);
                                                }
                                            }
                                            else {
                                                g.drawString(tab, posn, cury);
                                                tabw =  g.getFontMetrics().stringWidth(tab);
                                            }
                                            // Next column start: whole multiples of the column
                                            // width, at least one.
                                            int tabd = (int)(tabw / rw) + 1;
                                            posn  = (int)(posn + (rw * tabd));
                                        }
                                    }
                                    else {
                                        g.drawString(line, tbx + 4, cury);
                                    }

                                }
                                // Draws the ruler under its line across the object's width, with
                                // end ticks a quarter line high and a tick every 10 mm of the
                                // imaged object, thicker when printing.
                                if (curlc == rulerpos) {
                                    if (m_Printing && !m_SmallPrinting) {
                                        g2.setStroke(new BasicStroke(4.0f));
                                    }
                                    else {
                                        g2.setStroke(new BasicStroke(1.0f));
                                    }
                                    int rulery = cury + 4;
                                    g2.drawLine(ix,rulery,ix+iw-1,rulery);
                                    g2.drawLine(ix,rulery,ix,rulery - fh / 4);
                                    g2.drawLine(ix+iw-1,rulery,ix+iw-1,rulery - fh / 4);
                                    // For images the tick step is 10 mm times object scale times
                                    // page scale: at scale 1 and 2.694 px/mm, ticks fall every
                                    // 26.9 px. Without an image the step is 10 px.
                                    double cmw = 10.0;
                                    if (o.m_Image != null) {
                                        double imagew = o.m_PixelSize_mm * o.m_Image.getWidth();
                                        double imagesw = o.m_PixelSize_mm * o.m_Scale * scale * o.m_Image.getWidth();
                                        double xx = imagesw / imagew;
                                        cmw = xx * 10.0;
                                    }
                                    int ticks = iw /(int)(cmw + 0.5);
                                    int cc = 0;
                                    int tickxpos = 0;
                                    // Places ticks at rounded multiples of the step until the
                                    // right end; a tick at 0 is not drawn.
                                    do {
                                        if (tickxpos > 0)
                                            g2.drawLine(ix + tickxpos,rulery-1,ix + tickxpos,rulery - fh / 8 - 1);
                                        cc++;
                                        tickxpos = (int)(cc * cmw + 0.5);
                                    }
                                    while (tickxpos < iw-1);
                                }
                                // The logo sits at its line, and the following text continues
                                // below the logo's height.
                                if (curlc == imagepos && image != null) {
                                    g2.drawImage(image,tbx,cury - fontbaseline,imagewidth,imageheight,null);
                                    cury += imageheight;
                                }
                                else {
                                    if (o.m_PureTextBox) {
                                        cury += fh;
                                    }
                                    else {
                                        cury += fh+2;
                                    }
                                }
                                curlc++;
                            }
                        }
                    }

                    g2.setComposite(oldcomposite);
                }

                // The selection frame is drawn on screen only. The corner points are stored for
                // editTextBoxText.
                if (o == m_Selected && !m_Printing) {
                    g2.setStroke(new BasicStroke(1.0f));
                    o.m_TopLeft = new Point(ix,iy);
                    o.m_TopRight = new Point(ix+iw-1,iy);
                    o.m_BottomLeft = new Point(ix,iy+ih-1);
                    o.m_BottomRight = new Point(ix+iw-1,iy+ih-1);
                    g2.setColor(LAFConstants.CTA_BLUE);

                    g.drawRoundRect(ix,iy,iw-1,ih-1,6,6);
                    // Corner squares mark scaling handles; in crop mode the crop handles are drawn
                    // instead.
                    if (!o.m_CropMode) {
                        int R = 3;
                        int R2 = 2*R;
                        g2.setStroke(new BasicStroke(3.0f));
                        g.fillRect(ix-R,iy-R,R2,R2);
                        g.fillRect(ix + iw - R,iy-R,R2,R2);
                        g.fillRect(ix + iw - R,iy + ih - R,R2,R2);
                        g.fillRect(ix-R,iy + ih - R,R2,R2);
                    }
                }
            }

            // Shades the window outside the page at 50 % grey so that the page edge is clear;
            // output renders only the page.
            if (!m_Printing) {
                g2.translate( -m_TranslateX, -m_TranslateY);
                g2.setColor(Color.GRAY);
                AlphaComposite                          composite;

                final float alphaValue = 0.5f;

                composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,alphaValue);
                g2.setComposite(composite);

                if (m_TranslateY > 0) {
                    g2.fillRect(0,0,(int)windowWidth,m_TranslateY);
                    g2.fillRect(0,m_TranslateY+page.height,(int)windowWidth,m_TranslateY);
                }
                if (m_TranslateX > 0) {
                    g2.fillRect(0,0,m_TranslateX,(int)windowHeight);
                    g2.fillRect(m_TranslateX+page.width,0,m_TranslateX,(int)windowHeight);
                }
            }

            m_Painting = false;
        }

		/**
		 * Draws an optional rounded border that extends the border width and height outside the
		 * object. The fill comes first, then an edge of 0.75 mm; a zero width and height draws
		 * nothing.
		 */
		private void drawBorder(Graphics g, LayoutObject o, int ix, int iy, int iw, int ih)
        {
			if (o.m_BorderWidth <= 0.0 && o.m_BorderHeight <= 0.0)
				return;

			// Border sizes are stored in millimetres and converted with the last page scale.
			int bw = (int) (o.m_BorderWidth * m_Scale + 0.5);
			int bh = (int) (o.m_BorderHeight * m_Scale + 0.5);
			int br = (int) (o.m_BorderRadius * m_Scale + 0.5);

			// The fill lies under the image because the border is drawn before the image.
			if (o.m_BorderFill != null)
            {
				g.setColor(o.m_BorderFill);
				g.fillRoundRect(ix - bw, iy - bh, bw * 2 + iw, bh * 2 + ih, br, br);
            }

			if (o.m_BorderEdge != null)
            {
				// Edge thickness 0.75 mm; at 2.694 px/mm about 2 px.
				double sw = 0.75 * m_Scale;
				if (m_Printing)
					((Graphics2D) g).setStroke(new BasicStroke((float) sw));
				else
					((Graphics2D) g).setStroke(new BasicStroke((float) sw));

				// inset the edge so the stroke stays inside the border area
				int bew = (int) (sw / 2.0 - 2.0 + 0.5);
				// A thin edge would give a negative inset, so it is held at 0. At 2.02 px the
				// inset is 0.
				if (bew < 0)
					bew = 0;

				g.setColor(o.m_BorderEdge);
				g.drawRoundRect(ix - bw + bew, iy - bh + bew, bw * 2 + iw - 2 * bew, bh * 2 + ih - 2 * bew, br, br);
            }
        }
	}

	/**
	 * Finds a dose value for an image whose own value is missing by looking at images with the
	 * same stack UID, then at stack images of the same study. The result, zero included, is cached
	 * per image ID so that later text boxes do not rescan the context.
	 */
	private double getStackDAP(CDecodedImage cdimage)
      {
		// A cached zero is returned as is, so an image without any dose is searched only once.
		Double dap = m_StackDAPCache.get(cdimage.getImageID());
		if (dap == null)
		  {
			dap = new Double(0.0);

			// 1 = stack image
			if (cdimage.getImageType() == 1)
			  {
				// 171 = stack UID
				String stackUID = cdimage.getCImage().getStringAttrib(CImage.AT_SMARTPAN_INSTANCE_UID);

				// Same stack: the first related image with a positive parameter, the same one
				// addPar reads as DAP, or a positive DAP attribute ends the search.
				RxLogWriter.LOG.debug("Finding DAP for STACK:" + stackUID);

				if (stackUID != null)
				  {
					for (CDecodedImage tim : m_ImgContext.getImages())
					  {
						if (tim.getImageType() == 1)
						  {
							String tstackUID = tim.getCImage().getStringAttrib(CImage.AT_SMARTPAN_INSTANCE_UID);

							if (stackUID.equals(tstackUID))
							  {
								dap = new Double(tim.getCImage().getDoubleParam(107));

								if (dap > 0)
									break;

								// A DAP attribute that is not a number is ignored and the search
								// goes on.
								try
								  {

									String daps = tim.getCImage().getStringAttrib(CImage.AT_DAP);

									if (daps != null)
										dap = new Double(Double.parseDouble(daps));

								  }

								catch (NumberFormatException exc)
                {
                }

								if (dap > 0)
									break;

							  }
						  }
					  }
				  }

				// try with the other stack images of the same study

				if (dap <= 0 && cdimage.getIsInStudy())
				  {
					// Same study: the first study link of each image is compared by study ID.
					CStudyImage cs = cdimage.getCStudyImages().getFirst();

					for (CDecodedImage tim : m_ImgContext.getImages())
					  {
						if (tim.getImageType() == 1)
						  {
							CStudyImage tcs = tim.getCStudyImages().getFirst();

							if (tcs != null && tcs.getStudyImage().getStudyID() == cs.getStudyImage().getStudyID())
							  {
								dap = new Double(tim.getCImage().getDoubleParam(107));

								if (dap > 0)
									break;

								try
								  {

									String daps = tim.getCImage().getStringAttrib(CImage.AT_DAP);

									if (daps != null)
										dap = new Double(Double.parseDouble(daps));

								  }

								catch (NumberFormatException exc)
                {
                }

								if (dap > 0)
									break;

							  }
						  }
					  }
				  }

			  }

			// Caches even zero so that a missing dose costs one search only.
			m_StackDAPCache.put(cdimage.getImageID(), dap);

			return dap;

		  }

		else
			return dap.doubleValue();

      }

	/**
	 * Keyed by image ID; it lives as long as the editor.
	 */
	private Hashtable<Integer, Double> m_StackDAPCache = new Hashtable<Integer, Double>();

	/**
	 * Exposed through getToolsPanel and getToolBarPanel so that the host module can place them.
	 */
	JPanel m_ToolsPanel;

	JPanel m_ToolBarPanel;

	/**
	 * 134 x 98 px picker for text positions around a grey square that stands for the object. Cell
	 * i is position code i, in the same layout as paintInner uses: e.g. cell 1 above the left
	 * part, cell 12 in the centre.
	 */
	class TextPositionSelection extends JPanel
      {
		int m_Position;

		/**
		 * Cells 0 to 12 in position code order. The central square spans 26..107 x 20..77, and the
		 * cells lie in a ring around it and in its corners.
		 */
		Rectangle[] m_PosRecs = { new Rectangle(0, 21, 26, 20), new Rectangle(27, 0, 26, 20), new Rectangle(27, 21, 26, 20),
		    new Rectangle(108, 21, 26, 20), new Rectangle(81, 21, 26, 20), new Rectangle(81, 0, 26, 20),
		    new Rectangle(108, 57, 26, 20), new Rectangle(81, 78, 26, 20),
		    new Rectangle(81, 57, 26, 20), new Rectangle(0, 57, 26, 20),
		    new Rectangle(27, 57, 26, 20), new Rectangle(27, 78, 26, 20), new Rectangle(54, 39, 26, 20) };

		public TextPositionSelection()
                {
			super();
			setBackground(new Color(0x37373C));
			// A click selects the first cell containing the point; clicks between cells keep the
			// old position but still apply it.
			addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent me)
            {
					for (int i = 0; i < m_PosRecs.length; i++)
            {
						if (m_PosRecs[i].contains(me.getPoint()))
            {
							m_Position = i;
							repaint();
							break;
            }
            }

					// Applies to every entry, or only to the row selected in the contents table,
					// depending on "set for all".
					if (m_Selected != null)
            {
						if (m_SelectPosForAll)
            {
							for (int i = 0; i < m_Selected.m_TextBoxPos.length; i++)
								m_Selected.m_TextBoxPos[i] = m_Position;
            }

						else
            {
							int selpos = m_ContentTable.getSelectedRow();
							if (selpos >= 0)
								m_Selected.m_TextBoxPos[selpos] = m_Position;
            }

						editorPane.repaint();
            }
            }
			});
                }

		public void setPosition(int pos)
                {
			m_Position = pos;
			repaint();
                }

		/**
		 * Fixed size matching the cell grid, so layouts cannot stretch it.
		 */
		public Dimension getPreferredSize()
                {
			return new Dimension(134, 98);
                }

		public Dimension getMaximumSize()
                {
			return new Dimension(134, 98);
                }

		public Dimension getMinimumSize()
                {
			return new Dimension(134, 98);
                }

		/**
		 * Draws the central square with the selected object's screen image at 50 % opacity, then
		 * the 13 cells with the chosen one highlighted. It uses m_Selected, so it can only be
		 * painted while an object is selected, which is when its panel is visible.
		 */
		public void paint(Graphics g)
                {
			super.paint(g);

			Graphics2D g2 = (Graphics2D) g;

			g.setColor(Color.GRAY);
			g.fillRect(26, 20, 81, 57);
			g.setColor(Color.WHITE);
			g.drawRect(26, 20, 81, 57);

			Composite oldcomposite = g2.getComposite();

			AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);

			g2.setComposite(composite);

			// Scales the whole cached screen image into the square; without one a dark rectangle
			// stands in.
			if (m_Selected.m_ScreenImage != null)
				g2.drawImage(m_Selected.m_ScreenImage, 27, 21, 107, 77, 0, 0, m_Selected.m_ScreenImage.getWidth(null),
				    m_Selected.m_ScreenImage.getHeight(null), null);
			else
            {
				g.setColor(Color.DARK_GRAY);
				g.fillRect(27, 21, 79, 55);
            }

			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.85f));

			for (int i = 0; i < m_PosRecs.length; i++)
            {
				drawPosRect(g2, m_PosRecs[i], m_Position == i);
            }

			g2.setComposite(oldcomposite);
                }

		/**
		 * Selected cells get a light fill with a thick inner frame and a thin black outline.
		 */
		private void drawPosRect(Graphics2D g, Rectangle rec, boolean selected)
                {
			if (selected)
				g.setColor(Color.LIGHT_GRAY);
			else
				g.setColor(Color.GRAY);
			g.fillRect(rec.x, rec.y, rec.width - 1, rec.height - 1);
			if (selected)
				g.setColor(LAFConstants.BACKGROUND);
			else
				g.setColor(Color.LIGHT_GRAY);
			if (selected)
            {
				Stroke st = g.getStroke();
				g.setStroke(new BasicStroke(3f));
				g.drawRect(rec.x + 1, rec.y + 1, rec.width - 3, rec.height - 3);
				g.setColor(Color.BLACK);
				g.setStroke(new BasicStroke(1f));
				g.drawRect(rec.x, rec.y, rec.width - 1, rec.height - 1);
				g.setStroke(st);
            }
                }
      }

	/**
	 * Splits one line into pieces narrower than iw pixels, breaking at the last word boundary when
	 * word is true, else at the character that overflows. Example at 10 px per character with iw
	 * 60: "alpha beta gamma" gives "alpha", "beta", "gamma".
	 */
	private String[] lineWrap(String dl, Graphics g, int iw, boolean word)
                  {
			FontMetrics fm = g.getFontMetrics();

			int tw = fm.stringWidth(dl);

			// Lines that already fit are returned as they are.
			if (tw >= iw)
                    {
				char[] chars = dl.toCharArray();

				int ii = 0;

				LinkedList<String> lines = new LinkedList<String>();

				// Start of the latest whitespace run in the current piece; -1 when none. A run at
				// index 0 is not used for breaking.
				int whitepoint = -1;

				int startpoint = 0;

				do
                      {
					// Measures the piece up to, but not including, the current character; reaching
					// the width ends the piece.
					if (ii > 0)
                          {
						tw = fm.stringWidth(dl.substring(startpoint, ii));

						if (tw >= iw)
                            {
							// Word break: emit up to the whitespace without surrounding spaces and
							// resume after it.
							if (whitepoint > 0 && word)
                              {
								lines.add(dl.substring(startpoint, whitepoint).trim());

								startpoint = whitepoint + 1;

								whitepoint = -1;

                              }
							else
                              {
								// No usable whitespace: break just before the character that
								// overflows.
								lines.add(dl.substring(startpoint, ii));

								startpoint = ii;

                              }

                            }

                          }

					// Remembers only the first whitespace of a run, so a break drops the whole run
					// start.
					if (Character.isWhitespace(chars[ii]))
                          {
						if (ii < 1)
                            {

							whitepoint = ii;

                            }

						else
                            {

							if (!Character.isWhitespace(chars[ii - 1]))
                              {

								whitepoint = ii;

                              }

                            }

                          }

					ii++;

                        }

				while (ii < chars.length);

				// The remainder after the last break becomes the final line.
				if (startpoint < chars.length)
                    {

					lines.add(dl.substring(startpoint, chars.length));

                    }

				return lines.toArray(new String[0]);

              }

			return new String[] { dl };

                  }

	/**
	 * Gives the contents table a new model built on the selected object's own arrays, so table
	 * edits change the object, and registers the canvas to repaint. The previous row stays
	 * selected.
	 */
	private void resetContentTable()
                  {
			int oldsel = m_ContentPanel.m_ContentTable.getSelectedRow();

			editorPane.m_TableModel = new ContentTableModel(m_Selected.m_TextBoxContents, m_Selected.m_TextBoxLineBreaks, m_Selected.m_CustomTexts);

			m_ContentPanel.setModel(editorPane.m_TableModel);

			editorPane.m_TableModel.addTableModelListener(editorPane);

			if (oldsel >= 0)
				m_ContentPanel.m_ContentTable.getSelectionModel().setSelectionInterval(oldsel, oldsel);

			m_ContentPanel.setSelected(m_Selected);
                  }

	/**
	 * Appends the text for content code partype to curline and returns it; codes without data
	 * leave curline unchanged, and code 0, logos and unknown codes add nothing. Exposure values
	 * come from numeric parameters, with string attributes as a fallback when a parameter is
	 * negative.
	 */
	private String addPar(String curline, int partype, LayoutObject o)
                  {
			CDecodedImage cdimage = o.m_Image;
			CImage ci = (cdimage != null) ? cdimage.getCImage() : null;

			// Zero defaults mean "no value" for the exposure cases below, which skip non-positive
			// values.
			Double voltage = 0d;
			Double current = 0d;
			Double expTime = 0d;
			Double dap = 0d;

			if (ci != null)
                    {
				// target attribute (1003 = number of frames)
				@SuppressWarnings("deprecation")
        int m_NumFrames = (int) ci.getDoubleParam(1003);

				// The frame count picks one of two parameter tag sets: counts 2 to 5 use the 1100
				// range, all others the 100 range.
				short tagVoltage = 0;
				short tagCurrent = 0;
				short tagExpTime = 0;

				if (m_NumFrames > 1 && m_NumFrames <= 5)
                      {
					tagVoltage = 1100;
					tagCurrent = 1101;
					tagExpTime = 1102;
                      }
				else
                      {
					tagVoltage = 100;
					tagCurrent = 101;
					tagExpTime = 102;
                      }

				voltage = new Double(ci.getDoubleParam(tagVoltage));
				current = new Double(ci.getDoubleParam(tagCurrent));
				expTime = new Double(ci.getDoubleParam(tagExpTime));
				dap = new Double(ci.getDoubleParam(107));

				// source Attribute
				try
                    {
					// A negative parameter falls back to the string attribute; unparsable text
					// leaves the negative value, which the cases then skip.
					if (voltage < 0)
						voltage = new Double(Double.parseDouble(ci.getStringAttrib(CImage.AT_VOLTAGE)));
                    }
				catch (Exception exc)
                    {
                    }

				try
                    {
					if (current < 0)
						current = new Double(Double.parseDouble(ci.getStringAttrib(CImage.AT_CURRENT)));
                    }
				catch (Exception exc)
                    {
                    }

				try
                    {
					if (expTime < 0)
						expTime = new Double(Double.parseDouble(ci.getStringAttrib(CImage.AT_EXP_TIME)));
                    }
				catch (Exception exc)
                    {
                    }

				try
                    {
					if (dap < 0)
						dap = new Double(Double.parseDouble(ci.getStringAttrib(CImage.AT_DAP)));
                    }
				catch (Exception exc)
                    {
                    }
                    }

			// One decimal for most values; three decimals for exposure times below one second,
			// e.g. 0.25 gives "0.250" and 2.5 gives "2.5".
			DecimalFormat df = new DecimalFormat("0.0");
			DecimalFormat edf = new DecimalFormat("0.000");

			switch (partype)
                    {
				case 1: // image date
					if (cdimage != null)
						curline += RxTimeTools.formatDate(cdimage.getCImage().getImageInfo().getImageDate());
					break;
				case 2: // image time
					if (cdimage != null)
						curline += RxTimeTools.formatTime(cdimage.getCImage().getImageInfo().getImageTime());
					break;
				case 3: // voltage
					if (voltage <= 0)
						break;
					curline += df.format(voltage);
					break;
				case 4: // current
					if (current <= 0)
						break;
					curline += df.format(current);
					break;
				case 5: // exposure time
					if (expTime <= 0)
						break;
					if (expTime < 1.0)
						curline += edf.format(expTime);
					else
						curline += df.format(expTime);
					break;
				case 6: // dose area product
					// A missing dose is looked up among related stack images and printed only if
					// found. Without an image the zero default is printed as 0.0.
					if (dap <= 0 && cdimage != null)
                        {
						dap = getStackDAP(cdimage);
						if (dap > 0)
							curline += df.format(dap);
						break;
                        }
					curline += df.format(dap);
					break;
				// Scale as a whole percentage: 1.5 gives 150.
				case 7: // image size in percent
					if (cdimage != null)
						curline += (int) (o.m_Scale * 100.0);
					break;
				case 8: // comments
					if (cdimage != null)
                        {
						String comments = cdimage.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS);
						if (comments != null && comments.length() > 0)
							curline += comments;
                        }
					break;
				case 9: // evaluation
					if (cdimage != null)
                        {
						String eval = cdimage.getEvaluationText();
						if (eval != null && eval.length() > 0)
							curline += eval;
                        }
					break;
				case 10: // diagnosis
					if (cdimage != null)
                        {
						String diag = cdimage.getCImage().getDiagnose();
						if (diag != null && diag.length() > 0)
							curline += diag;
                        }
					break;
				case 11: // patient name
					if (m_CPatient != null)
						curline += m_CPatient.getName(RxSettings.getGN(RxSettings.KEY_GN_PERSON_NAME_DISPLAY_ORDER, 0));
					else
						break;

					break;
				case 13: // patient date of birth
					if (m_CPatient != null)
						curline += m_CPatient.getBirthDate();
					else
						break;

					break;
				case 12: // patient id
					if (m_CPatient != null)
						curline += m_CPatient.getDispID(RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0));
					else
						break;
					break;
				// Crop width in millimetres, one decimal: 1000 px at 0.1 mm gives "100.0".
				case 17: // width in mm
					if (o.m_CropRec != null)
						curline += df.format(o.m_CropRec.width * o.m_PixelSize_mm);
					break;
				case 18: // current date
					curline += RxTimeTools.formatDate(RxTimeTools.getDateInt());
					break;
				case 19: // current time
					curline += RxTimeTools.formatTime(RxTimeTools.getTimeInt());
					break;
				case 20: // patient age
					if (m_CPatient != null)
						curline += m_CPatient.getAge();
					else
						break;
					break;
				case 21: // patient gender
					if (m_CPatient != null)
                        {
						if (m_CPatient.getPerson().getGender() != null)
							curline += UITools.getTextForCode(m_CPatient.getPerson().getGender(), ResResource.GENDER_CODES,
							    ResResource.GENDER_STRINGS);
                        }
					else
						break;
					break;
				// A worklist entry's accession number takes priority; otherwise the image
				// attribute is appended and returned at once.
				case 22: // accession number
					if (m_Module.m_WorklistEntry != null)
						curline += m_Module.m_WorklistEntry.getAccessionNumber();
					else if (cdimage != null)
                        {
						String acc = cdimage.getCImage().getStringAttrib(CImage.AT_ACCESSION_NUMBER);
						if (acc != null)
							return curline + acc;
                        }
					else
						break;
					break;
				// Page values are 1-based for display and count pages of the current document.
				case 23: // page number
					curline += (m_PageNumber + 1);
					break;
				case 24: // page count
					curline += m_Pages.size();
					break;
				// Images without a snapshot subtype show their main type label; snapshots show
				// their subtype label.
				case 25: // image type
					if (cdimage != null)
                        {
						int st = cdimage.getCImage().getIntAttrib(CImage.AT_SNAPSHOT_TYPE);
						if (st < 1)
                            {
							String[] types =
                              { " ", RxText.L_PANORAMIC, RxText.L_CEPHALOMETRIC, RxText.L_INTRAORAL, RxText.L_PHOTO, RxText.L_CBCT };
							curline += types[cdimage.getCImage().getImageInfo().getImageType()];
                            }
						else
							curline += snapshotTypeToString(st);
                        }
					break;
				// Appends the snapshot thickness attribute with one decimal, only when positive;
				// the next case does the same for the snapshot distance.
				case 26: // pre-exposure warning
					if (cdimage != null)
                        {
						double t = cdimage.getCImage().getDoubleAttrib(CImage.AT_SNAPSHOT_THICKNESS);
						if (t > 0)
							curline += df.format(t);
                        }
					break;
				case 27: // post-exposure warning
					if (cdimage != null)
                        {
						double t = cdimage.getCImage().getDoubleAttrib(CImage.AT_SNAPSHOT_DISTANCE);
						if (t > 0)
							curline += df.format(t);
                        }
					break;
				case 28: // medical record number
					if (m_CPatient != null)
						curline += m_CPatient.getAttribString(CPerson.AT_PIN);
					else
						break;

					break;
				// Teeth are shown in the numbering system chosen in the settings.
				case 29: // teeth
					if (cdimage != null)
                        {
						ToothMask tm = new ToothMask(cdimage.getCImage().getImageInfo().getToothMask());
						curline += tm.makeQuadString(RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0));
                        }
					break;

				// Logo codes 14 to 16, free text 0 and unknown codes add no text here.
				default:
					break;
                    }

			return curline;
                  }

	/**
	 * Label for a snapshot subtype code 1 to 13; any other code gives an empty string.
	 */
	public static String snapshotTypeToString(int st)
                  {
			String curline = "";

			switch (st)
                    {
				case 1:
					curline += RxText.L_SNAPSHOT_EXPLORER_CORONAL;
					break;
				case 2:
					curline += RxText.L_SNAPSHOT_EXPLORER_SAGITTAL;
					break;
				case 3:
					curline += RxText.L_SNAPSHOT_EXPLORER_AXIAL;
					break;

				case 4:
					curline += RxText.L_SNAPSHOT_PANORAMIC_SAGITTAL;
					break;
				case 5:
					curline += RxText.L_SNAPSHOT_PANORAMIC_AXIAL;
					break;
				case 6:
					curline += RxText.L_SNAPSHOT_PANORAMIC_PANORAMIC;
					break;

				case 7:
					curline += RxText.L_SNAPSHOT_IMPLANT_AXIAL;
					break;
				case 8:
					curline += RxText.L_SNAPSHOT_IMPLANT_PANORAMIC;
					break;
				case 9:
					curline += RxText.L_SNAPSHOT_IMPLANT_SECTIONAL;
					break;

				case 10:
					curline += RxText.L_SNAPSHOT_TMJ_AXIAL;
					break;
				case 11:
					curline += RxText.L_SNAPSHOT_TMJ_RIGHT_SECTIONAL;
					break;
				case 12:
					curline += RxText.L_SNAPSHOT_TMJ_LEFT_SECTIONAL;
					break;

				case 13:
					curline += RxText.L_SNAPSHOT_RENDERING;
					break;

                    }

			return curline;
                  }

	BufferedImage m_DICOMPrintBufferedImage;

	CDecodedImage m_DICOMPrintCDImage;

	/**
	 * Called by the font selector; ignored when nothing is selected.
	 */
	public void fontChanged(Font font, Color background, Color foreground)
                  {
			if (m_Selected != null)
                    {
				m_Selected.m_Font = font;
				m_Selected.m_Background = background;
				m_Selected.m_Foreground = foreground;
				editorPane.repaint();
                    }
                  }

	/**
	 * Builds the toolbar buttons in five groups, the properties panel, the three canvases and the
	 * page list. The canvas scroll pane, page list, properties panel and toolbar are exposed
	 * through the getters, so that the host decides where they go.
	 */
	private void createGUI()
	{
		Container contentPane = getContentPane();
		JPanel background = new GradientJPanel(new Color(110, 155, 191), false, false, 0, 0, 0, null);
		background.setBackground(new Color(66, 119, 161));
		background.setLayout(new BoxLayout(background, BoxLayout.Y_AXIS));
		background.setAlignmentX(0f);
		background.setAlignmentY(0f);
		/* toolbar */
		JPanel toolbar = new JPanel();
		toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.X_AXIS));
		toolbar.setAlignmentX(0f);
		toolbar.setAlignmentY(0f);
		AbstractAction action;
		// Toggle button; its state decides whether the browser dialog is shown.
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onShowOverview(e);
			}
		};
		m_ButtonShowOverview = XRayModule.createButton(
				action, ResImg.loadIcon("icon_navigator.png", false), ResImg.loadIcon("icon_navigator_s.png", false), null,
				ResImg.L_OVERVIEW, true, false, ResImg.L_TB_PE_BROWSER, "ResImg.L_TB_PE_BROWSER");
		// Starts selected; the constructor later sets it to match whether the browser is needed.
		m_ButtonShowOverview.setSelected(true);
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onPrintSetup();
			}
		};
		m_ButtonPrintSetup = XRayModule.createButton(
			action, ResImg.loadIcon("icon_print.png", false), ResImg.loadIcon("icon_print_s.png", false), null, ResImg.L_PAGE_SETUP,
			false, false, ResImg.L_TB_PE_PAGE_SETUP, "ResImg.L_TB_PE_PAGE_SETUP");
		m_ButtonPrintSetup.putClientProperty("Romexis.cornerMenu", Boolean.TRUE);
		// Printing runs on a new thread so the progress monitor can update. The current thumbnail
		// is refreshed first, because onPrint blocks thumbnail rendering while it runs.
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					// The progress text is changed only while the monitor is created and put back
					// right after the thread starts.
					String old = UIManager.getString("ProgressMonitor.progressText");
					UIManager.put("ProgressMonitor.progressText", ResImg.MSG_PRINT_EDITOR_PRINTING);
					m_ProgressMonitor = new ProgressMonitor(ImgPrintEditor.this, null,
							ResImg.MSG_PRINT_EDITOR_RENDERING_PAGE + "     ", 0, 100);
					m_ProgressMonitor.setMillisToDecideToPopup(0);
					m_ProgressMonitor.setMillisToPopup(0);
					m_ProgressMonitor.setProgress(1);
					Thread printThread = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							updateCurrentThumbnail();
							onPrint();
							m_ProgressMonitor.close();
						}
					});
					printThread.start();
					UIManager.put("ProgressMonitor.progressText", old);
				}
				catch (Throwable ex)
				{
					RxLogWriter.LOG.error(ex);
					m_ProgressMonitor.close();
				}
			}
		};
		m_ButtonPrint = XRayModule.createButton(
				action, ResImg.loadIcon("icon_print.png", false), ResImg.loadIcon("icon_print_s.png", false), null,
				RxText.L_PRINT, false, false, ResImg.L_TB_PE_PRINT, "ResImg.L_TB_PE_PRINT");
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onCrop();
			}
		};
		m_ButtonCrop = XRayModule.createButton(
				action, ResImg.loadIcon("icon_print_crop.png", false), ResImg.loadIcon("icon_print_crop_s.png", false), null,
				ResImg.TIP_ADJUST_PRINT_CROP, true, false, ResImg.L_TB_PE_ADJUST_CROP, "ResImg.L_TB_PE_ADJUST_CROP");
		m_ButtonCrop.setEnabled(false);
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onShowAnno();
			}
		};
		m_ButtonShowAnnotations = XRayModule.createButton(
				action, ResImg.loadIcon("i_show_annotations.png", false), ResImg.loadIcon("i_show_annotations_s.png", false),
				null, ResImg.TIP_SHOW_ANNOTATIONS, true, false, ResImg.L_TB_PE_SHOW_ANNOTATIONS,
				"ResImg.L_TB_PE_SHOW_ANNOTATIONS");
		m_ButtonShowAnnotations.setEnabled(false);
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onShowAnno();
			}
		};
		m_ButtonShowMeasurements = XRayModule.createButton(
				action,	ResImg.loadIcon("i_show_measurements.png", false), ResImg.loadIcon("i_show_measurements_s.png", false),
				null, ResImg.TIP_SHOW_MEASUREMENTS, true, false, ResImg.L_TB_PE_SHOW_MEASUREMENTS, "ResImg.TIP_SHOW_MEASUREMENTS");
		m_ButtonShowMeasurements.setEnabled(false);
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onShowPages();
			}
		};
		m_ButtonShowPages = XRayModule.createButton(
				action, ResImg.loadIcon("i_print_editor_show_pages.png", false), ResImg.loadIcon("i_print_editor_show_pages.png",
						false), null, ResImg.TIP_PRINT_EDITOR_SHOW_PAGE_THUMBNAILS, true, false,
				ResImg.L_PRINT_EDITOR_PAGE_THUMBNAILS, "ResImg.L_PRINT_EDITOR_PAGE_THUMBNAILS");
		m_ButtonShowPages.setEnabled(true);
		/* save template */
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Offers saving as the mode's default template or under a name.
				JPopupMenu p = new JPopupMenu();
				AbstractAction saveDefault = new AbstractAction(ResImg.L_PRINT_EDITOR_SAVE_AS_DEFAULT_TEMPLATE)
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						// DICOM and paper templates use separate default names, so each mode loads
						// its own at start.
						if (m_DICOMMode)
						{
							onSaveLayout("Default DICOM", true);
						}
						else
						{
							onSaveLayout("Default", true);
						}
					}
				};
				AbstractAction saveNamed = new AbstractAction(ResImg.L_PRINT_EDITOR_SAVE_AS_NAMED_TEMPLATE)
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						String[] vals = null;
						// The name field is prefilled with the current date.
						String inputs = new String(RxTimeTools.getDateString());
						Object input = JOptionPane.showInputDialog(
								ImgPrintEditor.this, ResImg.L_PRINT_EDITOR_ENTER_NAME_FOR_TEMPLATE, ResImg.L_PRINT_EDITOR_SAVE_AS_NAMED_TEMPLATE,
								JOptionPane.PLAIN_MESSAGE, null, vals,
								inputs);
						// Cancel or an empty name saves nothing.
						if ((input == null) || ((String) input).length() <= 0) { return; }
						onSaveLayout((String) input, true);
					}
				};
				JMenuItem i = new JMenuItem(saveDefault);
				JMenuItem n = new JMenuItem(saveNamed);
				p.add(i);
				p.addSeparator();
				p.add(n);
				// A button that is not showing, e.g. one collapsed into a text panel, anchors the
				// menu on the panel stored as its client property.
				if (e.getSource() instanceof JComponent)
				{
					JComponent source = (JComponent) e.getSource();
					if (source.isShowing())
					{
						p.show(source, 16, 16);
					}
					else
					{
						JPanel pa = (JPanel) source.getClientProperty("Romexis.TextButtonPanel");
						RxLogWriter.LOG.debug("LOCATION ON SCREEN:" + pa.getLocationOnScreen());
						p.show(pa, 16, 16);
					}
				}
			}
		};
		m_ButtonSave = XRayModule.createButton(action,
				ResImg.loadIcon("i_print_editor_save.png", false), ResImg.loadIcon("i_print_editor_save_s.png", false),
				null, ResImg.TIP_PRINT_EDITOR_SAVE, false, false, ResImg.L_TB_PE_SAVE_TEMPLATE, "ResImg.L_TB_PE_SAVE_TEMPLATE");
		m_ButtonSave.setEnabled(true);
		/* select template */
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onShowTemplates(false, (Component) e.getSource());
			}
		};
		m_ButtonSelect = XRayModule.createButton(
				action, ResImg.loadIcon("i_print_editor_select.png", false), ResImg.loadIcon("i_print_editor_select_s.png", false),
				null, ResImg.TIP_PRINT_EDITOR_SELECT, false, false, ResImg.L_TB_PE_SELECT_TEMPLATE,
				"ResImg.L_TB_PE_SELECT_TEMPLATE");
		m_ButtonSelect.setEnabled(true);
		/* delete template */
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onShowTemplates(true, (Component) e.getSource());
			}
		};
		m_ButtonDelete = XRayModule.createButton(
				action, ResImg.loadIcon("i_print_editor_delete.png", false), ResImg.loadIcon("i_print_editor_delete_s.png", false),
				null, ResImg.TIP_PRINT_EDITOR_DELETE, false, false, ResImg.L_TB_PE_DELETE_TEMPLATE,
				"ResImg.L_TB_PE_DELETE_TEMPLATE");
		m_ButtonDelete.setEnabled(true);
		/* zoom in */
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onZoomIn(e);
			}
		};
		m_ButtonZoomIn = XRayModule.createButton(
				action, ResImg.loadIcon("i_zoom_in.png", false), ResImg.loadIcon("i_zoom_in_s.png", false), null,
				ResImg.L_ZOOM_IN, false, false, ResImg.L_TB_PE_ZOOM_IN, "ResImg.L_TB_PE_ZOOM_IN");
		/* zoom out */
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onZoomOut(e);
			}
		};
		m_ButtonZoomOut = XRayModule.createButton(
				action, ResImg.loadIcon("i_zoom_out.png", false), ResImg.loadIcon("i_zoom_out_s.png", false), null,
				ResImg.L_ZOOM_OUT, false, false, ResImg.L_TB_PE_ZOOM_OUT, "ResImg.L_TB_PE_ZOOM_OUT");
		/* zoom to fit */
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onZoomToFit(e);
			}
		};
		m_ButtonZoomToFit = XRayModule.createButton(
				action, ResImg.loadIcon("i_zoom_to_fit.png", false), ResImg.loadIcon("i_zoom_to_fit_s.png", false),
				null, ResImg.L_ZOOM_TO_FIT, false, false, ResImg.L_TB_PE_ZOOM_FIT, "ResImg.L_TB_PE_ZOOM_FIT");
		/* add text box */
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onAddTextBox((Component) e.getSource());
			}
		};
		m_ButtonAddTextBox = XRayModule.createButton(
				action, ResImg.loadIcon("i_draw_text.png", false), ResImg.loadIcon("i_draw_text_s.png", false), null,
				ResImg.TIP_PRINT_EDITOR_ADD_TEXT_BOX, false, false, ResImg.L_TB_PE_ADD_TEXT_BOX,
				"ResImg.L_TB_PE_ADD_TEXT_BOX");
		/* add tooth graphics */
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onAddToothgraphics((Component) e.getSource());
			}
		};
		m_ButtonAddToothgraphics = XRayModule.createButton(
				action, ResImg.loadIcon("i_dentalreco2.png", false), ResImg.loadIcon("i_dentalreco2_s.png", false), null,
				ResImg.L_ADD_MOUTH_GRAPHICS, false, false, ResImg.L_ODONTOGRAM, "ResImg.L_ODONTOGRAM");
		/* add page */
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onAddNewPage((Component) e.getSource());
			}
		};
		m_ButtonAddPage = XRayModule.createButton(
				action, ResImg.loadIcon("i_print_editor_add_page.png", false), ResImg.loadIcon("i_print_editor_add_page.png",
						false), null, ResImg.TIP_PRINT_EDITOR_ADD_NEW_PAGE, false, false,
				ResImg.L_PRINT_EDITOR_ADD_NEW_PAGE, "ResImg.L_PRINT_EDITOR_ADD_NEW_PAGE");
		/* next page */
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onNextPage();
			}
		};
		m_ButtonNextPage = XRayModule.createButton(
				action, ResImg.loadIcon("i_print_editor_next_page.png", false), ResImg.loadIcon("i_print_editor_next_page.png",
						false), null, ResImg.TIP_PRINT_EDITOR_NEXT_PAGE, false, false, ResImg.L_PRINT_EDITOR_NEXT_PAGE,
				"ResImg.L_PRINT_EDITOR_NEXT_PAGE");
		/* previous page */
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onPrevPage();
			}
		};
		m_ButtonPrevPage = XRayModule.createButton(
				action, ResImg.loadIcon("i_print_editor_prev_page.png", false), ResImg.loadIcon("i_print_editor_prev_page.png",
						false), null, ResImg.TIP_PRINT_EDITOR_PREV_PAGE, false, false, ResImg.L_PRINT_EDITOR_PREV_PAGE,
				"ResImg.L_PRINT_EDITOR_PREV_PAGE");
		/* export */
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					String old = UIManager.getString("ProgressMonitor.progressText");
					UIManager.put("ProgressMonitor.progressText", ResImg.MSG_PRINT_EDITOR_EXPORTING);
					m_ProgressMonitor = new ProgressMonitor(ImgPrintEditor.this, null,
							ResImg.MSG_PRINT_EDITOR_RENDERING_PAGE + "     ", 0, 100);
					Thread printThread = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							onExport();
							m_ProgressMonitor.close();
						}
					});
					printThread.start();
					UIManager.put("ProgressMonitor.progressText", old);
				}
				catch (Throwable ex)
				{
					RxLogWriter.LOG.error(ex);
					m_ProgressMonitor.close();
				}
			}
		};
		m_ButtonExport = XRayModule.createButton(
				action, ResImg.loadIcon("i_export_32.png", false), ResImg.loadIcon("i_export_32_s.png", false), null,
				ResImg.T_EXPORT_IMAGES, false, false, ResImg.L_TB_PE_EXPORT, "ResImg.L_TB_PE_EXPORT");
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onSavePrint(e);
			}
		};
		m_ButtonSavePrint = XRayModule.createButton(
				action, ResImg.loadIcon("i_print_editor_save.png", false), ResImg.loadIcon("i_print_editor_save_s.png", false),
				null, ResImg.TIP_PRINT_EDITOR_SAVE_PRINT, false, false, ResImg.L_PRINT_EDITOR_SAVE_PRINT,
				"ResImg.L_PRINT_EDITOR_SAVE_PRINT");
		/* close button */
		m_ButtonClose = new JButton(ResImg.L_PRINT_EDITOR_CLOSE);
		// Closing through this button runs onOK, which tears the editor down.
		m_ButtonClose.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onOK();
			}
		});
		m_ButtonClose.setAlignmentX(0f);
		m_ButtonClose.setAlignmentY(0f);
		// Registers the toolbar so that the group panels created below can attach to it.
		RomexisToolBar.registerMainToolBar(toolbar, RomexisToolBar.TOOLBAR_MAIN_PRINTEDITOR_HORIZONTAL, ResBase.L_TOOLBAR_PRINTEDITOR_HORIZONTAL);
		/* print operations, G1 */
		LinkedList<AbstractButton> buts = new LinkedList<AbstractButton>();
		buts.add(m_ButtonPrint);
		buts.add(m_ButtonPrintSetup);
		buts.add(m_ButtonExport);
		// Smile design offers no save-printout button.
		if (!m_SmileDesign)
		{
			buts.add(m_ButtonSavePrint);
		}
		m_ButtonPrint.setEnabled(true);
		m_ButtonPrintSetup.setEnabled(true);
		m_ButtonExport.setEnabled(true);
		m_ButtonSavePrint.setEnabled(true);
		JPanel ftb = RomexisToolBar.createToolBarPanel(
				ResImg.L_TB_PE_G1, buts, 0, RomexisToolBar.TOOLBAR_MAIN_PRINTEDITOR_HORIZONTAL,
				RomexisToolBar.TOOLBAR_SUB_PRINTEDITOR_HORIZONTAL_S1, false, false);
		toolbar.add(ftb);
		/* overview, text box & pages G2 */
		toolbar.add(Box.createHorizontalGlue());
		buts = new LinkedList<AbstractButton>();
		buts.add(m_ButtonShowOverview);
		buts.add(m_ButtonAddTextBox);
		// The tooth graphics button appears only when the application reports feature 125 as
		// licensed; the findings menu entry checks the same feature.
		boolean radiologyLicensed = m_App.isFeatureLicensed(125);
		if (radiologyLicensed)
		{
			buts.add(m_ButtonAddToothgraphics);
			m_ButtonAddToothgraphics.setEnabled(true);
		}
		buts.add(m_ButtonAddPage);
		m_ButtonShowOverview.setEnabled(true);
		m_ButtonAddTextBox.setEnabled(true);
		m_ButtonAddPage.setEnabled(true);
		toolbar.add(RomexisToolBar.createToolBarPanel(
				ResImg.L_TB_PE_G2, buts, 0, RomexisToolBar.TOOLBAR_MAIN_PRINTEDITOR_HORIZONTAL,
				RomexisToolBar.TOOLBAR_SUB_PRINTEDITOR_HORIZONTAL_S2, false, false));
		/* adjust crop, annotations & measurements G3 */
		toolbar.add(Box.createHorizontalGlue());
		buts = new LinkedList<AbstractButton>();
		buts.add(m_ButtonCrop);
		buts.add(m_ButtonShowAnnotations);
		buts.add(m_ButtonShowMeasurements);
		// The pages panel starts visible, matching this button.
		m_ButtonShowPages.setSelected(true);
		toolbar.add(RomexisToolBar.createToolBarPanel(
				ResImg.L_TB_PE_G3, buts, 0, RomexisToolBar.TOOLBAR_MAIN_PRINTEDITOR_HORIZONTAL,
				RomexisToolBar.TOOLBAR_SUB_PRINTEDITOR_HORIZONTAL_S3, false, false));
		/* save, select & delete template G4 */
		toolbar.add(Box.createHorizontalGlue());
		buts = new LinkedList<AbstractButton>();
		buts.add(m_ButtonSave);
		buts.add(m_ButtonSelect);
		buts.add(m_ButtonDelete);
		toolbar.add(RomexisToolBar.createToolBarPanel(
				ResImg.L_TB_PE_G4, buts, 0, RomexisToolBar.TOOLBAR_MAIN_PRINTEDITOR_HORIZONTAL,
				RomexisToolBar.TOOLBAR_SUB_PRINTEDITOR_HORIZONTAL_S4, false, false));
		/* zoom in, out & fit , G5*/
		toolbar.add(Box.createHorizontalGlue());
		buts = new LinkedList<AbstractButton>();
		buts.add(m_ButtonZoomIn);
		buts.add(m_ButtonZoomOut);
		buts.add(m_ButtonZoomToFit);
		m_ButtonZoomIn.setEnabled(true);
		m_ButtonZoomOut.setEnabled(true);
		m_ButtonZoomToFit.setEnabled(true);
		toolbar.add(RomexisToolBar.createToolBarPanel(
				ResImg.L_TB_PE_G5, buts, 0, RomexisToolBar.TOOLBAR_MAIN_PRINTEDITOR_HORIZONTAL,
				RomexisToolBar.TOOLBAR_SUB_PRINTEDITOR_HORIZONTAL_S5, false, false));
		/* text fields */
		m_XField = new RxTextField(3, 5);
		m_YField = new RxTextField(3, 5);
		m_WField = new RxTextField(3, 5);
		m_HField = new RxTextField(3, 5);
		m_BorderWField = new RxTextField(3, 5);
		m_BorderHField = new RxTextField(3, 5);
		m_BorderRField = new RxTextField(3, 5);
		// Limits each numeric field to 8 characters.
		m_XField.setMaxLength(8);
		m_YField.setMaxLength(8);
		m_WField.setMaxLength(8);
		m_HField.setMaxLength(8);
		m_BorderWField.setMaxLength(8);
		m_BorderHField.setMaxLength(8);
		m_BorderRField.setMaxLength(8);
		/* object panel holds position, size, scale and border elements */
		m_ObjectPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ObjectPanel.setAlignmentX(0.5f);
		/* 1. position & size */
		JPanel oi0 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		oi0.setAlignmentX(0.5f);
		oi0.setOpaque(false);
		JPanel oi1 = new JPanel();
		oi1.setAlignmentX(0.5f);
		oi1.setAlignmentY(0f);
		oi1.setLayout(new GridLayout(2, 2, 0, 2));
		oi1.setOpaque(false);
		JPanel oi11 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		oi11.setAlignmentX(1f);
		oi11.setOpaque(false);
		oi11.add(Box.createHorizontalGlue());
		oi11.add(new JLabel("X: "));//X
		oi11.add(m_XField);
		oi11.add(new IncrementPanel(m_XField, 1.0));
		JPanel oi12 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		oi12.setAlignmentX(1f);
		oi12.setOpaque(false);
		oi12.add(Box.createHorizontalGlue());
		oi12.add(new JLabel("Y: "));//Y
		oi12.add(m_YField);
		oi12.add(new IncrementPanel(m_YField, 1.0));
		JPanel oi13 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		oi13.setAlignmentX(1f);
		oi13.setOpaque(false);
		oi13.add(Box.createHorizontalGlue());
		oi13.add(new JLabel(ResImg.L_PRINT_EDITOR_WIDTH_SHORT + ": "));
		oi13.add(m_WField);
		oi13.add(new IncrementPanel(m_WField, 1.0));
		JPanel oi14 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		oi14.setAlignmentX(1f);
		oi14.setOpaque(false);
		oi14.add(Box.createHorizontalGlue());
		oi14.add(new JLabel(ResImg.L_PRINT_EDITOR_HEIGHT_SHORT + ": "));
		oi14.add(m_HField);
		oi14.add(new IncrementPanel(m_HField, 1.0));
		oi1.add(oi11);
		oi1.add(oi12);
		oi1.add(oi13);
		oi1.add(oi14);
		Dimension whxyd = new Dimension(oi13.getPreferredSize().width * 2,
				(m_XField.getPreferredSize().height * 2) + 3);
		oi1.setPreferredSize(whxyd);
		oi1.setMaximumSize(whxyd);
		/* 2. scale */
		JPanel oi2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		oi2.setAlignmentX(0.5f);
		oi2.setOpaque(false);
		oi2.add(new JLabel(RxText.L_SCALE + ": "));
		// The combo box lists the preset scales but is editable, so any value posact can parse is
		// accepted.
		m_ScaleCombo = new JComboBox(scale_strings);
		m_ScaleCombo.setMaximumRowCount(scale_strings.length);
		// addActions creates posact and m_BorderAction, and must run before addActionListeners
		// registers them.
		addActions();
		addActionListeners();
		Dimension cd = m_ScaleCombo.getMinimumSize();
		cd.width *= 2;
		m_ScaleCombo.setPreferredSize(cd);
		m_ScaleCombo.setMaximumSize(cd);
		m_ScaleCombo.setEditable(true);
		oi2.add(m_ScaleCombo);
		/* 3. check boxes */
		JPanel oi3 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		oi3.setAlignmentX(0.5f);
		oi3.setOpaque(false);
		// Each snap check box writes its flag into the selected object; checkPosition reads the
		// flags at the next move.
		snapToEdges = new JCheckBox(ResImg.L_PRINT_EDITOR_SNAP_TO_AREA_EDGES);
		snapToEdges.setSelected(true);
		snapToEdges.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				if (m_Selected != null)
				{
					if (snapToEdges.isSelected())
					{
						m_Selected.m_SnapToEdges = true;
					}
					else
					{
						m_Selected.m_SnapToEdges = false;
					}
				}
			}
		});
		snapToObjects = new JCheckBox(ResImg.L_PRINT_EDITOR_SNAP_TO_OBJECT_EDGES);
		snapToObjects.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				if (m_Selected != null)
				{
					if (snapToObjects.isSelected())
					{
						m_Selected.m_SnapToObjects = true;
					}
					else
					{
						m_Selected.m_SnapToObjects = false;
					}
				}
			}
		});
		snapToObjects.setSelected(true);
		scaleWithBox = new JCheckBox(ResImg.L_PRINT_EDITOR_SCALE_IMAGE_WITH_SLOT);
		scaleWithBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				if (m_Selected != null)
				{
					if (scaleWithBox.isSelected())
					{
						m_Selected.m_ScaleWithBox = true;
					}
					else
					{
						m_Selected.m_ScaleWithBox = false;
					}
				}
			}
		});
		scaleWithBox.setSelected(true);
		oi3.add(snapToEdges);
		oi3.add(snapToObjects);
		oi3.add(scaleWithBox);
		oi0.add(oi2);
		oi0.add(Box.createVerticalStrut(8));
		JLabel posSizeLabel = new JLabel(ResImg.L_PRINT_EDITOR_POSITION_AND_SIZE);
		posSizeLabel.setAlignmentX(0.5f);
		posSizeLabel.setAlignmentY(0f);
		posSizeLabel.setHorizontalAlignment(JLabel.CENTER);
		oi0.add(posSizeLabel);
		oi0.add(Box.createVerticalStrut(4));
		oi0.add(oi1);
		oi0.add(Box.createVerticalStrut(8));
		JLabel borderLabel = new JLabel(ResImg.L_PRINT_EDITOR_IMAGE_BORDER);
		borderLabel.setAlignmentX(0.5f);
		borderLabel.setAlignmentY(0f);
		borderLabel.setHorizontalAlignment(JLabel.CENTER);
		JPanel borderColorsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		borderColorsPanel.setAlignmentX(0.5f);
		borderColorsPanel.setOpaque(false);
		// Clicking a colour swatch opens a chooser seeded with the selected object's colour;
		// cancelling leaves it unchanged.
		bgcolor = new JPanel();
		bgcolor.setSize(new Dimension(40, 40));
		bgcolor.setBackground(Color.BLACK);
		bgcolor.setBorder(BorderFactory.createLineBorder(Color.WHITE, 1));
		borderColorsPanel.add(new JLabel(ResImg.L_PRINT_EDITOR_BACKGROUND_SHORT + " "));
		borderColorsPanel.add(bgcolor);
		bgcolor.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent me)
			{
				// Assumes a selection; the swatches are part of the properties panel, which is
				// hidden while nothing is selected.
				Color c = new QuickColorChooser(ImgPrintEditor.this, bgcolor, m_Selected.m_BorderFill, true, false).getColor();
				if (c == null) { return; }
				m_Selected.m_BorderFill = c;
				bgcolor.setBackground(c);
				editorPane.repaint();
			}
		});
		borderColorsPanel.add(Box.createHorizontalStrut(4));
		fgcolor = new JPanel();
		fgcolor.setSize(new Dimension(40, 40));
		fgcolor.setBackground(Color.GRAY);
		fgcolor.setBorder(BorderFactory.createLineBorder(Color.WHITE, 1));
		borderColorsPanel.add(new JLabel(ResImg.L_PRINT_EDITOR_FOREGROUND_SHORT + " "));
		borderColorsPanel.add(fgcolor);
		fgcolor.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent me)
			{
				Color c = new QuickColorChooser(ImgPrintEditor.this, fgcolor, m_Selected.m_BorderEdge, true, false).getColor();
				if (c == null) { return; }
				m_Selected.m_BorderEdge = c;
				fgcolor.setBackground(c);
				editorPane.repaint();
			}
		});
		JPanel boi1 = new JPanel();
		boi1.setAlignmentX(0.5f);
		boi1.setAlignmentY(0f);
		boi1.setLayout(new GridLayout(2, 2, 0, 2));
		boi1.setOpaque(false);
		JPanel boi11 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		boi11.setAlignmentX(1f);
		boi11.setOpaque(false);
		boi11.add(Box.createHorizontalGlue());
		boi11.add(new JLabel(ResImg.L_PRINT_EDITOR_WIDTH_SHORT + ": "));
		boi11.add(m_BorderWField);
		boi11.add(new IncrementPanel(m_BorderWField, 1.0));
		JPanel boi12 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		boi12.setAlignmentX(1f);
		boi12.setOpaque(false);
		boi12.add(Box.createHorizontalGlue());
		boi12.add(new JLabel(ResImg.L_PRINT_EDITOR_HEIGHT_SHORT + ": "));
		boi12.add(m_BorderHField);
		boi12.add(new IncrementPanel(m_BorderHField, 1.0));
		JPanel boi13 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		boi13.setAlignmentX(1f);
		boi13.setOpaque(false);
		boi13.add(Box.createHorizontalGlue());
		boi13.add(borderColorsPanel);
		JPanel boi14 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		boi14.setAlignmentX(1f);
		boi14.setOpaque(false);
		boi14.add(Box.createHorizontalGlue());
		boi14.add(new JLabel(ResImg.L_PRINT_EDITOR_RADIUS_SHORT + ": "));
		boi14.add(m_BorderRField);
		boi14.add(new IncrementPanel(m_BorderRField, 1.0));
		boi1.add(boi11);
		boi1.add(boi12);
		boi1.add(boi13);
		boi1.add(boi14);

		boi1.setPreferredSize(whxyd);
		boi1.setMaximumSize(whxyd);
		Dimension borderLabelD = new Dimension(whxyd);
		borderLabelD.height = borderLabel.getPreferredSize().height;
		borderLabel.setMinimumSize(borderLabelD);
		borderLabel.setPreferredSize(borderLabelD);
		borderLabel.setMaximumSize(borderLabelD);
		oi0.add(borderLabel);
		oi0.add(Box.createVerticalStrut(4));
		oi0.add(boi1);
		oi0.add(Box.createVerticalStrut(4));
		oi0.add(oi3);
		m_ObjectPanel.add(Box.createHorizontalStrut(16));
		m_ObjectPanel.add(oi0);
		m_ObjectPanel.add(Box.createHorizontalStrut(32));
		m_ObjectPanel.setOpaque(false);
		/* paper size panel */
		m_MarginLeftField = new RxTextField(4, 5);
		m_MarginRightField = new RxTextField(4, 5);
		m_MarginTopField = new RxTextField(4, 5);
		m_MarginBottomField = new RxTextField(4, 5);
		// Orientation choices for the paper panel.
		String orientations[] = new String[] { "PORTRAIT", "LANDSCAPE" };
		m_OrientationCombo = new JComboBox(orientations);
		/* page properties panel */
		Dimension d = m_ObjectPanel.getPreferredSize();
		// The properties panel takes the object panel's width and stretches only in height.
		JPanel middlePane = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel propertiesPane = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ObjectLabel = new JLabel(ResImg.L_PRINT_EDITOR_NO_IMAGE_SELECTED);
		m_ObjectLabel.setVisible(true);
		JPanel tposPane = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		tposPane.setAlignmentX(0.5f);
		tposPane.setOpaque(false);
		m_TextPositionPane = new TextPositionSelection();
		m_TextPositionPane.setAlignmentX(0.5f);
		m_TextPositionPane.setAlignmentY(0f);
		tposPane.add(Box.createHorizontalGlue());
		tposPane.add(m_TextPositionPane);
		tposPane.add(Box.createHorizontalGlue());
		propertiesPane.add(getLabelPanel(m_ObjectLabel));
		propertiesPane.add(Box.createVerticalStrut(4));
		m_InnerProperties = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_InnerProperties.setAlignmentX(0.5f);
		m_InnerProperties.setOpaque(false);
		m_NotCalibratedLabel = new JLabel(ResImg.MSG_PRINT_EDITOR_NOT_CALIBRATED);
		m_NotCalibratedLabel.setFont(m_NotCalibratedLabel.getFont().deriveFont(Font.BOLD));
		m_NotCalibratedLabel.setForeground(LAFConstants.DARK87);
		m_NotCalibratedLabel.setVisible(false);
		m_NotCalibratedLabel.setAlignmentX(0.5f);
		m_NotCalibratedLabel.setAlignmentY(0f);
		JLabel ol = new JLabel(RxText.L_SCALE);
		ol.setAlignmentX(0.5f);
		ol.setAlignmentY(0f);
		m_InnerProperties.add(m_NotCalibratedLabel);
		m_InnerProperties.add(m_ObjectPanel);
		m_InnerProperties.add(Box.createVerticalStrut(4));
		m_TextPositionLabel = new JLabel(ResImg.L_PRINT_EDITOR_RELATIVE_POSITION);
		m_TextPositionLabel.setAlignmentX(0.5f);
		m_TextPositionLabel.setAlignmentY(0f);
		JLabel tbl = new JLabel(ResImg.L_PRINT_EDITOR_TEXT_BOX);
		m_InnerProperties.add(getLabelPanel(tbl));
		m_InnerProperties.add(Box.createVerticalStrut(4));
		// Toggles the selected object's text boxes without removing their entries.
		action = new AbstractAction(ResImg.L_PRINT_EDITOR_SHOW_TEXT_BOX)
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				m_Selected.m_ShowTextBox = m_ShowTextBox.isSelected();
				editorPane.repaint();
			}
		};
		m_ShowTextBox = new JCheckBox(action);
		m_ShowTextBox.setAlignmentX(0.5f);
		m_ShowTextBox.setAlignmentY(0f);
		m_ShowTextBox.setSelected(true);
		m_InnerProperties.add(m_ShowTextBox);
		m_InnerProperties.add(Box.createVerticalStrut(4));
		m_InnerProperties.add(m_TextPositionLabel);
		m_InnerProperties.add(Box.createVerticalStrut(4));
		m_InnerProperties.add(tposPane);
		m_InnerProperties.add(Box.createVerticalStrut(4));
		// Chooses between moving all text entries and only the selected row with the position
		// pane.
		action = new AbstractAction(ResImg.L_PRINT_EDITOR_SET_FOR_ALL_FIELDS)
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				m_SelectPosForAll = m_SetForAll.isSelected();
			}
		};
		m_SetForAll = new JCheckBox(action);
		m_SetForAll.setAlignmentX(0.5f);
		m_SetForAll.setAlignmentY(0f);
		m_SetForAll.setSelected(true);
		m_InnerProperties.add(m_SetForAll);
		m_InnerProperties.add(Box.createVerticalStrut(4));
		JLabel tl = new JLabel(ResImg.L_PRINT_EDITOR_FONT);
		tl.setAlignmentX(0.5f);
		tl.setAlignmentY(0f);
		JPanel fontChoosePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// Registers the editor for font changes, which fontChanged applies to the selection.
		ofont = new FontSelectorPane(this, null, null, null);
		ofont.registerChangeListener(this);
		fontChoosePanel.setAlignmentX(0.5f);
		fontChoosePanel.add(ofont);
		fontChoosePanel.setBackground(LAFConstants.BACKGROUND);
		fontChoosePanel.setOpaque(false);
		m_InnerProperties.add(tl);
		m_InnerProperties.add(Box.createVerticalStrut(4));
		m_InnerProperties.add(fontChoosePanel);
		m_InnerProperties.add(Box.createVerticalStrut(8));
		JLabel al = new JLabel(ResImg.L_PRINT_EDITOR_OPACITY);
		al.setAlignmentX(0.5f);
		al.setAlignmentY(0f);
		JPanel transparencyPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		transparencyPanel.setOpaque(false);
		transparencyPanel.setAlignmentX(0.5f);
		// Opacity in percent; the listener stores it as 0 to 1 on the selection.
		m_AlphaSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 50);
		m_AlphaSlider.setOpaque(false);
		m_AlphaLabel = new JLabel("100%");
		transparencyPanel.add(m_AlphaSlider);
		transparencyPanel.add(Box.createHorizontalStrut(4));
		transparencyPanel.add(m_AlphaLabel);
		Dimension ald = new Dimension(m_AlphaLabel.getPreferredSize());
		m_AlphaLabel.setMinimumSize(ald);
		m_AlphaLabel.setPreferredSize(ald);
		m_AlphaLabel.setMaximumSize(ald);
		Dimension trd = new Dimension(9999, m_AlphaSlider.getPreferredSize().height);
		m_AlphaSlider.setPreferredSize(trd);
		m_AlphaSlider.setMaximumSize(trd);
		transparencyPanel.setPreferredSize(trd);
		transparencyPanel.setMaximumSize(trd);
		transparencyPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 16));
		m_AlphaSlider.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				int val = m_AlphaSlider.getValue();
				m_AlphaLabel.setText(val + "%");
				if (m_Selected != null)
				{
					m_Selected.m_TextBoxAlpha = val / 100d;
					editorPane.repaint();
				}
			}
		});
		m_InnerProperties.add(al);
		m_InnerProperties.add(Box.createVerticalStrut(4));
		m_InnerProperties.add(transparencyPanel);
		m_InnerProperties.add(Box.createVerticalStrut(8));
		JLabel cl = new JLabel(ResImg.L_PRINT_EDITOR_CONTENTS);
		cl.setAlignmentX(0.5f);
		cl.setAlignmentY(0f);
		// Table of text entries of the selected object; its model is replaced by resetContentTable
		// on each selection.
		m_ContentPanel = new ContentTablePanel();
		m_ContentPanel.setAlignmentX(0.5f);
		m_ContentPanel.setOpaque(false);
		m_ContentPanel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
		m_ContentTable = m_ContentPanel.getTable();
		// Selecting a row shows that entry's position in the picker; rows beyond the position
		// array are ignored.
		m_ContentTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				int row = m_ContentTable.getSelectedRow();
				if (row >= 0 && row < m_Selected.m_TextBoxPos.length)
				{
					m_TextPositionPane.setPosition(m_Selected.m_TextBoxPos[row]);
				}
			}
		});
		m_InnerProperties.add(cl);
		m_InnerProperties.add(Box.createVerticalStrut(4));
		m_InnerProperties.add(m_ContentPanel);
		m_InnerProperties.add(Box.createVerticalGlue());
		propertiesPane.add(m_InnerProperties);
		// Hidden until something is selected.
		m_InnerProperties.setVisible(false);
		propertiesPane.setBackground(LAFConstants.BACKGROUND);
		propertiesPane.setMinimumSize(d);
		propertiesPane.setPreferredSize(new Dimension(d.width, 9999));
		propertiesPane.setMaximumSize(new Dimension(d.width, 9999));
		propertiesPane.add(Box.createVerticalGlue());
		new RoundedBorder(10, 2f, LAFConstants.DARK_BLUE);
		Border outer = BorderFactory.createEmptyBorder(0, 5, 0, 5);
		propertiesPane.setBorder(outer);
		/* tooltips */
		m_XField.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_X);
		m_YField.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_Y);
		m_WField.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_WIDTH);
		m_HField.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_HEIGHT);
		m_BorderWField.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_BORDER_WIDTH);
		m_BorderHField.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_BORDER_HEIGHT);
		m_BorderRField.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_BORDER_RADIUS);
		bgcolor.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_BORDER_FILL);
		fgcolor.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_BORDER_EDGE);
		m_SetForAll.setToolTipText(ResImg.TIP_PRINT_EDITOR_APPLY_POS_FOR_ALL);
		m_TextPositionPane.setToolTipText(ResImg.TIP_PRINT_EDITOR_SET_TEXT_BOX_POS);
		/* canvas */
		editorPane = new EditorPane();
		// editorPane2 and editorPane3 are never shown; they exist only to render thumbnails and
		// output with their own flags and sizes.
		editorPane2 = new EditorPane();
		editorPane3 = new EditorPane();
		editorPane.setLayout(new BoxLayout(editorPane, BoxLayout.X_AXIS));
		editorPane.setAlignmentX(0f);
		editorPane.setAlignmentY(0f);
		editorPane.setBackground(Color.WHITE);
		editorPane.setPreferredSize(new Dimension(9999, 9999));
		editorPane.setMaximumSize(new Dimension(9999, 9999));
		// A placeholder label and glue give the box layout content; the page itself is painted
		// directly.
		editorPane.add(new JLabel(" "));
		editorPane.add(Box.createHorizontalGlue());
		JPanel right = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// Scroll increments of 10 and 100 px keep panning smooth when zoomed in.
		m_EditorScroll = new JScrollPane(editorPane);
		m_EditorScroll.getHorizontalScrollBar().setUnitIncrement(10);
		m_EditorScroll.getHorizontalScrollBar().setBlockIncrement(100);
		m_EditorScroll.getVerticalScrollBar().setUnitIncrement(10);
		m_EditorScroll.getVerticalScrollBar().setBlockIncrement(100);
		m_EditorScroll.setOpaque(false);
		m_EditorScroll.getViewport().setOpaque(false);
		m_PagesPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// Page list width follows the first toolbar group, at least 200 px.
		int pw = ftb.getPreferredSize().width + 4;
		if (pw < 200)
		{
			pw = 200;
		}
		m_PagesPanel.setPreferredSize(new Dimension(pw, 9999));
		m_PagesPanel.setOpaque(false);
		new RoundedBorder(10, 2f, LAFConstants.DARK_BLUE);
		BorderFactory.createEmptyBorder(0, 2, 0, 5);
		m_PagesPanel.setOpaque(false);
		m_PageThumbnails = new ImageList(Color.white);
		m_PageThumbnails.setBackground(Color.WHITE);
		m_PageThumbnails.setOpaque(false);
		m_PageScroll = new JScrollPane(m_PageThumbnails);
		m_PageScroll.setPreferredSize(new Dimension(pw, 9999));
		m_PageScroll.setOpaque(false);
		// Sets the thumbnail cell size once the panel has a width: 50 px narrower than the panel
		// and 100 px high.
		m_PagesPanel.addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentShown(ComponentEvent ce)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						m_PageThumbnails.setCellSize(m_PagesPanel.getWidth() - 50, 100);
						m_PagesPanel.invalidate();
						m_PagesPanel.validate();
						m_PagesPanel.revalidate();
					}
				});
			}
		});
		// Also runs once after construction, when the first layout has given the panel its size.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				m_PageThumbnails.setCellSize(m_PagesPanel.getWidth() - 50, 100);
				m_PagesPanel.invalidate();
				m_PagesPanel.validate();
				m_PagesPanel.revalidate();
			}
		});
		// Right-click removes a page; a single click switches to the clicked page.
		class ImageListMouseAdapter extends MouseAdapter
		{
			private ImageList m_List;

			public ImageListMouseAdapter(ImageList list)
			{
				m_List = list;
			}

			@Override
			public void mousePressed(MouseEvent e)
			{
				// Platforms that raise popups on press are handled the same way as on release.
				if (e.isPopupTrigger())
				{
					mouseReleased(e);
					return;
				}
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				if (e.isPopupTrigger())
				{
					final int index = m_List.locationToIndex(e.getPoint());
					// The last remaining page cannot be removed.
					if ((index >= 0) && (m_List.getModel().getSize() > 1))
					{
						JPopupMenu del = new JPopupMenu();
						JMenuItem delmi = new JMenuItem(new AbstractAction(ResImg.L_PRINT_EDITOR_REMOVE_PAGE_FROM_LAYOUT) {
							@Override
							public void actionPerformed(ActionEvent ae)
							{
								int i = JOptionPane.showConfirmDialog(m_List, ResImg.MSG_PRINT_EDITOR_REMOVE_PAGE, ResImg.L_PRINT_EDITOR_REMOVE_PAGE + " "
										+ (index + 1), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
								if (i == JOptionPane.NO_OPTION) { return; }
								// Removes the stored page and its layout at the same index, so the
								// two lists stay parallel.
								m_Pages.remove(index);
								m_Layouts.remove(index);
								// Removing the shown page switches to the page before it, or to
								// the new first page.
								if (index == m_PageNumber)
								{
									if (m_PageNumber == 0)
									{
										changePage(0);
									}
									else
									{
										changePage(m_PageNumber - 1);
									}
								}
								setThumbnails(m_Document);
							}
						});
						del.add(delmi);
						del.show(m_List, e.getX(), e.getY());
					}
					e.consume();
					return;
				}
				// The clicked thumbnail's index in the list is the page index.
				if (e.getClickCount() < 2)
				{
					Object image = m_List.getSelectedImage();
					m_List.clearSelection();
					if (image != null)
					{
						if (image instanceof CDecodedImage)
						{
							((CDecodedImage) image).setSelected(true);
							int index = m_List.getCDImages().indexOf(image);
							RxLogWriter.LOG.debug("ImgPrintEditor:Image List Mouse Listener:changing page:" + index);
							changePage(index);
						}
					}
					m_List.repaint();
				}
			}
		}
		// Both scroll bars are hidden; checkThumbnailSizes shows the vertical one when thumbnails
		// do not fit.
		m_PageThumbnails.addMouseListener(new ImageListMouseAdapter(m_PageThumbnails));
		m_PageScroll.setBorder(null);
		m_PageScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		m_PageScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		middlePane.add(right);
		middlePane.setPreferredSize(new Dimension(9999, 9999));
		middlePane.setMaximumSize(new Dimension(9999, 9999));
		middlePane.setOpaque(false);
		m_PagesPanel.setOpaque(false);
		propertiesPane.setBackground(LAFConstants.GREY1);
		toolbar.setOpaque(true);
		toolbar.setBackground(Color.WHITE);
		background.add(middlePane);
		add(background);
		contentPane.setBackground(LAFConstants.BACKGROUND);
		m_ToolsPanel = propertiesPane;
		m_ToolBarPanel = toolbar;
		m_ToolBarPanel.setPreferredSize(new Dimension(9999, 32));
	}

    /**
     * Components the host module places itself.
     */
    public JComponent getPagesPanel() {
        return m_PageScroll;
    }

    public void setPrintModule(PrintModule rc) {
        m_PrintModule = rc;
    }

    public JComponent getEditorPanel() {
        return m_EditorScroll;
    }

    public JPanel getToolsPanel() {
        return m_ToolsPanel;
    }

    public JPanel getToolBarPanel() {
        return m_ToolBarPanel;
    }

    /**
     * Stays on the last page at the end; changePage still runs and refreshes the view.
     */
    private void onNextPage() {
        int pageno = m_PageNumber;
        if (pageno < m_Pages.size() - 1) {
            pageno++;
        }
        changePage(pageno);
    }

    private void onPrevPage() {
        int pageno = m_PageNumber;
        if (pageno > 0) {
            pageno--;
        }
        changePage(pageno);
    }

    /**
     * Switches the shown page. A pending thumbnail update is done first so the page being left
     * gets an up-to-date thumbnail, then m_Layout is swapped, the snapshot retaken, the selection
     * cleared and the title, thumbnail selection and scroll position updated.
     */
    private void changePage(int pageno) {
        // Renders the old page now rather than after the swap, when the waiter would render the
        // wrong page.
        if (waitingToUpdateFlag || checkForLayoutChanges()) {
            try {
                updateWaiter.interrupt();
            } catch (Exception ex) {
            }
            waitingToUpdateFlag = false;
            updateWaiter = null;
            updateCurrentThumbnail();
        }
        m_PageNumber = pageno;
        m_Layout = m_Layouts.get(m_PageNumber);
        // A fresh snapshot of the new page, so the page switch itself is not seen as an edit.
        lastlist = new LinkedList<LayoutObject>();
        for (LayoutObject lo : m_Layout) {
            lastlist.add((LayoutObject) lo.clone());
        }

        m_Selected = null;
        editorPane.setSelected();
        editorPane.repaint();

        // Title shows "Page n/m" with 1-based n.
        RomexisToolBar.setSubToolBarTitle(RomexisToolBar.TOOLBAR_MAIN_PRINTEDITOR_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_PRINTEDITOR_HORIZONTAL_S6, ResImg.L_PRINT_EDITOR_PAGE + " " + (m_PageNumber + 1) + "/" + m_Pages.size());
        m_PageThumbnails.clearSelection();
        ((CDecodedImage) m_PageThumbnails.getCDImages().get(m_PageNumber)).setSelected(true);
        m_PagesPanel.invalidate();
        m_PagesPanel.revalidate();
        m_PagesPanel.validate();
        m_PagesPanel.repaint();
        m_PageThumbnails.repaint();
        scrollCurrentPageToView();
    }

    /**
     * Scrolls the page list after layout so the current thumbnail is visible; it moves only when
     * the thumbnail lies outside the view.
     */
    private void scrollCurrentPageToView() {
        /* scroll the page list so that the current page thumbnail is visible */
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Rectangle pageBounds = m_PageThumbnails.getCellBounds(m_PageNumber, m_PageNumber);
                if (m_PageScroll.getVerticalScrollBar() != null) {
                    Rectangle vr = m_PageScroll.getViewport().getViewRect();
                    if (!vr.contains(pageBounds)) {
                        m_PageScroll.getVerticalScrollBar().setValue(pageBounds.y);
                    }
                }
            }
        });
    }

    /**
     * Must be paired with addActionListeners around every programmatic write to the fields;
     * otherwise the write would run posact and move or rescale the object.
     */
    private void removeActionListeners() {
        m_ScaleCombo.removeActionListener(posact);
        m_XField.removeActionListener(posact);
        m_YField.removeActionListener(posact);
        m_WField.removeActionListener(posact);
        m_HField.removeActionListener(posact);
        m_BorderRField.removeActionListener(m_BorderAction);
        m_BorderWField.removeActionListener(m_BorderAction);
        m_BorderHField.removeActionListener(m_BorderAction);
    }

    private void addActionListeners() {
        m_ScaleCombo.addActionListener(posact);
        m_XField.addActionListener(posact);
        m_YField.addActionListener(posact);
        m_WField.addActionListener(posact);
        m_HField.addActionListener(posact);
        m_BorderRField.addActionListener(m_BorderAction);
        m_BorderWField.addActionListener(m_BorderAction);
        m_BorderHField.addActionListener(m_BorderAction);
    }

    /**
     * Creates the field actions. posact applies scale, position and size from the fields to the
     * selected object; m_BorderAction applies the border values.
     */
    private void addActions() {
        // Width and height edits are detected by comparing against the shown two-decimal value and
        // take precedence; otherwise scale and position are applied and the size is recomputed.
        posact = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                if (m_Selected != null) {
                    Double scale = null;
                    Double x = null;
                    Double y = null;
                    Double w = null;
                    Double h = null;
                    DecimalFormat df = new DecimalFormat("0.00");
                    // Plain parsing first; a locale-formatted value such as "1,5" falls back to
                    // DecimalFormat. Anything unparsable leaves scale null.
                    try {
                        scale = Double.parseDouble(m_ScaleCombo.getSelectedItem().toString());
                    } catch (NumberFormatException ex) {
                        try {
                            scale = df.parse(m_ScaleCombo.getSelectedItem().toString()).doubleValue();
                        } catch (Exception ex2) {
                            /* not a number. keep the old one */
                        }
                    }
                    x = m_XField.getDoubleValue();
                    y = m_YField.getDoubleValue();
                    w = m_WField.getDoubleValue();
                    h = m_HField.getDoubleValue();
                    if (scale != null || x != null || y != null) {
                        if (w != null) {
                            double curw = m_Selected.m_Width;
                            // round shown width to two decimal digits
                            String rw = df.format(curw);
                            // The current width is rounded to two decimals as shown, so an
                            // unchanged field never counts as an edit.
                            Double rcurw = null;
                            try {
                                rcurw = df.parse(rw).doubleValue();
                            } catch (ParseException e) {
                            }
                            // A width edit sets the scale that gives that width: 150 mm for a 1000
                            // px crop at 0.1 mm gives 1.5. Without a crop the width is taken as
                            // is.
                            if (rcurw != null && w.doubleValue() != rcurw.doubleValue()) {
                                // width field changed. adjust all others
                                double scale2;
                                if (m_Selected.m_CropRec == null) {
                                    // there is no relation to source image dimensions/resolution, just stretch the image and the frame
                                    m_Selected.m_Scale = 1;
                                    m_Selected.m_Width = w.doubleValue();
                                } else {
                                    // calculate new scale
                                    scale2 = w.doubleValue() / (m_Selected.m_CropRec.getWidth() * m_Selected.m_PixelSize_mm);
                                    // Same 0.1 to 50 limits as mouse scaling.
                                    if (scale2 < 0.1) {
                                        scale2 = 0.1; // do not scale too small
                                    }
                                    if (scale2 > 50) {
                                        scale2 = 50; // do not scale too large
                                    }

                                    m_Selected.m_Scale = scale2;
                                    m_Selected.m_Width = scale2 * m_Selected.m_CropRec.getWidth() * m_Selected.m_PixelSize_mm;
                                    m_Selected.m_Height = scale2 * m_Selected.m_CropRec.getHeight() * m_Selected.m_PixelSize_mm;
                                }

                                removeActionListeners();
                                m_WField.setText(df.format(m_Selected.m_Width));
                                m_HField.setText(df.format(m_Selected.m_Height));
                                m_ScaleCombo.setSelectedItem(df.format(m_Selected.m_Scale));
                                addActionListeners();
                                editorPane.repaint();
                                return;
                            }

                            double curh = m_Selected.m_Height;
                            // round shown height to two decimal digits
                            String rh = df.format(curh);
                            Double rcurh = null;
                            try {
                                rcurh = df.parse(rh).doubleValue();
                            } catch (ParseException e) {
                            }
                            // Height edits work the same way through the crop height.
                            if (rcurh != null && h != null && h.doubleValue() != rcurh.doubleValue()) {
                                // height field changed. adjust all others
                                double scale2;
                                if (m_Selected.m_CropRec == null) {
                                    // there is no relation to source image dimensions/resolution, just stretch the image and the frame
                                    m_Selected.m_Scale = 1;
                                    m_Selected.m_Height = h.doubleValue();
                                } else {
                                    // calculate new scale
                                    scale2 = h.doubleValue() / (m_Selected.m_CropRec.getHeight() * m_Selected.m_PixelSize_mm);
                                    if (scale2 < 0.1) {
                                        scale2 = 0.1; // do not scale too small
                                    }
                                    if (scale2 > 50) {
                                        scale2 = 50; // do not scale too large
                                    }

                                    m_Selected.m_Scale = scale2;
                                    m_Selected.m_Width = scale2 * m_Selected.m_CropRec.getWidth() * m_Selected.m_PixelSize_mm;
                                    m_Selected.m_Height = scale2 * m_Selected.m_CropRec.getHeight() * m_Selected.m_PixelSize_mm;
                                }
                                removeActionListeners();
                                m_WField.setDoubleValue(m_Selected.m_Width);
                                m_HField.setDoubleValue(m_Selected.m_Height);
                                m_ScaleCombo.setSelectedItem(df.format(m_Selected.m_Scale));
                                addActionListeners();
                                editorPane.repaint();
                                return;
                            }
                        }
                        // Field values are applied, then image sizes are recomputed from crop and
                        // scale; objects without a crop keep scale 1.
                        if (scale != null) {
                            m_Selected.m_Scale = scale.doubleValue();
                        }
                        if (x != null) {
                            m_Selected.m_X = x.doubleValue();
                        }
                        if (y != null) {
                            m_Selected.m_Y = y.doubleValue();
                        }
                        if (m_Selected.m_CropRec != null) {
                            m_Selected.m_Width = m_Selected.m_Scale * m_Selected.m_CropRec.getWidth() * m_Selected.m_PixelSize_mm;
                            m_Selected.m_Height = m_Selected.m_Scale * m_Selected.m_CropRec.getHeight() * m_Selected.m_PixelSize_mm;
                        } else {
                            m_Selected.m_Scale = 1;
                        }
                        // A typed position is snapped like a dragged one.
                        m_Selected.checkPosition(m_Layout);
                        removeActionListeners();
                        m_XField.setDoubleValue(m_Selected.m_X);
                        m_YField.setDoubleValue(m_Selected.m_Y);
                        m_WField.setDoubleValue(m_Selected.m_Width);
                        m_HField.setDoubleValue(m_Selected.m_Height);
                        m_ScaleCombo.setSelectedItem(df.format(m_Selected.m_Scale));
                        addActionListeners();
                        editorPane.repaint();
                    }
                }
            }
        };

        // Negative values are ignored, and each field is rewritten with the object's value.
        m_BorderAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                if (m_Selected != null) {
                    Double r = m_BorderRField.getDoubleValue();
                    Double w = m_BorderWField.getDoubleValue();
                    Double h = m_BorderHField.getDoubleValue();
                    if (r != null || w != null || h != null) {
                        if (r != null && r.doubleValue() >= 0) {
                            m_Selected.m_BorderRadius = r.doubleValue();
                        }
                        if (w != null && w.doubleValue() >= 0) {
                            m_Selected.m_BorderWidth = w.doubleValue();
                        }
                        if (h != null && h.doubleValue() >= 0) {
                            m_Selected.m_BorderHeight = h.doubleValue();
                        }
                        removeActionListeners();
                        m_BorderRField.setDoubleValue(m_Selected.m_BorderRadius);
                        m_BorderWField.setDoubleValue(m_Selected.m_BorderWidth);
                        m_BorderHField.setDoubleValue(m_Selected.m_BorderHeight);
                        addActionListeners();
                        editorPane.repaint();
                    }
                }
            }
        };
    }

    /**
     * Label panel helper shared with other dialogs.
     */
    public static JPanel getLabelPanel(JLabel tools) {
		return RomexisToolBar.getLabelPanel(tools, null, false, 100, null, 0.5f);
    }

    /**
     * Renders page pageno into the DICOM print buffer that onPrint allocated and wraps it as a
     * decoded image. The shown page and layout are restored afterwards, and the same buffer and
     * wrapper are reused for every page.
     */
    @Override
    public CDecodedImage getPrintImage(int pageno) {
        RxLogWriter.LOG.debug("ImgPrintEditor:getPrintImage:getting image for page:" + (pageno + 1));
        Graphics g = m_DICOMPrintBufferedImage.createGraphics();

        m_Layout = m_Layouts.get(pageno);
        int oldpn = m_PageNumber;
        m_PageNumber = pageno;
        // The print pane's flag makes paintInner render output and blocks screen painting
        // meanwhile.
        editorPane3.m_Printing = true;
        editorPane3.paintInner(g);
        editorPane3.m_Printing = false;
        g.dispose();
        // Restores the shown page so that later editing is unaffected.
        m_PageNumber = oldpn;
        m_Layout = m_Layouts.get(m_PageNumber);
        m_DICOMPrintCDImage.setImage(m_DICOMPrintBufferedImage);
        return (m_DICOMPrintCDImage);
    }

    /**
     * Page count for the DICOM print dialog.
     */
    @Override
    public int getNumberOfPages() {
        return (m_Layouts.size());
    }

    /**
     * The two add-page menu items; the shared action tells them apart by event source.
     */
    JMenuItem m_AddEmptyPage, m_AddCopyPage;


	/**
	 * Prints all pages. DICOM mode renders through getPrintImage into a grey buffer and a DICOM
	 * print dialog. Otherwise, depending on a setting, pages are either painted directly into a
	 * Java print job in stripes or rendered as bitmaps into a print document. m_IsPrinting and the
	 * panes' printing flags hold off thumbnails and screen painting meanwhile.
	 */
	private void onPrint(){
		CDicomAe printerAE = null;
		// DICOM printing needs a printer AE; without one nothing is printed.
		if (m_DICOMMode){
			printerAE = m_Module.getPrinterAE(this);
			if (printerAE == null || printerAE.getAe() == null){
				JOptionPane.showMessageDialog(this, ResImg.MSG_NO_PRINTER_AE_DEFINED, ResImg.ERR_NO_PRINTER_AE_DEFINED, JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		
		// Pauses the thumbnail thread for the duration of printing.
		m_IsPrinting = true;
		
		editorPane.m_Printing = true;
		editorPane2.m_Printing = true;
		editorPane3.m_Printing = true;
		
		// Force regeneration of the printed images
		for (LinkedList<LayoutObject> layout : m_Layouts){
			// Clears every cached rendering on every page so the output is painted at print
			// resolution, not scaled up from screen images.
			for (LayoutObject o : layout){
				o.m_PaintedImage = null;
				o.m_ScreenImage = null;

			}
		}
		// Resolution comes from a setting chosen by mode, default 300 dpi; 300 / 25.4 is about
		// 11.81 dots per millimetre.
		int default_dpi = RxSettings.getGN(m_DICOMMode? 504 : 503, 300);
		double dpmm = default_dpi / 25.4; // DPI to dots/mm

		RxLogWriter.LOG.debug("ImgPrintEditor:onPrint:DPI:" + default_dpi + ":dpmm:" + dpmm);

		// A 297 x 210 mm page at 11.81 dots/mm is 3507 x 2480 pixels.
		int imagew = (int) (m_PageWidth * dpmm);
		int imageh = (int) (m_PageHeight * dpmm);

		BufferedImage image = null;

		m_ProgressMonitor.setProgress(33);		
		editorPane3.m_PrintWidth = imagew;
		editorPane3.m_PrintHeight = imageh;

		// Grey buffers suit DICOM film; 12-bit mode uses 16-bit samples. An allocation failure,
		// such as running out of memory, is shown and aborts.
		if (m_DICOMMode){
			RxLogWriter.LOG.debug("ImgPrintEditor:onPrint:allocating print image:" + imagew + ":" + imageh);
			try{
				if (m_DICOM12Bit){
					image = new BufferedImage(imagew, imageh, BufferedImage.TYPE_USHORT_GRAY);
				} else {
					image = new BufferedImage(imagew, imageh, BufferedImage.TYPE_BYTE_GRAY);
				}
			} catch (Throwable ex) {
				JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(), ResImg.E_PRINT_EDITOR_PRINT_FAILED, JOptionPane.ERROR_MESSAGE);
				m_IsPrinting = false;
				return;
			}
			m_DICOMPrintBufferedImage = image;
			// Client AE title of this workstation.
			String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(m_ClientWS.getDeviceID());

			// Get source DICOM info from the images on the page
			ImageInfo imageInfo = null;
			// The last image on the shown page provides the patient and study data for the print
			// image; a page without images cannot be printed.
			for (LayoutObject o : m_Layout){
			if (o.m_Image != null)
				imageInfo = o.m_Image.getImageInfo();
			}

			if (imageInfo == null){
				JOptionPane.showMessageDialog(this, ResImg.MSG_PRINT_EDITOR_NO_IMAGE_TO_PRINT, ResImg.E_PRINT_EDITOR_PRINT_FAILED, JOptionPane.ERROR_MESSAGE);
				m_IsPrinting = false;
				return;
			}

			ImageInfo ii = new ImageInfo(imageInfo);
			// Pixel size in micrometres: 297 mm over 3507 px gives 84.7, stored as 84.
			int ps = (int) ((m_PageWidth / imagew) * 1000.0);

			ii.setPixelSize(ps);

			CImage cimage = new CImage(ii, null);
			CDecodedImage cdimage = new CDecodedImage(cimage);
			cdimage.setImage(image);
			m_DICOMPrintCDImage = cdimage;

			// The dialog calls back through this editor, as page source, for each page to print.
			DicomPrintDlg dicomPrintDlg = new DicomPrintDlg(
					m_App.getMainFrame(), this, m_BaseProxy, m_ImagingProxy, m_CPatient, m_CUser, this, printerAE, clientAeTitle);
			
			m_ProgressMonitor.close();
			
			// Margins and printable size in dots for the dialog.
			int marginLeft = (int) (m_LeftMargin * dpmm);
			int marginTop = (int) (m_TopMargin * dpmm);
			int mimagew = (int) ((m_PageWidth - m_LeftMargin - m_RightMargin) * dpmm);
			int mimageh = (int) ((m_PageHeight - m_TopMargin - m_BottomMargin) * dpmm);
			dicomPrintDlg.setMargins(new int[]{marginLeft, marginTop, mimagew, mimageh});
			dicomPrintDlg.setOrientation(m_Orientation);

			// Choose DICOM page size, if set to auto
			if (m_PageSize == 0){
				// Auto film size: the film with the smallest sum of width and height differences
				// in millimetres, skipping index 0. The page is turned to its portrait form first
				// when orientation is 1.
				double minwhd = -1;
				int minm = 0;

				double pagew = (m_Orientation == 0)? m_PageWidth : m_PageHeight;
				double pageh = (m_Orientation == 0)? m_PageHeight : m_PageWidth;

				for (int i = 1; i < DcmConstants.FILM_SIZES.length; i++){
					double filmw = DcmConstants.getFilmWidthCm(DcmConstants.FILM_SIZES[i]) * 10;
					double filmh = DcmConstants.getFilmHeightCm(DcmConstants.FILM_SIZES[i]) * 10;

					double wd = filmw - pagew;
					if (wd < 0)
						wd = -wd;

					double hd = filmh - pageh;
					if (hd < 0)
						hd = -hd;

					if (minwhd < 0 || ((wd + hd) < minwhd))
					{
						minm = i;
						minwhd = (wd + hd);
					}
				}

				RxLogWriter.LOG.debug("ImgPrintEditor:onPrint:matching page size:" + pagew + "*" + pageh + " to film size:" + DcmConstants.FILM_SIZES[minm]);
				dicomPrintDlg.setFilmBoxSize(minm);
			} else {
				dicomPrintDlg.setFilmBoxSize(m_PageSize);
			}

			dicomPrintDlg.setVisible(true);
			// A confirmed print is noted in the patient's case history.
			if (dicomPrintDlg.getReturnValue() == JOptionPane.OK_OPTION){
				if (m_DentalRecordServices != null)
					m_DentalRecordServices.insertImagePrintedCaseHistoryNote(cdimage.getCImage(), m_CUser);
			}
			// Drops the buffers so their memory can be freed before the flags are reset.
			m_DICOMPrintBufferedImage = null;
			m_DICOMPrintCDImage = null;

			image = null;
			
			editorPane.m_Printing = false;
			editorPane2.m_Printing = false;
			editorPane3.m_Printing = false;
			editorPane.repaint();		
			m_IsPrinting = false;
			return;
		}

		// Default path: the Java print service; the page is drawn in the clip bands the printer
		// requests, each band at vector quality.
		if (RxSettings.getGN(RxSettings.KEY_GN_PRINT_SEND_IN_STRIPES, 1) > 0){
			RxLogWriter.LOG.debug("ImgPrintEditor:onPrint:Printing in stripes...");
			PageFormat jpf = new PageFormat();
			Paper paper = new Paper();
			// Points per millimetre, 72 / 25.4. A landscape A4 page is 595.3 x 841.9 points on
			// portrait paper.
			double ppmm = 2.83465; // points per mm
			// Landscape keeps the paper in portrait and lets the page format rotate it.
			if (m_Orientation == 1){
				jpf.setOrientation(PageFormat.LANDSCAPE);
				paper.setSize(m_PageHeight * 2.83465, m_PageWidth * 2.83465);
				paper.setImageableArea(0, 0, m_PageHeight * 2.83465, m_PageWidth * 2.83465);
			} else {
				jpf.setOrientation(PageFormat.PORTRAIT);
				paper.setSize(m_PageWidth * 2.83465, m_PageHeight * 2.83465);
				paper.setImageableArea(0, 0, m_PageWidth * 2.83465, m_PageHeight * 2.83465);
			}
			jpf.setPaper(paper);

			PrinterJob printJob = PrinterJob.getPrinterJob();
			printJob.setJobName("Dental Suite Printout");
			PageFormat def = printJob.defaultPage();
			RxLogWriter.LOG.debug("DEFAULT:" + def.getWidth() + ":MY:" + jpf.getWidth() + ":DEF:" + def.getImageableWidth() + ":MY:" + jpf.getImageableWidth());

			// Renders each layout page into the printer graphics, one clip stripe at a time
			class TempPrintable implements Printable, Pageable {
				/**
				 * Serves every layout page as the same printable with a shared page format.
				 */
				PageFormat m_PageFormat;

				public TempPrintable(PageFormat pageFormat){
					m_PageFormat = pageFormat;
				}

				@Override
				public Printable getPrintable(int pageIndex){
					return this;
				}

				@Override
				public int getNumberOfPages(){
					return m_Layouts.size();
				}

				@Override
				public PageFormat getPageFormat(int pageIndex){
					return m_PageFormat;
				}

				/**
				 * Called once or more per page, once per clip band. Each call paints the full page
				 * through the print pane and restores the shown page.
				 */
				@Override
				public int print(Graphics g, PageFormat pageFormat, int page){
					if (page >= 0 && page < m_Layouts.size()){
						try{
							Rectangle r = g.getClipBounds();
							RxLogWriter.LOG.debug("CLIP:" + g.getClipBounds() + ":PAGEH:" + pageFormat.getImageableHeight() + ":PAGEX:" + pageFormat.getImageableX());
							AffineTransform old = ((Graphics2D) g).getTransform();
							// Band index and count; in landscape, bands whose clip does not start
							// at the top are shifted by the clip's y, to the left or right
							// depending on whether the clip begins within the first band width.
							int strip = r.x / r.width;
							int maxstrip = (int) (pageFormat.getWidth() / r.width);
							if (pageFormat.getOrientation() == PageFormat.PORTRAIT){
								strip = r.y / r.height;
								maxstrip = (int) (pageFormat.getHeight() / r.height);
							} else if (r.y != 0){
								if (r.x - r.width < 0){
									((Graphics2D) g).translate(-r.y, r.y);
								} else {
									((Graphics2D) g).translate(r.y, r.y);
								}
							}
							m_ProgressMonitor.setNote(ResImg.MSG_PRINT_EDITOR_RENDERING_PAGE + " " + (page + 1));
							m_Layout = m_Layouts.get(page);
							int oldpn = m_PageNumber;
							m_PageNumber = page;
							// The print pane renders at the page format size in points, so
							// paintInner's scale becomes points per millimetre.
							editorPane3.m_PrintHeight = (int) pageFormat.getHeight();
							editorPane3.m_PrintWidth = (int) pageFormat.getWidth();
							editorPane3.m_Printing = true;
							editorPane3.m_SmallPrinting = false;
							editorPane3.paintInner(g);
							// The graphics transform is reset after each band so that the next
							// band starts clean.
							m_PageNumber = oldpn;
							((Graphics2D) g).setTransform(old);
						} catch (Exception e) {
							RxLogWriter.LOG.catching(e);
						}
						return Printable.PAGE_EXISTS;
					}
					return Printable.NO_SUCH_PAGE;
				}
			}

			TempPrintable tp = new TempPrintable(jpf);
			printJob.setPrintable(tp, jpf);
			printJob.setPageable(tp);
			// Printing happens only when the user confirms the print dialog.
			if (printJob.printDialog()){
				try{
					printJob.print();
					m_ProgressMonitor.close();
				} catch (Exception PrintException) {
					PrintException.printStackTrace(System.out);
				}
			}

			// Puts the shown page back and ends output mode for all panes.
			m_Layout = m_Layouts.get(m_PageNumber);
			editorPane.m_Printing = false;
			editorPane2.m_Printing = false;
			editorPane3.m_Printing = false;
			editorPane.repaint();
		} else {
			// Alternative path: each page becomes one bitmap placed full-page in a print document.
			RxLogWriter.LOG.debug("ImgPrintEditor:onPrint:Printing as one image...");
			PFDocument document = new PFDocument();
			for (int pageno = 0; pageno < m_Layouts.size(); pageno++){
				try{
					// A fresh RGB bitmap per page; an allocation failure aborts with a message.
					image = new BufferedImage(imagew, imageh, BufferedImage.TYPE_3BYTE_BGR);
				} catch (Throwable ex) {
					JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(), ResImg.E_PRINT_EDITOR_PRINT_FAILED, JOptionPane.ERROR_MESSAGE);
					m_IsPrinting = false;
					return;
				}
				Graphics g = image.createGraphics();
				m_Layout = m_Layouts.get(pageno);
				int oldpn = m_PageNumber;
				m_PageNumber = pageno;
				editorPane3.m_PrintWidth = imagew;
				editorPane3.m_PrintHeight = imageh;
				editorPane3.m_Printing = true;
				editorPane3.m_SmallPrinting = false;
				editorPane3.paintInner(g);
				g.dispose();
				m_PageNumber = oldpn;

				PFPage page = new PFPage();
				document.addPage(page);
				PFPageFormat pageFormat = page.getPageFormat();
				// Orientation 1 is landscape, as in the other paths.
				if (m_Orientation == 1){
					pageFormat.setPageOrientation(1);
				} else {
					pageFormat.setPageOrientation(0);
				}

				// Page size is kept in mm, convert via cm to inch units
				PFCmUnit pagewcm = new PFCmUnit(m_PageWidth / 10.0);
				// The page size is kept in mm and goes through cm units into inch units: 297 mm is
				// 29.7 cm.
				PFInchUnit pagew = new PFInchUnit();
				pagew.setPoints(pagewcm.getPoints());
				PFCmUnit pagehcm = new PFCmUnit(m_PageHeight / 10.0);
				PFInchUnit pageh = new PFInchUnit();
				pageh.setPoints(pagehcm.getPoints());
				pageFormat.setPageSize(new PFSize(pagew, pageh));
				pageFormat.setBottomMargin(new PFInchUnit(0.0));
				pageFormat.setTopMargin(new PFInchUnit(0.0));
				pageFormat.setLeftMargin(new PFInchUnit(0.0));
				pageFormat.setRightMargin(new PFInchUnit(0.0));
				page.setPageFormat(pageFormat);
				pageFormat = page.getPageFormat();
				PFSize ps = pageFormat.getPageSize();
				ps.getHeight();
				ps.getWidth();

				m_ProgressMonitor.setProgress(66);
				m_ProgressMonitor.setNote(ResImg.MSG_PRINT_EDITOR_SENDING_TO_PRINTER);

				// The bitmap fills the page from the corner with zero margins, since the margins
				// are already part of the rendered page.
				PFImage pfimage = new PFImage();
				pfimage.setBufferedImage(image);
				pfimage.setSize(new PFSize(pagew, pageh));
				PFPoint imagePos = new PFPoint(new PFInchUnit(0.0), new PFInchUnit(0.0));
				pfimage.setPosition(imagePos);
				page.add(pfimage);
			}
			// Only the print dialog is shown; the page dialog is skipped because the layout sets
			// the size.
			document.setDocumentName("Dental Suite Printout");
			document.showPageDialog(false);
			document.showPrintDialog(true);
			RxLogWriter.LOG.debug("ImgPrintEditor:onPrint:printing...");
			document.print();
			document = null;

			m_Layout = m_Layouts.get(m_PageNumber);
			editorPane.m_Printing = false;
			editorPane2.m_Printing = false;
			editorPane3.m_Printing = false;
			editorPane.repaint();
		}

		// Drops the print-resolution caches of the shown page so screen painting regenerates at
		// screen size.
		for (LayoutObject o : m_Layout){
			o.m_PaintedImage = null;
			o.m_ScreenImage = null;
		}
		image = null;
		m_IsPrinting = false;
	}

	/**
	 * Toggles crop mode of the selected image. Outside crop mode the object's position is the
	 * crop's top-left; inside, it is the image's top-left. Entering subtracts the crop origin in
	 * mm and leaving adds it: a 200 px origin at 0.1 mm and scale 1.5 moves 30 mm.
	 */
	private void onCrop(){
		if (m_ButtonCrop.isSelected() && m_Selected.m_Image != null) {
			if (m_Selected.m_ExistingCrop){
				m_Selected.m_X -= m_Selected.m_CropRec.x * m_Selected.m_PixelSize_mm * m_Selected.m_Scale;
				m_Selected.m_Y -= m_Selected.m_CropRec.y * m_Selected.m_PixelSize_mm * m_Selected.m_Scale;
				editorPane.setSelected();
			}
			m_Selected.m_CropMode = true;
			// An object without a crop starts from the image's print crop rectangle.
			if (m_Selected.m_CropRec == null){
				Rectangle precrop = m_Selected.m_Image.getCropRectangle();
				m_Selected.m_CropRec = new Rectangle2D.Double(precrop.x, precrop.y, precrop.width, precrop.height);
			}
			
			editorPane.repaint();
		} else if (m_ButtonCrop.isSelected() && m_Selected.m_Image == null){
			m_ButtonCrop.setSelected(false);
		} else {
			if (m_Selected.m_CropMode){
				m_Selected.m_X += m_Selected.m_CropRec.x * m_Selected.m_PixelSize_mm * m_Selected.m_Scale;
				m_Selected.m_Y += m_Selected.m_CropRec.y * m_Selected.m_PixelSize_mm * m_Selected.m_Scale;
				editorPane.setSelected();
			}
			m_Selected.m_CropMode = false;
			editorPane.repaint();
		}		
	}

	/**
	 * Shows or hides the page list with the toggle button.
	 */
	private void onShowPages(){
		m_PagesPanel.setVisible(m_ButtonShowPages.isSelected());
	}

	/**
	 * Clears the caches so the next paint redraws the image with the new annotation and
	 * measurement settings.
	 */
	private void onShowAnno(){
		m_Selected.m_ShowAnnotations = m_ButtonShowAnnotations.isSelected();
		m_Selected.m_ShowMeasurements = m_ButtonShowMeasurements.isSelected();
		m_Selected.m_PaintedImage = null;
		m_Selected.m_ScreenImage = null;
		editorPane.repaint();
	}
	
	/**
	 * Lists the templates of the current mode, in a menu whose entries load or delete them; the
	 * first disabled entry states the purpose.
	 */
	private void onShowTemplates(final boolean delete, Component source) {
		JPopupMenu pop = new JPopupMenu();   // Create popup menu
		
		if (delete) {
			JMenuItem i = new JMenuItem(ResImg.L_PRINT_EDITOR_TEMPLATE_DELETE);   // If in "delete  mode"
			i.setEnabled(false);
			pop.add(i);       // Add delete text into the menu, disabled
		} else {
			JMenuItem i = new JMenuItem(ResImg.L_PRINT_EDITOR_TEMPLATE_SELECT);   // If in "select mode"
			i.setEnabled(false);    // Add select text into the menu, disabled 
			pop.add(i);
		}
		
		pop.addSeparator();
		
		for (final ImgPrintEditorDocument doc : m_Documents) {
			// A template belongs to DICOM or paper mode by its first page's flag, and only
			// matching ones are listed.
			if ((m_DICOMMode && !doc.m_Pages.getFirst().m_DICOMMode) || (!m_DICOMMode && doc.m_Pages.getFirst().m_DICOMMode))
				continue;
			
			AbstractAction getSelected = new AbstractAction(doc.getName()) {  // "Action" to execute on the menu item
				public void actionPerformed(ActionEvent ae) {  // The action to execute
					JMenuItem it = (JMenuItem)ae.getSource();  // The chosen menu item
					
					for (ImgPrintEditorDocument doc : m_Documents) {   // Iterate over all documents
						// Entries are matched back to templates by name; the first template with
						// that name is used.
						if (!it.getText().equals(doc.getName()))   // If the document is not identified by the menu item
							continue;  // Continue in for loop
						if (!delete) {  // If we are not deleting
							setCurrentDocumentFromStored(doc);  // Get the document and store it as current
							repaint();       // Update the GUI
						} else {     // If in delete mode
							// Deletion is confirmed, then all remaining templates are written
							// back.
							int i = JOptionPane.showConfirmDialog(pop, null, ResImg.MSG_PRINT_EDITOR_TEMPLATE_DELETE + " " + doc.getName() + " ?", JOptionPane.YES_NO_OPTION);  // Ask user for confirmation for delete
							if (i != JOptionPane.YES_OPTION)  // If not confirmed
								return;  // Return
							
							m_Documents.remove(doc);  // Else delete
							onSaveLayout(null, false);  // Store the remaining templates
						}
						break;  // Exit the iteration
					}
				}
			};
				
			JMenuItem i = new JMenuItem(getSelected);  // Create menu item with the action
			pop.add(i);  // Add menu item
		}
		
		RxLogWriter.LOG.debug("LOCATION:" + source.getLocation());
		if (source.isShowing()) {  // Show the popup menu
			RxLogWriter.LOG.debug("LOCATION ON SCREEN:" + source.getLocationOnScreen());
			pop.show(source, 16, 16);
		} else {
			JPanel p = (JPanel)((JComponent)source).getClientProperty("Romexis.TextButtonPanel");
			RxLogWriter.LOG.debug("LOCATION ON SCREEN:" + p.getLocationOnScreen());
			pop.show(p, 16, 16);
		}
	}
	
	// Used to set the appropriate document to use as the current one in the editor
	private void setCurrentDocumentFromStored(ImgPrintEditorDocument doc) {
		// Loads a template document: collects the images placed on all current pages, rebuilds
		// each stored page, and lets the rebuild fill matching slots. Images left over go onto the
		// first page. The page size, margins and bands keep the values of the last stored page.
		LinkedList<CDecodedImage> images = new LinkedList<CDecodedImage>();
		Hashtable<Integer, LayoutObject> lobs = new Hashtable<Integer, LayoutObject>();  // Images and their respective layout object
		
		// Images of every current page, keyed by image ID with their layout object; an image
		// placed twice keeps its last object.
		for (LinkedList<LayoutObject> layout : m_Layouts) {  // Construct a hashtable with the layoutobject and an image
			for (LayoutObject o : layout) {
				if (o.m_Image != null) {
					images.add(o.m_Image);
					lobs.put(new Integer(o.m_Image.getImageID()), o);
				}
			}
		}
		
		RxLogWriter.LOG.debug("ImgPrintEditor:setCurrentDocumentFromStored:" + doc.getName() + ":images:" + images.size() + ":lobs:" + lobs.size());
		
		// The template's own page list becomes the editor's page list.
		m_Document = doc;
		m_Pages = doc.m_Pages;
		m_PageNumber = 0; // First page
		
		// Each stored page is rebuilt into m_Layout and collected; matched images are taken off
		// the list.
		m_Layouts = new LinkedList<LinkedList<LayoutObject>>();
		for (ImgPrintEditorPage page : doc.m_Pages) {  // For all pages in the document
			setCurrentPageFromStored(page, images);       // Put the page as the current page
			m_Layouts.add(m_Layout);  // Add the layout to the list of layouts for the document
		}
		
		m_PageNumber = 0; // Set back the page number to zero
		// The first page becomes current; leftover images are added to it.
		m_Layout = m_Layouts.get(m_PageNumber);    // Get the layout for the page
		
		
		//Place unassigned images
		
		RxLogWriter.LOG.debug("ImgPrintEditor:images unassigned:" + images.size());
		
		if (!images.isEmpty()) {  // If there are images that were not attached in the custom layout for the document
			LinkedList<CDecodedImage> imagesWithoutSlots = new LinkedList<CDecodedImage>();
			
			for (CDecodedImage image : images) {  // Put unassigned images back on the current page
				// Images that found no slot keep their previous layout object and its geometry.
				LayoutObject o = lobs.get(new Integer(image.getImageID()));
				
				if (o == null || o.m_Image == null) {
					RxLogWriter.LOG.debug("ImgPrintEditor:iImgPrintEditor:setCurrentDocumentFromStored:no image in slot:" + image.getImageID() + ":" + o);
				} else if (o.m_Image != image) {
					RxLogWriter.LOG.debug("ImgPrintEditor:iImgPrintEditor:setCurrentDocumentFromStored:slot image is different:" + image.getImageID() + ":" + o.m_Image + ":" + image);
				} else {
					
					m_Layout.add(o);  // Add to the layout
					
					// Positions copied from the main frame are kept; otherwise the image is fitted
					// and then laid out with the other unplaced images.
					if (m_ImagesArranged) {
						RxLogWriter.LOG.debug("using 2d module layout for image:" + image.getImageID());  // Images already arranged, keep their position
					} else {
						RxLogWriter.LOG.debug("no slot for image:" + image.getImageID());  // Image has no slot in the stored layout
						
						scaleToFit(o);   // Without a slot set up, scale it to fit
						o.m_SnapToObjects = true;   // Snap to objects
						o.checkPosition(m_Layout);  // Adjust the position based on other objects
						imagesWithoutSlots.add(image);   // Add to unassigned list
					}
				}
			}
			
			// Places the fitted images side by side across the first page.
			if (imagesWithoutSlots.size() > 0) {  // If there are images that have not been placed
				layoutImagesWithoutSlots(lobs, imagesWithoutSlots); // Lay them out
			}
			
			// The main frame arrangement applies only to the first load.
			m_ImagesArranged = false;  // Reset the images arranged flag
		}

		// Renders thumbnails for all new pages.
		setThumbnails(doc);  // Set the thumbnails for the current document
		RomexisToolBar.setSubToolBarTitle(RomexisToolBar.TOOLBAR_MAIN_PRINTEDITOR_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_PRINTEDITOR_HORIZONTAL_S6, ResImg.L_PRINT_EDITOR_PAGE + " " + (m_PageNumber + 1) + "/" + m_Pages.size());
	}
	
	// Scales the images that have no slot in the stored layout and places them side by side on the page
	private void layoutImagesWithoutSlots(Hashtable<Integer, LayoutObject> lobs, LinkedList<CDecodedImage> imagesWithoutSlots) {
		
		// Column width per image and printable height in whole mm. Two images in a 277 mm wide
		// area get columns of 139 mm each.
		int p1 = (int)((m_PageWidth - m_LeftMargin - m_RightMargin) / (double)imagesWithoutSlots.size() + 0.5);
		int p2 = (int)(m_PageHeight - m_TopMargin - m_BottomMargin - m_FooterHeight - m_HeaderHeight + 0.5);
		// Start x centres the columns: 10 + (277 - 278) / 2 gives 9.
		int px = (int)(m_LeftMargin + ((m_PageWidth - m_LeftMargin - m_RightMargin) - p1 * imagesWithoutSlots.size()) / 2);
		int imgWTotal = 0;
		
		for (CDecodedImage image : imagesWithoutSlots){  // Layout images on the current page
			LayoutObject o = lobs.get(new Integer(image.getImageID()));
			if (o != null && o.m_Image != null) {
				double w = o.m_Image.getWidth();  // Width and height
				double h = o.m_Image.getHeight();
				
				if (o.m_CropRec != null) {     // If cropping, change these values
					w = o.m_CropRec.getWidth();
					h = o.m_CropRec.getHeight();
				}
				
				if(o.m_Image.imageCropEnabled()) {
					Rectangle rect = o.m_Image.getImageCrop();
					if(rect!= null) {
						w = rect.width;
						h = rect.height;
					}
				}
				
				// Fits each image into its column and the printable height with its aspect kept: a
				// 1000 x 1000 px image at 0.1 mm in a 139 x 139 mm cell gets scale 1.39.
				double scalex = (double)p1 / (w * o.m_PixelSize_mm);  // Scale applicable factor for x
				double scaley = (double)p2 / (h * o.m_PixelSize_mm);  // Scale applicable factor for y
				o.m_Scale = Math.min(scalex, scaley);  // Scale to fit (choose the smallest factor)
				
				o.m_Width = (o.m_PixelSize_mm * w * o.m_Scale);  // Width of the image laid out
				o.m_Height = o.m_PixelSize_mm * h * o.m_Scale;   // Height of the image laid out
				// Centred vertically on the whole page, bands included.
				o.m_Y = (m_PageHeight - o.m_Height) / 2;   // Y Position
				
				// A single image is centred horizontally; several follow each other from the start
				// x.
				if (imagesWithoutSlots.size() == 1) {
					o.m_X = (m_PageWidth - (o.m_Width * imagesWithoutSlots.size())) / 2;   // X position on the page if a single image
				} else {                        // If we are not laying out a single image
					o.m_X = px;   // X Position for multiple images
				}
				
				// Next image starts where this one ends.
				px = (int)(o.m_X + o.m_Width);      // Increment image X position
				imgWTotal += o.m_Width;             // Increment total image width
			}
		}

		// The leftover width divided by the count is added to every image's x; each image moves by
		// the same amount.
		if (imagesWithoutSlots.size() > 1) {  // If we have more than one image 
			int p3 = (int)((m_PageWidth - m_LeftMargin - m_RightMargin - imgWTotal) / (double)imagesWithoutSlots.size() + 0.5);  // Compute the spacing added to each image
			
			for (CDecodedImage image : imagesWithoutSlots){  // For all images
				LayoutObject o = lobs.get(new Integer(image.getImageID()));   // Get the layout object from the hash table
				if (o != null && o.m_Image != null) {  // If we have an image
					o.m_X += p3; // Increment the image X position
				}
			}
		}
	}
	
	// Applies the settings of a stored page and rebuilds its layout, assigning matching images from the given list
	private void setCurrentPageFromStored(ImgPrintEditorPage p, LinkedList<CDecodedImage> images) {
		// Copies the stored page's settings into the editor fields, which are shared by all pages.
		m_BottomMargin = p.getBottomMargin();
		m_FooterHeight = p.getFooterHeight();
		m_HeaderHeight = p.getHeaderHeight();
		m_LeftMargin = p.getLeftMargin();
		m_Orientation = p.getOrientation();
		m_PageHeight = p.getPageHeight();
		m_PageSize = p.getPageSize();
		m_PageWidth = p.getPageWidth();
		m_RightMargin = p.getRightMargin();
		m_ShowFooter = p.getShowFooter();
		m_ShowHeader = p.getShowHeader();
		m_TopMargin = p.getTopMargin();
		m_PageBackground = p.getBackground();
		
		// Builds a fresh object list for this page; the caller collects it into m_Layouts.
		m_Layout = new LinkedList<LayoutObject>();
		
		for (ImgPrintEditorLayout l : p.getLayout()) {  // Get layout from Layout objects
			// Objects come back without images; stored crop and scale are overwritten when a
			// matching image is found.
			LayoutObject o = new LayoutObject(null, this);
			o.setFromSaveObject(l);
			o.m_Scale = 1;
			
			CDecodedImage remove = null;
			
			if (images != null) {  // If there are images 
				CDecodedImage image, mimage = null;
				
				Iterator<CDecodedImage> iterator;
				
				// First choice is an image with the same type and the same snapshot subtype.
				boolean subtypematch = false;
				for (iterator = images.iterator(); iterator.hasNext(); ) {
					image = iterator.next();
					if (o.m_ImageType == image.getImageType()) {
						if (o.m_ImageSubType > 0 && o.m_ImageSubType == image.getCImage().getIntAttrib(CImage.AT_SNAPSHOT_TYPE)) {  // Subtype attribute of the image
							subtypematch = true;
							mimage = image;
							break;
						}
					}
				}
				
				// Otherwise the first image of the same type is taken.
				if (!subtypematch)
					for (iterator = images.iterator(); iterator.hasNext(); ) {
						image = iterator.next();
						if (o.m_ImageType == image.getImageType()) {  // If the image belongs to the layout object
							mimage = image;   // Mark as match
							break;            // break the processing
						}	
					}
				
				if (mimage != null) { // If we found a match
					remove = mimage;  // Mark as match and 
					
					o.m_Image = mimage;
					// Pixel size and a crop starting at 0,0 that covers the full image, or the
					// size of its own crop.
					o.m_PixelSize_mm = mimage.getCImage().getCalibScale();
					o.m_CropRec = new Rectangle2D.Double(0,0,mimage.getWidth(), mimage.getHeight());
					
					if(mimage.imageCropEnabled()) {
						Rectangle rect = mimage.getImageCrop();
						if(rect!= null) {
							o.m_CropRec = new Rectangle2D.Double(0,0,rect.getWidth(), rect.getHeight());
						}
					}
					
					// Scale the image to fit its box, using the smaller of the two factors
					 if (o.m_ScaleWithBox) {            
						// Fits the whole image into the slot: a 100 x 80 mm slot and a 200 x 100
						// mm image give min(0.5, 0.8) = 0.5.
						double imagew_in_mm = mimage.getWidth() * o.m_PixelSize_mm;
						double imageh_in_mm = mimage.getHeight() * o.m_PixelSize_mm;
						
						double scale1 = o.m_Width / imagew_in_mm;
						double scale2 = o.m_Height / imageh_in_mm;
						o.m_Scale = Math.min(scale1,scale2);
					} else {
						o.m_Scale = 1.0;
					}
				}
			}

			
			// Each image fills at most one slot, so it is taken off the list. Slots that stay
			// empty lose their stored crop.
			if (remove != null) {
				images.remove(remove);
			} else {
				o.m_CropRec = null;
			}
			m_Layout.add(o);
			
            // Header and footer references move to this page's objects, so resizeHeaderAndFooter
            // and page setup act on them.
            if (o.m_HeaderPos == 1) header1 = o;
            if (o.m_HeaderPos == 2) header2 = o;  
            if (o.m_HeaderPos == 3) header3 = o;  
                     
            if (o.m_FooterPos == 1) footer1 = o;  
            if (o.m_FooterPos == 2) footer2 = o;  
            if (o.m_FooterPos == 3) footer3 = o;        
                    
		}
	}
	
	/**
	 * Snapshot of the shown page for saving: the save form of each object plus the editor's page
	 * settings.
	 */
	private ImgPrintEditorPage getCurrentPageObject() {   // Get layout for the selected page
		LinkedList<ImgPrintEditorLayout> layoutObjects = new LinkedList<ImgPrintEditorLayout>();   // Save objects of the layout
		
		for (LayoutObject o : m_Layout) {   // For every layout object
			layoutObjects.add(o.getSaveObject());    // Add its save object to the list stored in the page
		}
		
		ImgPrintEditorPage p = new ImgPrintEditorPage();  // Create page
		
		p.setBottomMargin(m_BottomMargin);   // Settings for the page
		p.setDICOMMode(m_DICOMMode);
		p.setFooterHeight(m_FooterHeight);
		p.setHeaderHeight(m_HeaderHeight);
		p.setLayout(layoutObjects);
		p.setLeftMargin(m_LeftMargin);
		p.setOrientation(m_Orientation);
		p.setPageHeight(m_PageHeight);
		p.setPageSize(m_PageSize);
		p.setPageWidth(m_PageWidth);
		p.setRightMargin(m_RightMargin);
		p.setShowFooter(m_ShowFooter);
		p.setShowHeader(m_ShowHeader);
		p.setTopMargin(m_TopMargin);
		p.setPageNumber(m_PageNumber);
		p.setBackground(m_PageBackground);
		return p;
	}
	
	/**
	 * Builds the document from all pages: saves each layout as a page object, replaces m_Pages
	 * with the new list, and restores the shown page. At least one page is saved even if the page
	 * list is empty.
	 */
	private ImgPrintEditorDocument getCurrentDocumentObject() {
		
		LinkedList<ImgPrintEditorPage> newPages = new LinkedList<ImgPrintEditorPage>();    // Pages of the document
		int pages = 1;	// At least one page
		if (m_Pages != null && !m_Pages.isEmpty())   // If we have pages 
			pages = m_Pages.size();                  // Set the number of pages		
		
		int oldpn = m_PageNumber;					// Save current set page number
		m_PageNumber = 0;                           // For each page, starting with the first one
		// Every page gets the same page settings, since these are kept once for the editor.
		while(m_PageNumber < pages) {
			m_Layout = m_Layouts.get(m_PageNumber);
			ImgPrintEditorPage p = getCurrentPageObject();   // Get the page object
			newPages.add(p);        // Add it to the list
			m_PageNumber++;
		}
		// The new page list replaces the old one and is set on the document.
		m_Pages = newPages;     // Replace the pages
		if(m_Document == null) {
			m_Document = new ImgPrintEditorDocument();   // Create a new document
		}
		m_Document.setPages(m_Pages);           // Set its pages
		m_PageNumber = oldpn;
		m_Layout = m_Layouts.get(m_PageNumber); // Restore the layout of the current page
		return m_Document;      // Return the document
	}
	
	// Stores all templates, optionally adding the current document under the given name
	private void onSaveLayout(String name, boolean addcurrent) {
		// Adds the current layout as a template under name, replacing a template of the same name
		// after confirmation; false only writes the template list again.
		if (addcurrent) {
			ImgPrintEditorDocument remove = null;
			for (ImgPrintEditorDocument doc : m_Documents) {  // For all the documents in the print editor
				if (doc.getName().equals(name)) {   // If the name of the document is the same as currently saving
					int i = JOptionPane.showConfirmDialog(this, ResImg.MSG_PRINT_EDITOR_REPLACE_TEMPLATE, name + " " + ResImg.MSG_PRINT_EDITOR_TEMPLATE_EXISTS , JOptionPane.YES_NO_OPTION);  // Ask user if he wants to replace print template
					if(i != JOptionPane.YES_OPTION)  // If not confirmed
						return;  // Return
					remove = doc;
					break;
				}
			}
			if(remove != null) {   // Remove and add the document
				m_Documents.remove(remove);
			}
			
			// A null m_Document forces a new document object, so that the stored template does not
			// share the object being edited.
			ImgPrintEditorDocument curdoc = m_Document; // Save current document 
			m_Document = null;  // Force the new document to be created
			final ImgPrintEditorDocument doc = getCurrentDocumentObject();  // Get the current layout for the page as an object 
			doc.setName(name);  // Save name
			
			m_Documents.add(doc);   // Add the document to the available layout documents
			m_Document = curdoc;  // Assign current document
		}
		
		File xmlFile = null;         			 // Save the layouts as an XML document
		FileOutputStream xmlStream = null;  
	
		XMLEncoder e = null;

		try {
			// XMLEncoder writes the whole template list to a temporary file.
			xmlFile = File.createTempFile("print_layouts", "xml");  // Save the layouts as an XML file
			xmlStream = new FileOutputStream(xmlFile);
			e = new XMLEncoder(new BufferedOutputStream(xmlStream));
			
			e.writeObject(m_Documents);  // Write the document
			e.close();
		} catch (IOException ioe) {
			RxLogWriter.LOG.error("Things not going as planned.");
			RxLogWriter.LOG.catching(ioe);
		} finally {
			// A failure while closing is ignored; the upload below works from whatever was
			// written.
			try {
				if (xmlStream != null)      // If we have an xml file, close it
					xmlStream.close();
			} catch (IOException ioe) {
				// if this fails, we really want to ignore it
			}
		}

		try {
			// Reads the file back and removes it before uploading.
			byte[] filebytes = getBytesFromFile(xmlFile);     // Save using getBytesFromFile
			xmlFile.delete();
			// Uploads the XML as a system file that readLayouts fetches again.
			m_BaseProxy.saveSysFile("print_layouts.xml", filebytes);   // Save xml file using baseProxy
			
		} catch (Exception ee) {
			RxLogWriter.LOG.debug("ImgPrintEditor:Unable to save layouts:" + ee);
		}
	}
	// Read the layouts as a linkedlist of imagePrinteditorDocuments from the remote baseProxy
	private void readLayouts() {          
		// Fetches and decodes the stored templates, converts the older page-list format, and
		// applies the mode's default template. Without one, the current layout is made into a
		// one-page document. Any fetch or decode error leaves the list empty, which counts as no
		// templates.
		LinkedList<ImgPrintEditorDocument> docs =  new LinkedList<ImgPrintEditorDocument>(); 
		LinkedList<ImgPrintEditorPage> pages =  new LinkedList<ImgPrintEditorPage>(); 
		
		LinkedList<?> list = new LinkedList<Object>();
		ObjectInputStream objStream=null;

		ByteArrayInputStream inBStream=null;
		byte[] stream=null;
		
		try  {
			stream = m_BaseProxy.getSysFile("print_layouts.xml");
		} catch (Exception e1)  {

		}

		if (stream != null)
			try {
				inBStream = new ByteArrayInputStream(stream);
				XMLDecoder d = new XMLDecoder(new BufferedInputStream(inBStream));
				list = (LinkedList)d.readObject();
				d.close();
			} catch (Exception e) {
				
			}
		
		boolean set = false;
		
		// Makes sure the current page is in m_Layouts before any template replaces it.
		if(m_Layouts == null || m_Layouts.isEmpty()) {   //no default layout yet
			m_Layouts = new LinkedList<LinkedList<LayoutObject>>();   // Set the layout objects to an empty linked list
			m_Layouts.add(m_Layout);									// Add as default layout
		}
		
		if (!list.isEmpty()) { // If the saved list has something
			
			// Older files hold a list of pages; each becomes a one-page document named after the
			// page.
			if(list.getFirst() instanceof ImgPrintEditorPage) {   //older xml structure compatibility
				docs = new LinkedList<ImgPrintEditorDocument>();
				pages = (LinkedList<ImgPrintEditorPage>)list;
				
				for(ImgPrintEditorPage page : pages) {   // For every print template page
					RxLogWriter.LOG.debug("ImgPrintEditor:readLayouts:old format xml conversion:" + page.getName());  //Display the page name in the log
					ImgPrintEditorDocument nd = new ImgPrintEditorDocument();  // Create a new document  
					nd.setName(page.getName());   // Use the page name as document name
					LinkedList<ImgPrintEditorPage> pl = new LinkedList<ImgPrintEditorPage>();  // Create page list
					pl.add(page);                                     // Add the page
					nd.setPages(pl);                                  // Set the page list
					docs.add(nd);                                     // Add the document
				}
				m_Documents = docs;                                   // Use the converted documents
			} else if(list.getFirst() instanceof ImgPrintEditorDocument) {
				//newstructure
				m_Documents =(LinkedList<ImgPrintEditorDocument>) list;
			}
			
			// Applies the first template called "Default" or "Default DICOM", according to mode.
			for (ImgPrintEditorDocument doc : m_Documents) {
				if (!m_DICOMMode) {  // If not in DICOM mode
					if (doc.getName().equals("Default")) {
						setCurrentDocumentFromStored(doc);
						set = true;
						break;
					}
				} else {             // If in DICOM mode
					if (doc.getName().equals("Default DICOM")) {
						setCurrentDocumentFromStored(doc);
						set = true;
						break;
					}
				}
			}
		}

		// Without a stored default, the current layout becomes the document, which also creates
		// its thumbnails.
		if (!set) { 
			m_PageNumber = 0;
			setCurrentDocumentFromStored(getCurrentDocumentObject());
		}
		
		repaint();
	}
	
	/**
	 * Re-renders the thumbnails of the listed pages and replaces them in the list. It stops at the
	 * first page that cannot be rendered, for example while output is being printed.
	 */
	private void updateThumbnails(int[] pages) {
		// Keeps the polling thread from reacting to the m_Layout swaps below.
		cancelUpdateFlag = true;  // Set while the thumbnails are being rebuilt
		
		ArrayList cdis = m_PageThumbnails.getCDImages();
		LinkedList<LayoutObject> curlayout = m_Layout;
		for(int page : pages) {
			m_Layout = m_Layouts.get(page);
			// Page numbers passed to onSavePrint are 1-based.
			CDecodedImage cdi = onSavePrint(null, true, page + 1);
			if(cdi == null) {
				cancelUpdateFlag = false;
				return;  //after page error
			}
			if(page == m_PageNumber) {
				cdi.setSelected(true);
			}
			// Replaces in place, so the thumbnail index stays the page index.
			cdis.remove(page);
			cdis.add(page, cdi);
		}
		m_PageThumbnails.setImages(cdis, true);
		m_PageThumbnails.repaint();
		// Restores the shown page after the loop.
		m_Layout = curlayout;

		checkThumbnailSizes();
		
		cancelUpdateFlag = false;
	}


	/**
	 * Shows the page list's vertical scroll bar only when the thumbnails need it. Cells 100 px
	 * high count 120 px each plus 80 px, so 5 pages need 680 px; a 600 px view gets the bar.
	 */
	public void checkThumbnailSizes() {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				Dimension ts = m_PageThumbnails.getCellSize();
				Dimension es = m_PageScroll.getViewport().getExtentSize();
				int th = ts.height + 20;

				if ( (th * m_Pages.size()) + 80  >  es.height) {
					m_PageScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
				}
				else {
					m_PageScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
				}
				if (m_PageScroll.getVerticalScrollBar() != null) {
							m_PageScroll.getVerticalScrollBar().setBlockIncrement(ts.height);
				}
				RxLogWriter.LOG.debug("THUMBSIZES:"+ts+":esh:"+es.height+":thp:"+((th * m_Pages.size()) + 80 ));
				// Hides and shows the panel to make it lay out again.
				m_PagesPanel.setVisible(false);
				m_PagesPanel.setVisible(true);
			}
		});
	}

	/**
	 * Renders the shown page small and replaces its thumbnail, selecting it; nothing changes if
	 * rendering is refused.
	 */
	private void updateCurrentThumbnail() {
		cancelUpdateFlag = true;
		CDecodedImage cdi = onSavePrint(null, true, m_PageNumber + 1);
		
		if (cdi == null) {
			cancelUpdateFlag = false;
			return;
		}
		m_PageThumbnails.clearSelection();
		cdi.setSelected(true);
		ArrayList cdis = m_PageThumbnails.getCDImages();
		cdis.remove(m_PageNumber);
		cdis.add(m_PageNumber,cdi);
		m_PageThumbnails.setImages(cdis,false);
		m_PageThumbnails.repaint();
		cancelUpdateFlag = false;
	}
	/**
	 * Renders a thumbnail for every page and replaces the whole list, selecting the shown page's
	 * entry.
	 */
	private void setThumbnails(ImgPrintEditorDocument doc) {
		cancelUpdateFlag = true;
		ArrayList<CDecodedImage> cdis = new ArrayList<CDecodedImage>();
		
		int pageno = 1;
		LinkedList<LayoutObject> curlayout = m_Layout;
		// Swaps m_Layout to each page in turn; cancelUpdateFlag hides these swaps from the polling
		// thread.
		for (LinkedList<LayoutObject> layout : m_Layouts) {
			m_Layout = layout;
			CDecodedImage cdi = onSavePrint(null, true, pageno);
			if (cdi == null) {
				cancelUpdateFlag = false;
				return;
			}
			if (pageno  - 1 == m_PageNumber) {
				cdi.setSelected(true);
			}
			cdis.add(cdi);
			pageno++;
		}
		
		
		m_PageThumbnails.setImages(cdis,true);
		m_PageThumbnails.repaint();
		m_Layout = curlayout;
		checkThumbnailSizes();
		cancelUpdateFlag = false;
	}

	/**
	 * Reads a whole file into a byte array. Files larger than Integer.MAX_VALUE bytes give null.
	 */
	public static byte[] getBytesFromFile(File file) throws IOException {
	    InputStream is = new FileInputStream(file);

	    // Get the size of the file
	    long length = file.length();

	    if (length > Integer.MAX_VALUE) {
	        // File is too large
	        return null;
	    }

	    // Create the byte array to hold the data
	    byte[] bytes = new byte[(int)length];

	    // Read in the bytes
	    int offset = 0;
	    int numRead = 0;
	    // read may return fewer bytes than asked, so it loops until the array is full or the
	    // stream ends.
	    while (offset < bytes.length
	           && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
	        offset += numRead;
	    }

	    // Ensure all the bytes have been read in
	    if (offset < bytes.length) {
	        throw new IOException("Could not completely read file "+file.getName());
	    }

	    // Close the input stream and return bytes
	    is.close();
	    return bytes;
	}
	/**
	 * Exports the shown page as an image file at about 300 dpi, or 120 dpi for export type 3,
	 * after a permission check and a file dialog. It needs the progress monitor created by the
	 * export button.
	 */
	private void onExport()
	{
		if ( (m_CUser == null) || (m_CPatient == null) )
		{
			RxLogWriter.LOG.debug("ImgPrintEditor:onExport:user:"+m_CUser+":Patient:"+m_CPatient);
			return;
		}
		// The export permission is checked, possibly with a login dialog; the returned user is
		// recorded in the case history note.
		CUser au = m_App.getPermissionService().checkAnyPermissionWithAuthDlg2(73);
		if (au == null ) {
			return;
		}
		RxLogWriter.LOG.debug("ImgPrintEditor:onExport:user:"+m_CUser+":Patient:"+m_CPatient);
		ExportDlg exportDlg = new ExportDlg(m_Module.getApp().getMainFrame(), m_ButtonExport, m_CPatient);
		exportDlg.setVisible(true);
		// Any return value other than 0 from the dialog cancels the export.
		if (exportDlg.getReturnValue() != 0)
		{
			return;
		}
		
		String folder = exportDlg.getFolder();
		String fileName = exportDlg.getFileName();
		// Path built from folder, name and chosen format extension.
		String path = folder + File.separator + fileName + "." + exportDlg.getFormat();
		
		File file = new File(path);
		// An existing file is overwritten only after confirmation.
		if (file.exists())
		{
			int opt = JOptionPane.showConfirmDialog(m_ButtonExport, RxText.Q_FILE_EXISTS_OVERWRITE + "\n\n" + path, ResImg.L_EXPORT, JOptionPane.YES_NO_OPTION);
			if (opt != JOptionPane.YES_OPTION)
			{
				return;
			}
		}
		m_ProgressMonitor.setMillisToDecideToPopup(0);
		m_ProgressMonitor.setMillisToPopup(0);
		m_ProgressMonitor.setProgress(1);
		
		try {
			exportDlg.updateSettings(m_BaseProxy, m_ClientWS.getDeviceID());
		} catch (Exception ex1) {
			RxLogWriter.LOG.error(ex1);
		}
		int imagew = 0;
		int imageh = 0;
		
		// 11.8 dots per mm is about 300 dpi; 4.72 is about 120 dpi.
		double dpmm = 11.8; // export resolution of about 300 dpi
		if (exportDlg.getExportType() == 3) {
			dpmm = 4.72;
		}
		
		imagew = (int) (m_PageWidth * dpmm);
		imageh = (int) (m_PageHeight * dpmm);
		
		
		
		RxLogWriter.LOG.debug("ImgPrintEditor:onExport:allocating export image:"+imagew+":"+imageh);
		// Only the shown page is exported, rendered by the screen pane in output mode.
		editorPane.m_Printing = true;
		
		
		BufferedImage image = null;

		// drop cached renderings so the layout is painted at export resolution
		for (LayoutObject o : m_Layout) {
			// Clears caches so the page is painted at export resolution.
			o.m_PaintedImage = null;
			o.m_ScreenImage = null;

		}
		try
		{
			// 16-bit grey only for 12-bit DICOM, RGB otherwise.
			if (m_DICOMMode && m_DICOM12Bit) {
				image = new BufferedImage(imagew, imageh, BufferedImage.TYPE_USHORT_GRAY);
			}
			else {
				image = new BufferedImage(imagew, imageh, BufferedImage.TYPE_INT_RGB);
			}
			
		}
		catch (Throwable ex)
		{
			JOptionPane.showMessageDialog(ImgPrintEditor.this, ex.getLocalizedMessage(), ResImg.E_PRINT_EDITOR_PRINT_FAILED, JOptionPane.ERROR_MESSAGE);
			return;
		}
		m_ProgressMonitor.setProgress(33);
		
		editorPane.m_PrintWidth = imagew;
		editorPane.m_PrintHeight = imageh;
		Graphics g = image.createGraphics();
		// paintInner scales the page to the export size because m_Printing is set.
		editorPane.paintInner(g);
		
		editorPane.m_Printing = false;
		m_ProgressMonitor.setProgress(66);
		m_ProgressMonitor.setNote(ResImg.MSG_PRINT_EDITOR_WRITING_TO_FILE);
		
		try
		{
			RxLogWriter.LOG.debug("ImgPrintEditor:onExport:writing:" + path + ":" + exportDlg.getFormat());
			File fileOut = new File(path);
			// Creates the directories on the path before writing.
			fileOut.mkdirs();
			ImageIO.write(image, exportDlg.getFormat(), fileOut);
			
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
			String msg = ResImg.E_WRITE_IMAGE_FAILED + "\n" + path + "\n" + e;
			RxLogWriter.LOG.info(msg, true);
			JOptionPane.showMessageDialog(m_ButtonExport, msg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE);
		}
		// Notes the export in the case history of the first image in m_Images.
		if (m_Module.m_DentalRecordServices != null && !m_Images.isEmpty()) {
			m_Module.m_DentalRecordServices.insertImageExportedCaseHistoryNote(m_Images.getFirst().getCImage(),au);
		}
		
	}
	/**
	 * Offers adding an empty page or a copy of the current page. A copy repeats its objects as
	 * empty slots of the same types, since the stored page form carries no images; an empty page
	 * keeps only header and footer objects.
	 */
	private void onAddNewPage(Component source) {
		AbstractAction addpage = new AbstractAction()
		{
			public void actionPerformed(ActionEvent ae)
			{
				
				// Updates the page being left first, then blocks the polling thread while pages
				// change.
				updateCurrentThumbnail();
				cancelUpdateFlag = true;
				ImgPrintEditorPage p = getCurrentPageObject();
				p.setPageNumber(m_Pages.size());
				
				m_Pages.add(p);
				m_Document.m_Pages = m_Pages;
				// Rebuilding from the page object without images turns image objects into empty
				// slots.
				setCurrentPageFromStored(p,null);
				// The two menu items share this action and are told apart by event source.
				if (ae.getSource().equals(m_AddEmptyPage)) {
					// an empty page keeps only header and footer objects
					LinkedList<LayoutObject> remove = new LinkedList<LayoutObject>();
					for (LayoutObject o : m_Layout) {
						if (o.m_HeaderPos > 0 || o.m_FooterPos > 0) {
							continue;
						}
						remove.add(o);
					}
					m_Layout.removeAll(remove);
				}
				// The new page is appended and becomes the shown page.
				m_Layouts.add(m_Layout);
				m_PageNumber = m_Pages.size() - 1;
				m_PageThumbnails.clearSelection();
				int c = 0;
				CDecodedImage cdi = null;
				// retry rendering the thumbnail while it is not yet available
				do {
					// Rendering is refused while another render runs, so it retries every 100 ms,
					// at most 100 times (about 10 s).
					cdi = onSavePrint(null, true ,m_PageNumber + 1 );
					if (cdi == null) {
						try {
							Thread.sleep(100);
						} catch (Exception e) {
						}
					}
					c++;
				} while (cdi == null && c < 100);
				
				if (cdi == null) {
					RxLogWriter.LOG.debug("ImgPrintEditor:onAddNewPage:unable to generate thumbnail for new page");
					cancelUpdateFlag = false;
					return;
				}
				cdi.setSelected(true);
				// Appends the new page's thumbnail at the end, matching its index.
				ArrayList cdis = m_PageThumbnails.getCDImages();
				
				cdis.add(cdi);
				m_PageThumbnails.setImages(cdis);
				repaint();
				
				RomexisToolBar.setSubToolBarTitle( RomexisToolBar.TOOLBAR_MAIN_PRINTEDITOR_HORIZONTAL,  RomexisToolBar.TOOLBAR_SUB_PRINTEDITOR_HORIZONTAL_S6, ResImg.L_PRINT_EDITOR_PAGE+" "+(m_PageNumber + 1)+"/"+m_Pages.size());
				checkThumbnailSizes();
				scrollCurrentPageToView();
				cancelUpdateFlag = false;
				
					
			}
		};
		JPopupMenu sel = new JPopupMenu();
		// The menu items are kept in fields so the action can recognise them.
		m_AddEmptyPage = new JMenuItem(addpage);
		m_AddEmptyPage.setText(ResImg.L_PRINT_EDITOR_ADD_EMPTY_PAGE);
		m_AddCopyPage = new JMenuItem(addpage);
		m_AddCopyPage.setText(ResImg.L_PRINT_EDITOR_ADD_COPY_PAGE);
		sel.add(m_AddEmptyPage);
		sel.add(m_AddCopyPage);
		if (source.isShowing()) {
			
			sel.show(source, 16, 16);
		}
		else {
			JPanel p = (JPanel) ((JComponent) source).getClientProperty("Romexis.TextButtonPanel");
			RxLogWriter.LOG.debug("LOCATION ON SCREEN:" + p.getLocationOnScreen());
			sel.show(p, 16, 16);
		}
		
	}
	
	/**
	 * Adds the tooth chart from the radiology controller as an image at scale 2, snapped against
	 * the page.
	 */
	private void onAddToothgraphics(Component source) {
		
		try {
			    RadiologyController  radCtrl = RadiologyController.getInstance();
			    
				if (radCtrl != null) {
					CDecodedImage mouth = radCtrl.getMouthAsImage();
					
					if (mouth != null)
		            {
		            	
		                LayoutObject lo = new LayoutObject(mouth, this);
		                
		                lo.m_ShowAnnotations = m_MainImageFrame.isShowAnnotations();
		                
		                lo.m_ShowMeasurements = m_MainImageFrame.isShowMesurements();
		                
		                lo.m_CropRec = new Rectangle2D.Double(0.,0.,mouth.getWidth(),mouth.getHeight());
		                lo.m_Scale = 2.;
		                
		                // Snaps before adding, so it snaps only against existing objects.
		                lo.checkPosition(m_Layout);
		                m_Layout.add(lo);
		                

		            }
				}
			
		} catch (Exception e) {
			RxLogWriter.LOG.error("ImgPrintEditor: onAddToothgraphics: ", e);
			RxLogWriter.LOG.catching(e);
		}
	}
		
	 /**
	  * Shows a menu for new text boxes: free text, and unless in smile design mode, an implant
	  * list, the diagnosis and, when licensed, radiological findings of the selected image.
	  */
	 private void onAddTextBox(Component source)
	  {

		    AbstractAction addfreetext = new AbstractAction(ResImg.TIP_PRINT_EDITOR_ADD_TEXT_BOX)
		    {
		    	public void actionPerformed(ActionEvent ae)
		    	{
		    		
		    		addCustomTextLayoutObject( ResImg.MSG_PRINT_EDITOR_DOUBLE_CLICK_TO_EDIT );
		    	
		    	}
		      };
		      // Builds a tab-separated table: a header row, then one row per implant with status
		      // 1, listing name, colour swatch, length, diameter, model, product line and
		      // manufacturer, "-" standing in for missing text.
		      AbstractAction addimplantlist = new AbstractAction(ResImg.TIP_PRINT_EDITOR_ADD_IMPLANT_LIST)
			    {
			    	public void actionPerformed(ActionEvent ae)
			    	{
			    		m_Selected.m_Image.getCImage();
			    		LinkedList<Implant> implants = new LinkedList<Implant>();
			    		// Loads the 3D imaging services on first use; without them the message for
			    		// no implants is shown.
			    		if (m_Module.m_3DImagingServices == null) {
							m_Module.loadServices();
						}
			    		if (m_Module.m_3DImagingServices != null) {
			    			implants = m_Module.m_3DImagingServices.getCurrentImplants();
						}
			    		
			    		
						String text = ResImg.MSG_PRINT_EDITOR_NO_IMPLANTS_IN_IMAGE;
						DecimalFormat df = new DecimalFormat("0.0");
						if (implants != null && !implants.isEmpty()) {
							// tab separated table: header row, then one row per active implant
							text= ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_NAME+"\t"+ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_COLOR+"\t"+ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_LENGTH_MM+"\t"+ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_DIAMETER_MM+"\t"+ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_MODEL+"\t"+ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_PRODUCT+"\t"+ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_MANUFACTURER+"\n";
							for (Implant implant : implants) {
								
								if (implant.getStatus() != 1) {
									continue;
								}
								// Implant types 1 and 2 show catalogue length and diameter; other
								// types show their own length and display diameter.
								boolean isImplant = implant.getImplantType() == 1 || implant.getImplantType() == 2;
								
								// The colour cell is a full block followed by the hex colour and a
								// space, which paintInner draws as a coloured swatch.
								text = text + implant.getName()+"\t"+"\u2588"+Integer.toHexString(implant.getColor())+" "+"\t"+df.format(isImplant ?implant.getCatalogLength(): implant.getImplantLength())+"\t"+df.format(isImplant ?implant.getCatalogDiam():implant.getDisplayDiam())+"\t"+(implant.getModel() == null ? "-" : implant.getModel())
										+"\t"+(implant.getProductLine() == null ? "-" : implant.getProductLine())+"\t"+(implant.getManufacturer() == null ? "-" : implant.getManufacturer())+"\n";

							}

						}
			    		addCustomTextLayoutObject(text);
			    	
			    	}
			      };
			      // Uses the selected image's diagnosis, or a message that it has none.
			      AbstractAction adddiagnosis = new AbstractAction(ResImg.TIP_PRINT_EDITOR_ADD_DIAGNOSIS)
				    {
				    	public void actionPerformed(ActionEvent ae)
				    	{
				    		String diag = m_Selected.m_Image.getCImage().getDiagnose();
				    		if (diag == null || diag.trim().length() < 1) {
								diag = ResImg.MSG_PRINT_EDITOR_NO_DIAGNOSIS_IN_IMAGE;
							}
				    		addCustomTextLayoutObject(diag);

				    	}
				      };
				      // Findings text with the image reference as title, or a fixed message when
				      // empty.
				      AbstractAction addfindings = new AbstractAction("Add Radiological Findings to Layout")
					    {
					    	public void actionPerformed(ActionEvent ae)
					    	{
					    		String diag = getRadiologicalFindings( m_Selected.m_Image.getCImage());
					    		
					    		if (diag == null || diag.trim().length() < 1) {
									diag = "No Radiological Findings";
								}
					    		addCustomTextLayoutObject(diag);

					    	}
					      };
			

		      
		      JPopupMenu sel = new JPopupMenu();
		      JMenuItem it1 = new JMenuItem(addfreetext);
		      sel.add(it1);
		      
		      
				// Image-based entries are disabled without a selected image.
				if (!m_SmileDesign  ) {	
				  JMenuItem it2 = new JMenuItem(addimplantlist);
		      JMenuItem it3 = new JMenuItem(adddiagnosis);
		      JMenuItem it4 = new JMenuItem(addfindings);
					if (m_Selected == null || m_Selected.m_Image == null) {
						it2.setEnabled(false);
						it3.setEnabled(false);
						it4.setEnabled(false);
					}
					else {
						it2.setEnabled(true);
						it3.setEnabled(true);
						it4.setEnabled(true);
					}
		      
		      
		    	
		      sel.add(it2);
			   	 sel.add(it3);
			   	 
			   	 if (m_App.isFeatureLicensed(125)) {
				   	 sel.add(it4);
				}
				}
		      
		      if (source.isShowing()) {
		    	  sel.show(source, 16, 16);
			}
		      else {
		    	  JPanel p = (JPanel) ((JComponent) source).getClientProperty("Romexis.TextButtonPanel");
		    	  RxLogWriter.LOG.debug("LOCATION ON SCREEN:"+p.getLocationOnScreen());
		    	  sel.show(p, 16, 16);
				
			}
			
		  }
	 
	/**
	 * Returns the image reference title and the findings as two or more lines, or null without a
	 * controller or findings. It first asks the controller to copy its findings into the image.
	 */
	private String getRadiologicalFindings(CImage cimage) {
		String diag = null;
		RadiologyController ctrl = RadiologyController.getInstance();
		if (ctrl != null) {
			ctrl.updateFindingsToCImage(cimage, true);
			diag = cimage.getRadiologicalFindings();
			String title = MenuViewItem.formImageRefString(cimage).toUpperCase();
			if (diag != null) {
				diag = title + "\n" + diag;
			}	
		}
		return diag;
	}
	
	/**
	 * Adds a free text box a fifth of the printable area in size, centred on the page, with its
	 * text inside the top-left corner, and selects it. A null text adds nothing. Example:
	 * printable 277 x 190 mm gives 55.4 x 38 mm at x 120.8.
	 */
	private LayoutObject addCustomTextLayoutObject(String text) {
		if (text == null) return null;
		LayoutObject o = new LayoutObject(null, this);
		o.m_ShowAnnotations = this.m_MainImageFrame.isShowAnnotations();
		o.m_ShowMeasurements = this.m_MainImageFrame.isShowMesurements();
		o.m_Width = (m_PageWidth-m_LeftMargin-m_RightMargin)/5;
		o.m_Height = (m_PageHeight-m_TopMargin-m_BottomMargin)/5;
		o.m_X = m_PageWidth/2-o.m_Width/2;
		o.m_Y = m_PageHeight/2-o.m_Height/2;
		o.m_TextBoxPos = new int[] {2};
		o.m_CustomTexts = new String[] {text};
		o.m_PureTextBox = true;
		// White text in DICOM mode for black pages, black text otherwise; the background is
		// transparent in both.
		if (m_DICOMMode) {
			o.m_Background = null;
			o.m_Foreground = java.awt.Color.WHITE;
		}
		else {
			o.m_Background = null;
			o.m_Foreground = java.awt.Color.BLACK;
		}
		m_Layout.add(o);
		// New boxes become the selection, so the panel shows them at once.
		m_Selected = o;
		editorPane.setSelected();
		return o;
	}
	
		
	/**
	 * Opens page setup with the current values. OK applies paper size, orientation, margins, bands
	 * and background, repositions header and footer, re-snaps all objects and redraws thumbnails.
	 * Cancel puts back the header and footer objects as they were before the dialog.
	 */
	private void onPrintSetup() {
		ImgPageSetupDlg setupDlg = new ImgPageSetupDlg(m_App.getMainFrame(), this, m_ClientWS, m_BaseProxy, m_DICOMMode);
		setupDlg.m_HeaderHeight = m_HeaderHeight;
		setupDlg.m_FooterHeight = m_FooterHeight;
		setupDlg.m_MarginTop = m_TopMargin;
		setupDlg.m_MarginBottom = m_BottomMargin;
		setupDlg.m_MarginLeft = m_LeftMargin;
		setupDlg.m_MarginRight = m_RightMargin;
		setupDlg.m_PageSize = m_PageSize;
		setupDlg.m_Orientation = m_Orientation;
		setupDlg.m_ShowFooter = m_ShowFooter;
		setupDlg.m_ShowHeader = m_ShowHeader;
		setupDlg.m_EditableFooter = m_EditableFooter;
		setupDlg.m_EditableHeader = m_EditableHeader;
		setupDlg.m_CustomHeight = m_PageHeight;
		setupDlg.m_CustomWidth = m_PageWidth;
		setupDlg.m_Background = m_PageBackground;
		// Clones before the dialog, since the dialog gets the editor and may change the header and
		// footer objects.
		LayoutObject bheader1 = header1 == null ? null : (LayoutObject)header1.clone();
		LayoutObject bheader2 = header2 == null ? null : (LayoutObject)header2.clone();
		LayoutObject bheader3 = header3 == null ? null : (LayoutObject)header3.clone();
		LayoutObject bfooter1 = footer1 == null ? null : (LayoutObject)footer1.clone();
		LayoutObject bfooter2 = footer2 == null ? null : (LayoutObject)footer2.clone();
		LayoutObject bfooter3 = footer3 == null ? null : (LayoutObject)footer3.clone();
		setupDlg.showDialog();
		if (setupDlg.getReturnValue() == 0) {
			
			m_HeaderHeight = setupDlg.m_HeaderHeight;
			m_FooterHeight = setupDlg.m_FooterHeight;
			m_PageSize = setupDlg.m_PageSize;
			// DICOM sizes come from the film table in cm, converted to mm; size 0 keeps the custom
			// values.
			if (m_DICOMMode) {
				if (setupDlg.m_PageSize == 0) {
					m_PageWidth  = setupDlg.m_CustomWidth;
					m_PageHeight = setupDlg.m_CustomHeight;
				}
				else {
					m_PageWidth = DcmConstants.getFilmWidthCm(DcmConstants.FILM_SIZES[setupDlg.m_PageSize])*10;
					m_PageHeight = DcmConstants.getFilmHeightCm(DcmConstants.FILM_SIZES[setupDlg.m_PageSize])*10;
				}
			}
			else {
				// Portrait sizes in mm: 1 A3, 2 A4, 3 A5, 4 257 x 364, 5 US legal, 6 US letter, 7
				// 184.1 x 266.7; 0 uses the custom size.
				switch (setupDlg.m_PageSize) {
					case 0:
						m_PageWidth  = setupDlg.m_CustomWidth;
						m_PageHeight = setupDlg.m_CustomHeight;
						break;
					case 1:
						m_PageWidth  = 297;
						m_PageHeight = 420;
						break;
					case 2:
						m_PageWidth  = 210;
						m_PageHeight = 297;
						break;
					case 3:
						m_PageWidth  = 148;
						m_PageHeight = 210;
						break;
					case 4:
						m_PageWidth  = 257;
						m_PageHeight = 364;
						break;
					case 5:
						m_PageWidth = 215.9;
						m_PageHeight = 355.6;
						break;
					case 6:
						m_PageWidth = 215.9;
						m_PageHeight = 279.4;
						break;
					case 7:
						m_PageWidth = 184.1;
						m_PageHeight = 266.7;
						break;
				}
			}
			m_Orientation = setupDlg.m_Orientation;
			// Orientation 1 swaps width and height, so A4 becomes 297 x 210.
			if (setupDlg.m_Orientation == 1) {
				double w = m_PageHeight;
				m_PageHeight = m_PageWidth;
				m_PageWidth = w;
			}
			m_ShowFooter = setupDlg.m_ShowFooter;
			m_ShowHeader = setupDlg.m_ShowHeader;
			m_EditableHeader = setupDlg.m_EditableHeader;
			m_EditableFooter = setupDlg.m_EditableFooter;
			m_TopMargin    = setupDlg.m_MarginTop;
			m_BottomMargin = setupDlg.m_MarginBottom;
			m_LeftMargin   = setupDlg.m_MarginLeft;
			m_RightMargin  = setupDlg.m_MarginRight;
			
			m_FooterHeight = setupDlg.m_FooterHeight;
			m_HeaderHeight = setupDlg.m_HeaderHeight;
			
			m_PageBackground = setupDlg.m_Background;
			
			// A band can be at most the page height.
			if (m_FooterHeight > m_PageHeight) {
				m_FooterHeight = m_PageHeight;
			}
			if (m_HeaderHeight > m_PageHeight) {
				m_HeaderHeight = m_PageHeight;
			}
			
			// Moves header and footer into the new margins and thirds.
			resizeHeaderAndFooter();
			
			// Every page's objects are snapped against the objects of the shown page.
			for (LinkedList<LayoutObject> layout : m_Layouts) {
				for (LayoutObject o : layout) {
					o.checkPosition(m_Layout);
				}
			}
			
			// All thumbnails change with the page size.
			setThumbnails(m_Document);
		}
		else {
			// Swaps the clones back into the shown page; they are appended, so they are drawn
			// last.
			if (header1 != null) {
				m_Layout.remove(header1);
				header1 = bheader1;
				m_Layout.add(header1);
			}
			if (header2 != null) {
				m_Layout.remove(header2);
				header2 = bheader2;
				m_Layout.add(header2);
			}
			if (header3 != null) {
				m_Layout.remove(header3);
				header3 = bheader3;
				m_Layout.add(header3);
			}
			if (footer1 != null) {
				m_Layout.remove(footer1);
				footer1 = bfooter1;
				m_Layout.add(footer1);
			}
			if (footer2 != null) {
				m_Layout.remove(footer2);
				footer2 = bfooter2;
				m_Layout.add(footer2);
			}
			if (footer3 != null) {
				m_Layout.remove(footer3);
				footer3 = bfooter3;
				m_Layout.add(footer3);
			}
		}
		editorPane.repaint();
	}
	
		
	/**
	 * Saves every page as a new image after confirmation. Rendering runs on a thread while the
	 * progress monitor follows page by page. Three pages give steps of 33 (1, 34, 67), and
	 * cancelling stops after the current page.
	 */
	private void onSavePrint(final java.awt.event.ActionEvent e) {
		int i = JOptionPane.showConfirmDialog(this, 
				ResImg.MSG_PRINT_EDITOR_SAVE_PRINTOUT, ResImg.L_PRINT_EDITOR_SAVE_PRINTOUT, JOptionPane.YES_NO_OPTION);
		if (i == JOptionPane.NO_OPTION) {
			return;
		}
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		m_ProgressMonitor = new ProgressMonitor(this, 
				null, 
				ResImg.MSG_PRINT_EDITOR_RENDERING_PAGE +"     ", 0, 100);
		m_ProgressMonitor.setMillisToDecideToPopup(0);
		m_ProgressMonitor.setMillisToPopup(0);
		m_ProgressMonitor.setProgress(1);
		
		
		// Integer step per page of the 99 % left after the initial 1 %.
		final int step = 99/m_Layouts.size();
		// The thread swaps m_Layout and m_PageNumber per page so that page fields render
		// correctly, and restores both at the end.
		Thread saveThread = new Thread(new Runnable() {
			public void run() {
				LinkedList<LayoutObject> current = m_Layout;
				int pn = 1;
				int pageno = m_PageNumber;
				int progress = 1;
				for (LinkedList<LayoutObject> layout : m_Layouts) {
					m_Layout = layout;
					m_PageNumber = pn-1;
					m_ProgressMonitor.setNote(ResImg.MSG_PRINT_EDITOR_RENDERING_PAGE +" "+(pn)+ "/"+m_Layouts.size());
					m_ProgressMonitor.setProgress(progress);
					progress+=step;
					// Each page renders at full size and is stored; page numbers are 1-based.
					onSavePrint(e, false, pn++);
					
					if (m_ProgressMonitor.isCanceled()) break;
				}
				
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				m_Layout = current;
				m_PageNumber = pageno;
				m_ProgressMonitor.close();
				repaint();
			}});
		saveThread.start();
		
	}
	
	/**
	 * Renders the current page layout to an image and stores it.
	 * If small is true, the page is rendered at low resolution and returned instead of being stored.
	 */
	private CDecodedImage onSavePrint(java.awt.event.ActionEvent e, boolean small, int pageno) {
		// Refuses to render while any pane is already rendering, because all panes share the
		// objects' cached images; callers treat null as a refusal.
		if (editorPane.m_Printing || editorPane2.m_Printing || editorPane3.m_Printing) {
			RxLogWriter.LOG.debug("ImgPrintEditor:onSavePrint:panel printing exiting");
			return null;
		}
		
		// Full-size renders drop the caches so that images are painted again at output resolution;
		// thumbnails reuse them.
		for (LayoutObject o : m_Layout) {
			if (!small) {
				o.m_PaintedImage = null;
				o.m_ScreenImage = null;
			}
		}
		
		// dots per millimetre
		double dpmm = small ? 1 : 11.8;
		// Thumbnails use 1 dot per mm, so a 297 x 210 mm page is 297 x 210 px; full renders use
		// 11.8 (about 300 dpi).
		int imagew = (int)(m_PageWidth*dpmm);
		int imageh = (int)(m_PageHeight*dpmm);
		
		//max image size limited max 4000 x 4000 pixels
		if (imagew > 4000 || imageh > 4000) {
			// Caps large pages: A3 portrait at 11.8 would be 3504 x 4956, so 7.86 gives 2334 x
			// 3301.
			dpmm = 7.86;
			imagew = (int)(m_PageWidth*dpmm);
			imageh = (int)(m_PageHeight*dpmm);
		}
		BufferedImage image = null;
		try {		
			// DICOM pages are grey, paper pages colour.
			if (m_DICOMMode) {
				if (m_DICOM12Bit) {
					image = new BufferedImage(imagew, imageh, BufferedImage.TYPE_USHORT_GRAY);
				}
				else {
					image = new BufferedImage(imagew, imageh, BufferedImage.TYPE_BYTE_GRAY);
				}
			}
			else {
				image = new BufferedImage(imagew, imageh, BufferedImage.TYPE_3BYTE_BGR);
			}
		}
		catch (Throwable ex) {
			JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(),
					ResImg.E_PRINT_EDITOR_PRINT_FAILED, 
					JOptionPane.ERROR_MESSAGE);
			return null;
		}
		// Thumbnails render with editorPane2, full pages with editorPane3; each pane's flags are
		// set only while it paints.
		Graphics g = image.createGraphics();

		if (small) {
			editorPane2.m_PrintWidth = imagew;
			editorPane2.m_PrintHeight = imageh;
			editorPane2.m_SmallPrinting = true;
			editorPane2.m_Printing = true;
			editorPane2.paintInner(g);
			editorPane2.m_Printing = false;
			editorPane2.m_SmallPrinting = false;
		}
		else {
			editorPane3.m_PrintWidth = imagew;
			editorPane3.m_PrintHeight = imageh;
			editorPane3.m_Printing = true;
			editorPane3.paintInner(g);
			editorPane3.m_Printing = false;
			editorPane3.m_SmallPrinting = false;
		}

		// Wraps the page as a photo-type image belonging to the patient. Thumbnails also need
		// patient and user, since these are filled before the thumbnail return.
		ImageInfo imageInfo = new ImageInfo();
		
		CImage cimage = new CImage(imageInfo, null);
		CDecodedImage cdimage = new CDecodedImage(cimage);
		cdimage.setImage(image);
		
		byte[] arrImage = null;
		try
		{
			imageInfo.setImageFormat("png");
			imageInfo.setPatientID(m_CPatient.getPersonID());
			imageInfo.setUpdatedBy(m_CUser.getPersonID());
			imageInfo.setUpdatedDate(0);
			imageInfo.setUpdatedTime(0);
			imageInfo.setImageID(0);
			imageInfo.setImageType(CImage.TYPE_PHOTO);
			// Pixel size in micrometres, rounded: 1 / 11.8 mm gives 85, 1 / 7.86 gives 127, and a
			// thumbnail gives 1000.
			imageInfo.setPixelSize((int)((1/dpmm)*1000+0.5));
			
			BufferedImage origImage =  cdimage.getOrigImage();
			arrImage = ImageTools.getImageAsByteArr(origImage, "png");
			int bitDepth = ImageTools.getBitDepth(origImage);
			imageInfo.setBitDepth(bitDepth);
			imageInfo.setImageSize(arrImage.length);
			
			// A new instance UID gives each saved page its own identity.
			cimage.replaceAttribute(CImage.AT_IMAGE_INSTANCE_UID, DicomTools.generateImageInstanceUID(cimage));
			
			// Thumbnails store the page number as image date and its negative as ID, so that they
			// cannot be mistaken for stored images, and are returned.
			if (small) {
				cdimage.getImageInfo().setImageDate(pageno);
				cdimage.getImageInfo().setImageID(-pageno);
				return cdimage;
			}
			
			boolean returnData = false;
			// Full renders are inserted through the imaging proxy, their thumbnail created, the
			// local pixel data released, and the image added to the module. The method then
			// returns null.
			CImage savedImage = ImageTools.insertImage(m_ImagingProxy, m_CPatient, null, cimage, arrImage, 
					m_Module.getApp().getClientWorkstation().getDeviceID(), returnData);
			cdimage.getCImage().updateContents(savedImage);
			belsatec.ui.MultiImageFrame.updateThumbnail(cdimage, m_ImagingProxy, editorPane);
			cdimage.resetDisplayImage();
			cdimage.getCImage().resetImageData();
			cdimage.getCImage().setIsThumbnail(true);

			m_Module.addImage(cdimage);
			return null;
		}
		catch (Throwable exx)
		{
			RxLogWriter.LOG.error(exx);
			String msg = exx.toString();
			RxLogWriter.LOG.info(msg,true);
			JOptionPane.showMessageDialog(this, msg, ResImg.E_PRINT_EDITOR_SAVE_PRINTOUT, JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}
	
	
	
	/**
	 * Scales the display image of cdimage down to thumbnail size and sets it as its thumbnail.
	 * 
	 * @param cdimage the image whose thumbnail is updated
	 * @return always true
	 */
	private static boolean updateThumbnail(CDecodedImage cdimage)
	{
		// Scales the display image down to the maximum thumbnail size and stores it as the
		// thumbnail. Images already small enough, or without a display image, are left as they
		// are. It returns true in every case.
		CImage cimage = cdimage.getCImage();
		boolean readOnly = false;
		BufferedImage image = cdimage.getDisplayImage(readOnly);
		if (image == null) return true;
		
		double maxSize = cimage.getMaxThumbnailSize();
		double scaleX = maxSize / image.getWidth();
		double scaleY = maxSize / image.getHeight();
		double scale = Math.min(scaleX,  scaleY);
		// A factor above 1 means the image is already smaller than a thumbnail.
		if (scale > 1.0) return true;

		BufferedImage thumbnailImage = ImageTools.scaleImage(image, scale, 2);
		cdimage.setImageThumbnail(thumbnailImage);
		return true;
	}

	/**
	 * Shows or hides the image browser in a separate non-modal dialog, created on first use,
	 * placed at the bottom of the canvas area.
	 */
	private void onShowOverview(java.awt.event.ActionEvent e) {
		javax.swing.AbstractButton source = (javax.swing.AbstractButton) e.getSource();
		if (m_BrowserDialog == null) {
			// Closing the browser window unselects the toggle button as well as hiding the window.
			class BrowserDialog extends RxDialog {
				public BrowserDialog() {
					super(ImgPrintEditor.this, ResImg.L_TB_H_IMAGE_BROWSER, false, false, false);
					m_OverviewPopup.setVisible(true);
					this.add(m_OverviewPopup);
					this.setSize(1200, 280);
					this.setResizable(true);
				}
				
				@Override
				protected void onOK() {
					if (m_ButtonShowOverview != null) {
						m_ButtonShowOverview.setSelected(false);
					}
					this.setVisible(false);
				}
				@Override
				protected void onCancel() {
					if (m_ButtonShowOverview != null) {
						m_ButtonShowOverview.setSelected(false);
					}
					this.setVisible(false);
				}
				@Override
				protected int getHelpCode() {
					return 0;
				}
			}
			m_BrowserDialog = new BrowserDialog();
		}
		
		// The browser follows the toggle button's state.
		m_OverviewPopup.setVisible(source.isSelected());
		m_BrowserDialog.setVisible(source.isSelected());
		
		RxLogWriter.LOG.debug("LOCATION:"+m_BrowserDialog.getLocation());
		m_BrowserDialog.setLocationRelativeTo(this);
		RxLogWriter.LOG.debug("LOCATION:"+m_BrowserDialog.getLocation());
		Dimension d = this.getSize();
		// Keeps the centred x and moves the dialog so its bottom matches the canvas area's height.
		m_BrowserDialog.setLocation(m_BrowserDialog.getLocation().x, m_EditorScroll.getHeight()-m_BrowserDialog.getHeight());
		RxLogWriter.LOG.debug("LOCATION:"+m_BrowserDialog.getLocation()+":"+d+":"+m_EditorScroll.getSize());
		this.getContentPane().invalidate();
		this.getContentPane().validate();
		repaint();
	}

	/**
	 * Enlarges the canvas by 10 %, up to 4000 px wide, and scales the scroll positions by the same
	 * factor so that the view stays roughly in place. 1000 x 800 becomes 1100 x 880.
	 */
	private void onZoomIn(java.awt.event.ActionEvent e) {
		Dimension pagessize = m_PagesPanel.getSize();
		Dimension oldsize = editorPane.getSize();
		Dimension d = new Dimension((int)(oldsize.getWidth()*1.1), (int)(oldsize.getHeight()*1.1));
		// Stops zooming in once the canvas would pass 4000 px wide.
		if (d.width > 4000) return;
		editorPane.setSize(d);
		editorPane.setPreferredSize(d);
		javax.swing.BoundedRangeModel model = m_EditorScroll.getVerticalScrollBar().getModel();
		int min = model.getMinimum();
		int max = model.getMaximum();
		int val = model.getValue();
		int ext = model.getExtent();
		m_EditorScroll.getVerticalScrollBar().setValue((int)(val*1.1));
		model = m_EditorScroll.getHorizontalScrollBar().getModel();
		min = model.getMinimum();
		max = model.getMaximum();
		val = model.getValue();
		ext = model.getExtent();
		m_EditorScroll.getHorizontalScrollBar().setValue((int)(val*1.1));
		// Pins the page list to its current size so the relayout cannot take width from it.
		m_PagesPanel.setMinimumSize(pagessize);
		m_PagesPanel.setPreferredSize(pagessize);
		m_PagesPanel.setMaximumSize(pagessize);
	}
	
	/**
	 * Shrinks the canvas by 10 % with no lower limit and scales the scroll positions likewise.
	 */
	private void onZoomOut(ActionEvent e)
	{
		Dimension pagessize = m_PagesPanel.getSize();
		Dimension oldsize = editorPane.getSize();
		Dimension d = new Dimension((int) (oldsize.getWidth()*0.9), (int) (oldsize.getHeight()*0.9));
		editorPane.setSize(d);
		editorPane.setPreferredSize(d);
		BoundedRangeModel model = m_EditorScroll.getVerticalScrollBar().getModel();
		int min = model.getMinimum();
		int max = model.getMaximum();
		int val = model.getValue();
		int ext = model.getExtent();
		m_EditorScroll.getVerticalScrollBar().setValue((int) (val*0.9));
		model = m_EditorScroll.getHorizontalScrollBar().getModel();
		min = model.getMinimum();
		max = model.getMaximum();
		val = model.getValue();
		ext = model.getExtent();
		m_EditorScroll.getHorizontalScrollBar().setValue((int) (val*0.9));
		m_PagesPanel.setMinimumSize(pagessize);
		m_PagesPanel.setPreferredSize(pagessize);
		m_PagesPanel.setMaximumSize(pagessize);
	}
	
	
	/**
	 * Sizes the canvas to the scroll view minus the scroll bars, so the whole page fits without
	 * scrolling.
	 */
	public void onZoomToFit(ActionEvent e)
	{
		Dimension pagessize = m_PagesPanel.getSize();
		Dimension d = m_EditorScroll.getSize();
		d.width -= m_EditorScroll.getVerticalScrollBar().getWidth();
		d.height -= m_EditorScroll.getHorizontalScrollBar().getHeight();
		editorPane.setSize(d);
		editorPane.setPreferredSize(d);
		m_PagesPanel.setMinimumSize(pagessize);
		m_PagesPanel.setPreferredSize(pagessize);
		m_PagesPanel.setMaximumSize(pagessize);
	}
	
	/**
	 * Writes a margin field to local setting key when it differs from the stored value. An empty
	 * field clears a stored positive value by writing an empty setting.
	 */
	private void updateMargin(JTextField field, int key)
	{
		String smargin = field.getText();
		
		if (smargin != null && smargin.length() > 0)
		{
			double margin1 = Double.valueOf(smargin);
			
			double margin2 = CLocalSettings.getDoubleValue(key, -1);
			
			// The stored value defaults to -1, so any typed value counts as a change when nothing
			// is stored.
			if (margin1 != margin2)
			{
				LocalSetting setting = new LocalSetting();			
				setting.setDoubleValue(margin1);
				
				updateSetting(key, setting);
			}
		}
		else
		{
			double margin2 = CLocalSettings.getDoubleValue(key, -1);
			
			if (margin2 > 0)
			{
				LocalSetting setting = new LocalSetting();			
				updateSetting(key, setting);
			}
		}
	}
	
	/**
	 * Writes the setting for this workstation; errors are shown to the user.
	 */
	private void updateSetting(int key, LocalSetting newSetting)
	{
		try
		{
			DbTools.updateSetting(m_BaseProxy, key, m_ClientWS.getDeviceID(), newSetting);
		}
		catch (Throwable e)
		{
			JOptionPane.showMessageDialog(m_Owner, e.getMessage(), "Local Settings", 
					JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Forwards browser selection changes to the browser panel.
	 */
	@Override
	public void selectionChanged()
	{
		m_OverviewPopup.selectionChanged();
	}
	
	/**
	 * Adds every selected image of the list at full size as a new object at the printable
	 * top-left, with its own crop if it has one, and clears its selection.
	 */
	private void viewSelected(AbstractList<CDecodedImage> images)
	{
		if (images != null)
		{
			for (CDecodedImage cdimage : images)
			{
				if (cdimage.isSelected())
				{									
					// Thumbnails are replaced by full-resolution pixels before placing.
					getFullSizedImage(cdimage);
					
					LayoutObject o = new LayoutObject(cdimage, this);
					o.m_ShowAnnotations = m_MainImageFrame.isShowAnnotations();
					o.m_ShowMeasurements = m_MainImageFrame.isShowMesurements();
					m_Layout.add(o);
					m_Selected = o;
					m_Selected.m_CropRec = new Rectangle2D.Double(0, 0, cdimage.getWidth(), cdimage.getHeight());
					
					if (cdimage.imageCropEnabled())
					{
						Rectangle rect = cdimage.getImageCrop();
						
						if (rect != null)
						{
							m_Selected.m_CropRec = new Rectangle2D.Double(rect.getX(), rect.getY(), 
																		rect.getWidth(), rect.getHeight()); 
						}
					}					
					cdimage.setSelected(false);
				}
			}
		}
	}
	
	/**
	 * Adds all selected images from the browser's groups. Archived images are left out, with a
	 * message afterwards, and the selection panel is refreshed later on the Swing thread.
	 */
	@Override
	public void viewSelected(boolean studyView)
	{				
		if (m_ImgContext != null && m_ImgContext.imagesLoaded())
		{
			setCursor(UITools.WAIT_CURSOR);
			
			boolean showArchiveMsg = false;
			
			try
			{
				LinkedList<CDecodedImage> allImages = new LinkedList<>();
				
				// Collects images of groups 1, 2, 4, 7 and 5 from the context.
				allImages.addAll(m_ImgContext.getImages(1));
				allImages.addAll(m_ImgContext.getImages(2));
				allImages.addAll(m_ImgContext.getImages(4));
				allImages.addAll(m_ImgContext.getImages(7));
				allImages.addAll(m_ImgContext.getImages(5));
				
				// Study view adds group 3; otherwise the intraoral navigator's selection is added.
				if (studyView)
					allImages.addAll(m_ImgContext.getImages(3));
				else
					allImages.addAll(m_IntraNavigatorState.getImageSelection());
								
				allImages = keepOnlySelected(allImages);
				
				// Archived images cannot be printed until retrieved; a size difference triggers
				// the message.
				LinkedList<CDecodedImage> validImages = ArchiveTools.removeArchivedImages(allImages);
	
				if (validImages.size() != allImages.size())
					showArchiveMsg = true;
				
				viewSelected(validImages);			

				if (m_OverviewPopup != null)
					m_OverviewPopup.clearSelection();
			}			
			catch (Throwable ex)
			{
				RxLogWriter.LOG.error(ex);
			}		
			
			editorPane.repaint();
			repaint();
			final boolean showMsg = showArchiveMsg;
			
			// Selection and message run after the current event so the canvas has painted the new
			// objects.
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{			
					editorPane.setSelected();
					if (showMsg)
					{
						JOptionPane.showMessageDialog(m_App.getMainFrame(), 
								ResImg.E_RETRIEVE_BEFORE_SELECTION, ResBase.L_LTA,
								JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			setCursor(UITools.DEFAULT_CURSOR);
		}
	}
	
	/**
	 * Keeps only images marked selected; a null list gives null.
	 */
	private LinkedList<CDecodedImage> keepOnlySelected(AbstractList<CDecodedImage> images)
	{
		if (images == null)
			return null;
		
		LinkedList<CDecodedImage> selected = new LinkedList<>();
		
		for (CDecodedImage cdimage : images)
		{			
			if (cdimage.isSelected())
				selected.add(cdimage);
		}	
		
		return selected;		
	}
	
	/**
	 * Lets the module load a study, then optionally clears the page and arranges the study's
	 * images like the main frame.
	 */
	@Override
	public void viewStudy(CStudy cstudy)
	{
		setCursor(UITools.WAIT_CURSOR);
		
		m_Module.viewStudy(cstudy);
		
		setCursor(UITools.DEFAULT_CURSOR);
		
		if (!m_MainImageFrame.getImageList().isEmpty())
		{
			final String[] options = {RxText.L_CLEAR, ResImg.L_PRINT_EDITOR_KEEP};
			
			if (m_Layout.size() > 0)
			{
				// The first option, clear, is the YES answer and empties the shown page.
				int i = JOptionPane.showOptionDialog(this, ResImg.MSG_PRINT_EDITOR_KEEP, 
						ResImg.L_VIEW_STUDY, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, 
						null, options, options[0]);
				
				if (i == JOptionPane.YES_OPTION)
				{
					m_Layout.clear();
					m_Selected = null;
					editorPane.setSelected();
				}
			}		
			
			m_OverviewPopup.setVisible(false);
			m_ButtonShowOverview.setSelected(false);
			// Same aspect ratio and pixel size rules as in the constructor.
			Dimension dim = m_MainImageFrame.m_ImagePanel.getSize();
			double aspectRatio = (m_PageWidth-m_LeftMargin-m_RightMargin)/(m_PageHeight-m_FooterHeight-m_HeaderHeight)
							*((double) dim.height/(double) dim.width);
			if (m_MainImageFrame.isInStudyMode())
				aspectRatio = CTemplate.getDefaultAspectRatio();					
			int numImageTypes = CDecodedImage.getNumImageTypes(m_MainImageFrame.getImageList());
			double maxPixelSize = m_MainImageFrame.getMaxPixelSize_mm();
			
			if (numImageTypes > 1)
				maxPixelSize = -1;

			arrangeFrame(aspectRatio, maxPixelSize, 0, 0, m_MainImageFrame.m_UsePrintCrop);
		}
	}
	
	@Override
	public boolean deleteStudy(CStudy cstudy)
	{
		return false;
	}

	/**
	 * The editor ignores these browser callbacks.
	 */
	@Override
	public void imageRightClicked(Object image, int x, int y)
	{
	}
	
	@Override
	public void prepareImageDblClicked(Object image)
	{		
	}
	

	/**
	 * Adds a double-clicked image. A study link opens the study; a stack asks whether to add the
	 * whole stack or one layer; archived images are refused. Otherwise the first empty slot of the
	 * same type, preferring the same snapshot subtype, gets the image, or a new object is added.
	 */
	@Override
	public void imageDblClicked(Object image)
	{		
		CDecodedImage cdimage = null;
		
		if (image instanceof CDecodedImage)
		{
			cdimage = (CDecodedImage) image;
			
			// Type 9999 thumbnails link to a study rather than an image.
			if (cdimage.getImageType() == 9999)
			{
				viewStudy(cdimage.getThumbnailLinkedStudy());
				return;
			}			
		}
		else if (image instanceof ArrayList)
		{
			// Smart pan stacks offer their middle layer, other stacks their top layer, as the
			// single-image choice.
			ArrayList<CDecodedImage> cdimageStack	= (ArrayList<CDecodedImage>) image;
			boolean isSmartPan		= false;

			if (cdimageStack.isEmpty())
				return;			
			
			Object[] options = new Object[2];

			cdimage = cdimageStack.get(0);

			if (cdimage == null)
				return;

			if (cdimage.getCImage().isSmartPanImage())			
			{
				cdimage = cdimageStack.get(cdimageStack.size()/2);		
				
				options[0] = ResBase.T_WHOLE_STACK;
				options[1] = ResBase.T_MIDDLE_LAYER;
			}
			else 
			{		
				options[0] = ResBase.T_WHOLE_STACK;
				options[1] = ResBase.T_TOP_LAYER;
			}
		
			int retVal = JOptionPane.showOptionDialog(this, ResBase.T_HOW_TO_OPEN_STACK, 
					ResBase.T_IMAGE_OPEN, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, 
					null, options, options[1]);

			// Whole stack: each non-null image is added through this method in turn.
			if (retVal == JOptionPane.YES_OPTION)
			{
				for (CDecodedImage cdi : cdimageStack)
				{
					if (cdi != null)
						imageDblClicked(cdi);
				}					

				return;
			}				
		}
		
		boolean isArchived = cdimage.getCImage().isArchived();
		
		if (isArchived)
		{
			JOptionPane.showMessageDialog(this, ResImg.E_RETRIEVE_BEFORE_SELECTION,
					ResBase.L_LTA, JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		boolean found = false;
		LayoutObject slot = null;
		
		// Detects whether the same image ID is already on the page, to ask before adding it again.
		for (LayoutObject o : m_Layout)
		{
			if (o.m_Image != null && o.m_Image.getImageID() == cdimage.getImageID())
			{
				found = true; break;
			}
		}
		
		// An empty slot of matching type and snapshot subtype is preferred.
		for (LayoutObject o : m_Layout)
		{
			if (o.m_Image == null && o.m_ImageType == cdimage.getImageType() 
					&& o.m_ImageSubType > 0 && o.m_ImageSubType == cdimage.getCImage().getIntAttrib(CImage.AT_SNAPSHOT_TYPE))
			{
				slot = o;
				break;
			}
		}
		
		if (slot == null)
		{
			for (LayoutObject o : m_Layout)
			{
				if (o.m_Image == null && o.m_ImageType == cdimage.getImageType())
				{
					slot = o;
					break;
				}
			}			
		}	
		
		if (found)
		{
			int i = JOptionPane.showConfirmDialog(this, ResImg.MSG_PRINT_EDITOR_ADD_AGAIN,
					ResImg.MSG_PRINT_EDITOR_IMAGE_EXISTS, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			
			if (i == JOptionPane.NO_OPTION)
				return;
		}
		
		getFullSizedImage(cdimage);
		
		// A repeated image gets fresh display pixels.
		if (found)
			cdimage.regenerateImage();
		
		if (slot != null)
		{			
	        slot.m_Image = cdimage;
	        slot.m_PixelSize_mm = cdimage.getCImage().getCalibScale();
	        slot.m_NotCalibrated = cdimage.getCImage().isCalibrated();
	        
	        // Fits the image into the slot with its aspect kept: a 100 x 80 mm slot and a 200 x
	        // 100 mm image give scale 0.5.
	        double imagew_in_mm = cdimage.getWidth()*slot.m_PixelSize_mm;
	        double imageh_in_mm = cdimage.getHeight()*slot.m_PixelSize_mm;
	        
	        if (cdimage.imageCropEnabled())
				{
					Rectangle rect = cdimage.getImageCrop();
					
					if (rect != null)
					{
						imagew_in_mm = rect.getWidth()*slot.m_PixelSize_mm;
						imageh_in_mm = rect.getHeight()*slot.m_PixelSize_mm;
					}
				}
	        
	        double scale1 = slot.m_Width/imagew_in_mm;
	        double scale2 = slot.m_Height/imageh_in_mm;
	        slot.m_Scale = Math.min(scale1, scale2);	        	        
	        m_Selected = slot;	        
	        m_Selected.m_CropRec = new Rectangle2D.Double(0, 0, cdimage.getWidth(), cdimage.getHeight());
		}
		else
		{
			// Without a slot the image is added at the printable top-left at its calibrated size.
			LayoutObject o = new LayoutObject(cdimage, this);
			m_Layout.add(o);
			m_Selected = o;	
			m_Selected.m_CropRec = new Rectangle2D.Double(0, 0, cdimage.getWidth(), cdimage.getHeight());
			if (cdimage.imageCropEnabled())
			{
				Rectangle rect = cdimage.getImageCrop();
				
				if (rect != null)
				{
					m_Selected.m_CropRec = new Rectangle2D.Double(rect.getX(), rect.getY(), 
																rect.getWidth(), rect.getHeight()); 
				}
			}					
		}
		
		editorPane.setSelected();		
		editorPane.repaint();
		repaint();
	}

	/**
	 * Replaces a thumbnail-only image with full-size pixels fetched from the imaging proxy,
	 * decoding them and regenerating the display image. Each failure is shown and returns false;
	 * images that are full size or archived return true unchanged.
	 */
	public boolean getFullSizedImage(CDecodedImage cdimage)
	{
		if(cdimage.getCImage().isThumbnail() && !cdimage.getCImage().isArchived())
		{
			CImage cimage = cdimage.getCImage();
			boolean getPixels = true;
			boolean getThumbnail = false;
			CImage fullSizedImage = null;
			
			// Fetches the full image data from the server.
			try
			{
				// load the full-sized image
				fullSizedImage = m_App.getImagingProxy().getCImage(cimage.getImageInfo(), true, false);
			}
			catch (Throwable e)
			{
				String msg = ResImg.E_GET_IMAGE_FROM_SERVER + " image id: " + cimage.getImageID() + 
						"\n\n" + e;
				RxLogWriter.LOG.info(msg, true);
				
				JOptionPane.showMessageDialog(m_App.getMainFrame(), msg, RxText.T_ERR_DB, 
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
	
			// Decodes into a separate object, so a failure leaves the original untouched.
			CDecodedImage cdimageFS = new CDecodedImage(fullSizedImage);
			
			try
			{
				boolean resetImageArr = true;
				cdimageFS.decode(resetImageArr);
			}
			catch (Throwable e)
			{
				String msg = ResImg.E_DECODE_IMAGE + " image id: " + cimage.getImageID() + 
						"\n\n" + e;
				RxLogWriter.LOG.info(msg, true);
				
				JOptionPane.showMessageDialog(m_App.getMainFrame(), msg, RxText.T_ERR_DB, 
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			// Copies the full image's contents into the existing object, then its pixels, so that
			// references held elsewhere see the full image.
			cimage.updateContents(fullSizedImage);
			
			BufferedImage image = cdimageFS.getOrigImage();
			
			cdimage.setImage(image);
	
			cimage.setIsThumbnail(false);
			
			try
			{
				// Regenerates display pixels from the new data.
				cdimage.regenerateImage();
			}
			catch (Throwable e)
			{
				String msg = ResImg.E_REGENERATE_IMAGE + " image id: " + cdimage.getImageID() + 
						"\n\n" + e;
				RxLogWriter.LOG.info(msg, true);
				
				JOptionPane.showMessageDialog(m_App.getMainFrame(), msg, RxText.T_ERR_DB, 
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			m_OverviewPopup.repaint();
		}
			
		return true;
	}
	
	/**
	 * These interface callbacks have no effect in the editor, and the boolean ones answer false.
	 */
	@Override
	public void setOverviewImages(boolean resetImageFrame)
	{		
	}

	@Override
	public void showOverview(boolean show)
	{
	}

	@Override
	public void refreshImageList(boolean flushOldImageList)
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
	public boolean inactivateImage(Component source, ArrayList<CDecodedImage> cdimage)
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
		return m_ImgContext;
	}
	
	
	@Override
	public IRxApplication getApp()
	{
		return m_App;
	}

	/**
	 * Scales an image object to fill the printable area with its aspect kept and centres it on the
	 * page. Its crop or own crop decides the size; e.g. a 2000 x 1000 px crop at 0.1 mm in 277 x
	 * 139.2 mm gets scale 1.385.
	 */
	public void scaleToFit(LayoutObject lo)
	{
		double w = lo.m_Image.getWidth();
		double h = lo.m_Image.getHeight();
		if (lo.m_CropRec != null)
		{
			w = lo.m_CropRec.getWidth();
			h = lo.m_CropRec.getHeight();
		}
		if (lo.m_Image.imageCropEnabled())
		{
			Rectangle rect = lo.m_Image.getImageCrop();
			
			if (rect != null)
			{
				w = rect.width;
				h = rect.height;
			}
		}
		
		// Printable height excludes margins and both bands.
		double scalex = (m_PageWidth-m_LeftMargin-m_RightMargin)/(w*lo.m_PixelSize_mm);
		double scaley = (m_PageHeight-m_TopMargin-m_BottomMargin-m_FooterHeight-m_HeaderHeight)/(h*lo.m_PixelSize_mm);
		
		lo.m_Scale = Math.min(scalex, scaley);		
		lo.m_Width = lo.m_PixelSize_mm*w*lo.m_Scale;
		lo.m_Height = lo.m_PixelSize_mm*h*lo.m_Scale;

		// Centred on the whole page, not the printable area.
		lo.m_X = (m_PageWidth-lo.m_Width)/2;
		lo.m_Y = (m_PageHeight-lo.m_Height)/2;

		editorPane.setSelected();
		editorPane.repaint();
	}   

    /**
     * One object on a print page: an image with its crop, scale and text box, or a pure text box
     * (headers, footers, custom texts). Positions and sizes are in millimetres from the page's
     * top-left corner. getSaveObject and setFromSaveObject convert it to and from the stored
     * ImgPrintEditorLayout.
     */
    protected static class LayoutObject implements Cloneable
    {
        /** Distance in millimetres within which checkPosition snaps an edge. */
        private static final double SNAP_DISTANCE_MM = 5.0;

        /**
         * Owning editor whose margins and bands set the default position and the snap lines.
         */
        protected ImgPrintEditor m_Editor;

        /**
         * Image shown by the object; null for text boxes, header and footer objects, and empty
         * slots.
         */
        CDecodedImage m_Image;
        /**
         * Image type; stored templates match images to slots by it. Type 0 marks a text object.
         */
        int m_ImageType;
        int m_ImageSubType;
        /**
         * 1 to 3 for the left, middle and right header or footer object, 0 for other objects.
         */
        int m_HeaderPos;
        int m_FooterPos;

        /**
         * Position of the object's top-left corner in millimetres from the page's top-left. For
         * cropped images outside crop mode it is the crop's corner.
         */
        double m_X;
        double m_Y;
        double m_Width;
        double m_Height;
        /**
         * Multiplier of the calibrated size: width in mm is pixel size x crop width x scale.
         */
        double m_Scale = 1.0;
        /**
         * Millimetres per image pixel from the image's calibration; 1 for objects without an
         * image.
         */
        double m_PixelSize_mm = 1.0;
        boolean m_NotCalibrated;

        /**
         * Crop in image pixels; null for objects without an image and for unmatched template
         * slots.
         */
        Rectangle2D.Double m_CropRec;
        /**
         * Crop mode shows the whole image with the crop handles. m_ExistingCrop marks a finished
         * crop, after which drags resize the crop instead of drawing a new one.
         */
        boolean m_CropMode;
        boolean m_ExistingCrop;

        boolean m_Visible = true;
        /**
         * Non-editable objects are skipped by hit tests and handles, so they cannot be selected or
         * dragged.
         */
        boolean m_Editable = true;
        /**
         * When set, resize handles change the scale; otherwise they are not offered.
         */
        boolean m_ScaleWithBox;
        /**
         * Snap flags used by checkPosition.
         */
        boolean m_SnapToEdges = true;
        boolean m_SnapToObjects = true;
        boolean m_ShowAnnotations = true;
        boolean m_ShowMeasurements = true;
        boolean m_ShowTextBox = true;
        /**
         * Pure text boxes show their custom text as a wrapped body and resize freely without
         * keeping an aspect.
         */
        boolean m_PureTextBox;

        /**
         * Parallel arrays with one element per text entry: position code 0 to 12, content code,
         * line break after the entry, and custom text appended after it. They must stay the same
         * length.
         */
        int[] m_TextBoxPos = new int[] { 0 };
        int[] m_TextBoxContents = new int[] { 0 };
        boolean[] m_TextBoxLineBreaks = new boolean[] { false };
        String[] m_CustomTexts = new String[] { "" };
        /**
         * Opacity of the text boxes, 0 to 1.
         */
        double m_TextBoxAlpha = 1.0;
        Font m_Font = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
        /**
         * Font size converted to screen pixels at the last paint; the inline editor uses it.
         */
        Font m_DisplayFont;

        /**
         * Text box background and text colour; a null background leaves the box transparent.
         */
        Color m_Background = Color.WHITE;
        Color m_Foreground = Color.BLACK;
        /**
         * Border edge and fill colours; null skips that part of the border.
         */
        Color m_BorderEdge;
        Color m_BorderFill;
        double m_BorderWidth;
        double m_BorderHeight;
        double m_BorderRadius;

        // screen state, not saved
        int m_CurResizeDir;
        /**
         * Full-resolution rendering with annotations; kept until caches are cleared.
         */
        Image m_PaintedImage;
        /**
         * Rendering at display size, or the full rendering when printing; rebuilt when the drawn
         * size changes.
         */
        Image m_ScreenImage;
        /**
         * Screen corners of the object, recorded while it is painted as selected.
         */
        Point m_TopLeft;
        Point m_TopRight;
        Point m_BottomLeft;
        Point m_BottomRight;

        /**
         * With an image the object takes the image's type and pixel size and covers the whole
         * image at scale 1, placed at the top-left corner of the printable area.
         */
        public LayoutObject(CDecodedImage image, ImgPrintEditor editor)
        {
            // Defaults to the printable top-left below the header band. With an image it takes the
            // image type and calibration and covers the full image at scale 1, so a 2000 px wide
            // image at 0.1 mm is 200 mm wide.
            m_Editor = editor;
            m_Image = image;
            if (editor != null)
            {
                m_X = editor.m_LeftMargin;
                m_Y = editor.m_TopMargin + editor.m_HeaderHeight;
            }
            if (image != null)
            {
                m_ImageType = image.getImageType();
                if (image.getCImage() != null)
                {
                    m_PixelSize_mm = image.getCImage().getCalibScale();
                    m_NotCalibrated = !image.getCImage().isCalibrated();
                }
                // Crop starts at the full image.
                m_CropRec = new Rectangle2D.Double(0, 0, image.getWidth(), image.getHeight());
                m_Width = m_PixelSize_mm * image.getWidth() * m_Scale;
                m_Height = m_PixelSize_mm * image.getHeight() * m_Scale;
            }
        }

        /**
         * Copies the crop and the text arrays so a clone can be edited on its own. Image, fonts,
         * colours and cached renderings stay shared, which is why callers drop the clone's screen
         * image.
         */
        @Override
        public Object clone()
        {
            try
            {
                LayoutObject o = (LayoutObject) super.clone();
                if (m_CropRec != null)
                    o.m_CropRec = (Rectangle2D.Double) m_CropRec.clone();
                if (m_TextBoxPos != null)
                    o.m_TextBoxPos = m_TextBoxPos.clone();
                if (m_TextBoxContents != null)
                    o.m_TextBoxContents = m_TextBoxContents.clone();
                if (m_TextBoxLineBreaks != null)
                    o.m_TextBoxLineBreaks = m_TextBoxLineBreaks.clone();
                if (m_CustomTexts != null)
                    o.m_CustomTexts = m_CustomTexts.clone();
                return o;
            }
            catch (CloneNotSupportedException e)
            {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Equal when the same image stands with the same geometry, crop, texts and options.
         */
        @Override
        public boolean equals(Object obj)
        {
            // Used by the change detection of the thumbnail thread; values are compared exactly,
            // so any drag of even a fraction of a millimetre counts.
            if (this == obj)
                return true;
            if (!(obj instanceof LayoutObject))
                return false;
            LayoutObject o = (LayoutObject) obj;
            // Images are compared by reference, not by ID.
            return m_Image == o.m_Image && m_X == o.m_X && m_Y == o.m_Y && m_Width == o.m_Width
                    && m_Height == o.m_Height && m_Scale == o.m_Scale && m_Visible == o.m_Visible
                    && m_ShowAnnotations == o.m_ShowAnnotations && m_ShowMeasurements == o.m_ShowMeasurements
                    && m_ShowTextBox == o.m_ShowTextBox && m_TextBoxAlpha == o.m_TextBoxAlpha
                    && java.util.Objects.equals(m_CropRec, o.m_CropRec)
                    && java.util.Arrays.equals(m_TextBoxPos, o.m_TextBoxPos)
                    && java.util.Arrays.equals(m_TextBoxContents, o.m_TextBoxContents)
                    && java.util.Arrays.equals(m_TextBoxLineBreaks, o.m_TextBoxLineBreaks)
                    && java.util.Arrays.equals(m_CustomTexts, o.m_CustomTexts)
                    && java.util.Objects.equals(m_Font, o.m_Font)
                    && java.util.Objects.equals(m_Background, o.m_Background)
                    && java.util.Objects.equals(m_Foreground, o.m_Foreground)
                    && java.util.Objects.equals(m_BorderEdge, o.m_BorderEdge)
                    && java.util.Objects.equals(m_BorderFill, o.m_BorderFill);
        }

        /**
         * Uses only geometry and scale, all of which equals also compares, so equal objects hash
         * alike.
         */
        @Override
        public int hashCode()
        {
            return java.util.Objects.hash(m_X, m_Y, m_Width, m_Height, m_Scale);
        }

        /**
         * Snaps the object's edges to the printable area's edges (m_SnapToEdges) and to the edges
         * of the other visible objects of the layout (m_SnapToObjects) when they lie within
         * SNAP_DISTANCE_MM. Only the position changes.
         */
        public void checkPosition(LinkedList<LayoutObject> layout)
        {
            // Collects snap lines: the printable area's edges when m_SnapToEdges is set, and the
            // edges of other visible objects except header and footer objects when m_SnapToObjects
            // is set. Then x and y are snapped independently.
            double[] xs = new double[0];
            double[] ys = new double[0];
            if (m_SnapToEdges && m_Editor != null)
            {
                xs = append(xs, m_Editor.m_LeftMargin, m_Editor.m_PageWidth - m_Editor.m_RightMargin);
                ys = append(ys, m_Editor.m_TopMargin + m_Editor.m_HeaderHeight,
                        m_Editor.m_PageHeight - m_Editor.m_BottomMargin - m_Editor.m_FooterHeight);
            }
            // The object itself and header and footer objects are never snap targets.
            if (m_SnapToObjects && layout != null)
            {
                for (LayoutObject o : layout)
                {
                    if (o == this || !o.m_Visible || o.m_HeaderPos > 0 || o.m_FooterPos > 0)
                        continue;
                    xs = append(xs, o.m_X, o.m_X + o.m_Width);
                    ys = append(ys, o.m_Y, o.m_Y + o.m_Height);
                }
            }
            // Only the position moves; the size is never changed.
            m_X = snap(m_X, m_Width, xs);
            m_Y = snap(m_Y, m_Height, ys);
        }

        /** start or end (start + size) moved onto the nearest line within the snap distance */
        private static double snap(double start, double size, double[] lines)
        {
            // Moves the start, or the end, onto the nearest line closer than 5 mm. Example: left
            // margin 10 and x 13 gives x 10; a 50 mm object at 240 has its end at 290, 3 mm from
            // 287, so x becomes 237.
            double best = SNAP_DISTANCE_MM;
            double result = start;
            for (double line : lines)
            {
                // A strictly smaller distance is needed to win, so on a tie the first line checked
                // stays.
                if (Math.abs(line - start) < best)
                {
                    best = Math.abs(line - start);
                    result = line;
                }
                if (Math.abs(line - (start + size)) < best)
                {
                    best = Math.abs(line - (start + size));
                    result = line - size;
                }
            }
            return result;
        }

        /**
         * Returns a new array with two values appended; the input is left unchanged.
         */
        private static double[] append(double[] a, double v1, double v2)
        {
            double[] r = java.util.Arrays.copyOf(a, a.length + 2);
            r[a.length] = v1;
            r[a.length + 1] = v2;
            return r;
        }

        /**
         * The stored form of this object; the image itself is not stored, only its type.
         */
        public ImgPrintEditorLayout getSaveObject()
        {
            // Stores type and subtype instead of the image, so loading a template matches images
            // to slots by type.
            ImgPrintEditorLayout l = new ImgPrintEditorLayout();
            l.setImageType(m_ImageType);
            l.setImageSubType(m_ImageSubType);
            l.setHeaderPos(m_HeaderPos);
            l.setFooterPos(m_FooterPos);
            l.setX(m_X);
            l.setY(m_Y);
            l.setWidth(m_Width);
            l.setHeight(m_Height);
            l.setScale(m_Scale);
            l.setTextBoxAlpha(m_TextBoxAlpha);
            l.setBorderWidth(m_BorderWidth);
            l.setBorderHeight(m_BorderHeight);
            l.setBorderRadius(m_BorderRadius);
            l.setTextBoxPos(m_TextBoxPos);
            l.setTextBoxContents(m_TextBoxContents);
            l.setTextBoxLineBreaks(m_TextBoxLineBreaks);
            l.setCustomTexts(m_CustomTexts);
            l.setFont(m_Font);
            l.setCropRec(m_CropRec);
            l.setBackground(m_Background);
            l.setForeground(m_Foreground);
            l.setBorderEdge(m_BorderEdge);
            l.setBorderFill(m_BorderFill);
            // Nine flags in a fixed order that setFromSaveObject reads back by index.
            l.setOptions(new boolean[] { m_CropMode, m_Editable, m_PureTextBox, m_ScaleWithBox,
                    m_ShowAnnotations, m_ShowMeasurements, m_ShowTextBox, m_SnapToEdges, m_SnapToObjects });
            return l;
        }

        /**
         * Restores all stored fields; the image is left unset and is matched later by
         * setCurrentPageFromStored.
         */
        public void setFromSaveObject(ImgPrintEditorLayout l)
        {
            m_ImageType = l.getImageType();
            m_ImageSubType = l.getImageSubType();
            m_HeaderPos = l.getHeaderPos();
            m_FooterPos = l.getFooterPos();
            m_X = l.getX();
            m_Y = l.getY();
            m_Width = l.getWidth();
            m_Height = l.getHeight();
            m_Scale = l.getScale();
            m_TextBoxAlpha = l.getTextBoxAlpha();
            m_BorderWidth = l.getBorderWidth();
            m_BorderHeight = l.getBorderHeight();
            m_BorderRadius = l.getBorderRadius();
            m_TextBoxPos = l.getTextBoxPos();
            m_TextBoxContents = l.getTextBoxContents();
            m_TextBoxLineBreaks = l.getTextBoxLineBreaks();
            m_CustomTexts = l.getCustomTexts();
            // A stored object without a font keeps the default font.
            if (l.getFont() != null)
                m_Font = l.getFont();
            m_CropRec = l.getCropRec();
            m_Background = l.getBackground();
            m_Foreground = l.getForeground();
            m_BorderEdge = l.getBorderEdge();
            m_BorderFill = l.getBorderFill();
            // Option arrays with fewer than nine flags are ignored, and the flags keep their
            // defaults.
            boolean[] opt = l.getOptions();
            if (opt != null && opt.length >= 9)
            {
                m_CropMode = opt[0];
                m_Editable = opt[1];
                m_PureTextBox = opt[2];
                m_ScaleWithBox = opt[3];
                m_ShowAnnotations = opt[4];
                m_ShowMeasurements = opt[5];
                m_ShowTextBox = opt[6];
                m_SnapToEdges = opt[7];
                m_SnapToObjects = opt[8];
            }
        }
    }
}
