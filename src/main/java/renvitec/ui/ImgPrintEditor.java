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
import solmetra.types.CUser;
import solmetra.typesg.Device;

/**
 * Print layout dialog that is also registered as an image overview listener and a font change
 * listener, and implements IPrintImage. The help code, page geometry and item tables below are
 * shared by every page it edits.
 */
public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener, IPrintImage {
	
	@Override
	protected int getHelpCode()
	{
		return 430;
	}
	
	private Frame m_Owner;
	// Bilddaten
	
	private RxTextField m_XField;
	private RxTextField m_YField; 
	private RxTextField m_WField;
	private RxTextField m_HField;

	private RxTextField m_BorderWField; 
	private RxTextField m_BorderHField;
	private RxTextField m_BorderRField;
	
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
     * A4 in landscape, in millimetres (297 x 210). Width exceeds height, matching the landscape
     * default.
     */
    protected double m_PageWidth = 297;
    protected double m_PageHeight = 210;
    private int m_PageSize = 2;
    private int m_Orientation = 1;

    /**
     * Millimetres per typographic point (25.4 mm / 72 ≈ 0.3527). For example, a 12 pt font is
     * about 12 * 0.3527 ≈ 4.23 mm tall on the page.
     */
    double m_PointInMM = 0.3527;
    /**
     * Margins use the same unit as the page size. Ten on every side leaves 277 x 190 of the 297 x
     * 210 page.
     */
    protected double m_TopMargin = 10.0;
    protected double m_BottomMargin = 10.0;
    protected double m_LeftMargin = 10.0;
    protected double m_RightMargin = 10.0;

    /**
     * 25.4 is one inch expressed in millimetres.
     */
    protected double m_HeaderHeight = 25.4;
    protected double m_FooterHeight = 25.4;
    protected boolean m_ShowHeader = true;
    protected boolean m_ShowFooter = true;
    private boolean m_EditableHeader = false;
    private boolean m_EditableFooter = false;
    protected boolean m_DICOMMode;
    private boolean m_DICOM12Bit = false;
    boolean m_SelectPosForAll = true;
    
    /**
     * Documents and pages are held in insertion order, so a position in these lists gives the
     * sequence.
     */
    LinkedList<ImgPrintEditorDocument> m_Documents = new LinkedList<>();
    LinkedList<ImgPrintEditorPage> m_Pages = new LinkedList<>();

    // Die Bilder
    protected final LinkedList<CDecodedImage> m_Images = new LinkedList<>();
    // Das Layout, also die Objekte des Layouts
    protected LinkedList<LayoutObject> m_Layout = new LinkedList<>();
    protected LinkedList<LinkedList<LayoutObject>> m_Layouts = new LinkedList<>();


    private int m_PageNumber;

    private Color m_PageBackground;

    private ImgPrintEditorDocument m_Document;

    private JPanel m_ObjectPanel;

    private JLabel m_ObjectLabel;

    TextPositionSelection m_TextPositionPane;
    JLabel m_TextPositionLabel;
    JLabel m_NotCalibratedLabel;
    JPanel m_InnerProperties;
    LayoutObject m_Selected;
    JComboBox m_ScaleCombo;
	JCheckBox snapToEdges;
	JCheckBox snapToObjects;
	JCheckBox scaleWithBox;
    JPanel m_PagesPanel;
    public ImageList m_PageThumbnails;
    JScrollPane m_PageScroll;
    protected EditorPane editorPane;
    protected EditorPane editorPane2;
    protected EditorPane editorPane3;
    AbstractAction posact;
    AbstractAction m_BorderAction;
    JSlider m_AlphaSlider;
    JLabel m_AlphaLabel;
    JPanel bgcolor;
    JPanel fgcolor;
	JTable m_ContentTable;
    JCheckBox m_SetForAll;
    JCheckBox m_ShowTextBox;
    ProgressMonitor m_ProgressMonitor ;
    JScrollPane m_EditorScroll;
    ContentTablePanel m_ContentPanel;
    /**
     * Item type codes used as indices into english_item_strings and item_strings, and listed in
     * item_reorder. They must stay contiguous from 0 and match the array order. A new code needs
     * an entry in all three arrays.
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
     * Parallel to item_strings: same length and same order as the item constants, one English
     * label per code.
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
     * Localized labels indexed by the item constants. The trailing comments give the English text
     * at the same index in english_item_strings.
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
     * Permutation of the item constants that sets the order in which items are offered. Each of
     * the 30 indices 0..29 must appear exactly once. A missing index leaves a null at the end of
     * the reordered array, a duplicate shows one label twice, and an index of 30 or more throws
     * ArrayIndexOutOfBoundsException.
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
     * Returns the labels in display order, so a position in the result is not an item constant.
     * Map position p back to its constant with item_reorder[p], e.g. p = 11 gives 29
     * (IMAGE_PARAMETER_TEETH).
     */
    static String[] get_reordered_item_strings()
    {
    	// Sized by item_strings rather than item_reorder, so both must have the same length for
    	// the result to hold no nulls.
    	String[] reordered = new String[item_strings.length];
    	int c = 0;
    	for(int i: item_reorder)
    		reordered[c++] =  item_strings[i];
    	return reordered;
    }

    
    /**
     * Scale choices kept as text. Any consumer must parse them as decimals, from 0.5 to 5.0 in
     * steps of 0.5.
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

    private boolean m_SmileDesign;

    boolean m_ImagesArranged = false;
    Thread thumbUpdater;
    Thread updateWaiter;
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
    	this(owner, source,clientWorkstation,proxy,iproxy,dproxy,dicommode,app,intraNavigatorState,imgcontext,mainimageframe,module,cpatient,cuser,cdlist,stlSplitter,false);
    }   
}
