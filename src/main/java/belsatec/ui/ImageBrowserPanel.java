package belsatec.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import sellemex.types.CDecodedImage;
import sellemex.types.ImgContext;

public class ImageBrowserPanel extends JPanel implements Scrollable {

    int m_AllImagesHeight = 100;
    int m_CategoryGridHeight = 100;
    int m_CategoryFilmstripHeight = 100;
    int m_CategoryCarouselHeight = 100;

    public static ImageIcon m_NoPreviewImageDarker	= ResImg.loadIcon("icon_no_preview_darker.png");

    public static ImageIcon m_ArchivedImage = ResImg.loadIcon("icon_archived.png");
    public static ImageIcon m_ProFaceImage = ResImg.loadIcon("icon_proface.png");
    public static ImageIcon m_STLImage = ResImg.loadIcon("icon_stl.png");
    public static ImageIcon m_CadCamPreop = ResImg.loadIcon("icon_cadcam_preop.png");
    public static ImageIcon m_CadCamPrep = ResImg.loadIcon("icon_cadcam_prep.png");
    public static ImageIcon m_CadCamOpposing = ResImg.loadIcon("icon_cadcam_opposing.png");
    public static ImageIcon m_CadCamBuccal = ResImg.loadIcon("icon_cadcam_buccal.png");
    public static ImageIcon m_CadCamBite = ResImg.loadIcon("icon_cadcam_bite.png");
    public static ImageIcon m_CadCamUpper = ResImg.loadIcon("icon_cadcam_upper.png");
    public static ImageIcon m_CadCamLower = ResImg.loadIcon("icon_cadcam_lower.png");
    public static ImageIcon m_CadCamRestoration = ResImg.loadIcon("icon_cadcam_restoration.png");
    /**
     * This reuses the darker no-preview icon.
     */
    public static ImageIcon m_CadCamProject = ResImg.loadIcon("icon_no_preview_darker.png");

    public static ImageIcon m_JawTrackingUpperSegment = ResImg.loadIcon("upper_segment.png");
    public static ImageIcon m_JawTrackingLowerSegment = ResImg.loadIcon("lower_segment.png");
    public static ImageIcon m_JawTrackingUpperIoScan = ResImg.loadIcon("upper_io_scan.png");
    public static ImageIcon m_JawTrackingLowerIoScan = ResImg.loadIcon("lower_io_scan.png");

    // UI state
    int             mode = 1;

    // the areas in the panel
    Rectangle[]		catrects = new Rectangle[9];
    /**
     * One rectangle per thumbnail; the inner index is the image's index in that category's list.
     */
    Rectangle[][]	imagerects = new Rectangle[9][];
    Hashtable<Integer, Rectangle>	carouselrects;

    // current scrolling positions
    int[]			catcurs = new int[9];
    int[]			catcurspre = new int[9];
    int				catcurscroll = -1;

    boolean			hasmouse[] = new boolean[9];

    // thumbnail geometry + layout
    int				thumbwidth = 217;
    int				thumbheight = 152;
    int 			thumbdist = 31;
    int				thumbdesc = 36;
    int				thumbedgedist = 20;
    int				catdist = 2;

    // animation timers
    Timer           clicktimer, fadetimer, scrolltimer, catscrolltimer;
    Thread 			scrollerthread;

    int currentcat = -1;
    int currentsel = -1;
    int currentedit = -1;
    int currenteditcat = -1;
    int m_AddCommentFadeCount = 0;

    int		m_PopX = 0, m_PopY = 0; // position of popup-menu in panel-coordinates
    public int m_ManPopX=0, m_ManPopY=0; // position of popup-menu in screen-coordinates

    public static String[]	catnames1 = {RxText.L_PANORAMIC, RxText.L_CBCT+" 2D",RxText.L_CEPHALOMETRIC, RxText.L_PHOTO, RxText.L_INTRAORAL , "3D Volumes", "CAD/CAM Cases", "Attachments", "3D Surfaces"};
    public static String[]	catnames3 = {RxText.L_PANORAMIC, RxText.L_CBCT+" 2D",RxText.L_CEPHALOMETRIC, RxText.L_PHOTO, RxText.L_INTRAORAL , ResImg.L_STUDIES, "CAD/CAM Cases", "Attachments", "3D Surfaces"};
    String[]	catnames2 = {RxText.L_INTRAORAL+" - "+RxText.L_OTHER, RxText.L_INTRAORAL+" - "+ResImg.L_PERIAPICALS, RxText.L_INTRAORAL+" - "+ResImg.L_BITEWINGS};
    /**
     * This is an alias to the shared static array, so writing into catnames changes catnames1.
     */
    String[]    catnames = catnames1;

    String[]	minmaxdates = new String[9];
    boolean[]	empties = new boolean[9];

    boolean[]   expandedcats1 = new boolean[9], expandedcats2 = new boolean[9];
    /**
     * This is an alias to one of the two arrays above, not a copy.
     */
    boolean[]   expandedcats = expandedcats1;

    boolean[]	oncatheader = new boolean[9];

    /**
     * Only the first 8 of the 9 category slots are scanned for thumbnail hits.
     */
    int			maxcats = 8;

    Hashtable<Integer, BufferedImage> thumbcache = new Hashtable<Integer, BufferedImage>();
    Hashtable<Integer, BufferedImage> thumbzoomcache = new Hashtable<Integer, BufferedImage>();
    Hashtable<Integer, Integer> m_ThumbHashCache = new Hashtable<Integer, Integer>();

    Hashtable<Integer, BufferedImage> catthumbcache = new Hashtable<Integer, BufferedImage>();
    Hashtable<Integer, Integer> m_CatThumbHashCache = new Hashtable<Integer, Integer>();

    Hashtable<Integer, BufferedImage> catmodecache = new Hashtable<Integer, BufferedImage>();


    // display options ...
    boolean     showToothSites = true;
    boolean 	showImageDate = true;
    boolean 	showEvaluation = true;
    boolean		showPatches = true;
    boolean		showSmallHeadings = true;
    boolean     showUpdateDate = true;
    boolean 	showComment = true;
    boolean		showIntraNavigator = false;
    boolean		showIntraCategories = true;
    boolean 	closeOnDoubleClick = true;
    boolean		showZoomAnimation = true;
    boolean     keepOpenWhenCapturing = true;
    boolean		showProperties = true;
    boolean		m_BasicMode = true;
    boolean     m_Dark = true;

    boolean     intramode = false;

    float		m_Transparency = -1;

    Point storedPosition = null;

    // components
    JScrollPane 	m_ImagePanelScroll;
    JPanel			m_IntraNavigatorPanel;
    JPanel			m_ScrollerContainer;

    JSlider			m_SliderScale;
    IRxApplication	m_App;


    IImgOverviewListener m_ImgOverviewListener;

    JLabel			m_LabelCategory;
    JPanel			m_IntraBorder;
    Dimension		m_MinimumSize;

    AbstractButton	m_ButtonGrid;

    ImgContext m_ImgContext;

    RxDialog m_PropertiesDialog;

    public boolean closeOnDoubleClick(){
        return closeOnDoubleClick;
    }

    /**
     * These bound the thumbnail-size slider range.
     */
    public static int m_ThumbnailSizeMin   = 66;
    public static int m_ThumbnailSize      = 144;
    public static int m_ThumbnailSizeMax   = 230;

    RxDialog m_OptionsDialog;

    protected void showPopupMenu(MouseEvent me){

        int sel = -1;
        int cat = -1;

        // Only the first maxcats categories are searched. The first rectangle that matches, in
        // category order, wins.
        outer:
            for(int i=0; i<maxcats; i++){
                if(imagerects[i]!=null){
                    int c = 0;
                    for(Rectangle rec : imagerects[i]){
                        // The hit box moves 10 px up and left but grows by only 10 px, so the
                        // right and bottom edges stay put. Example: (100,50,217,152) becomes
                        // (90,40,227,162), and its right edge is still 317.
                        rec = new Rectangle(rec.x-10, rec.y-10, rec.width+10, rec.height+10);
                        if(rec.contains(me.getPoint())){
                            sel = c;
                            cat = i;
                            break outer;
                        }
                        c++;
                    }
                }
            }
        ArrayList<CDecodedImage>[] pics = getPics();
        
        // The index bound matters because the rectangles found may outnumber the current images in
        // that category.
        if(cat>=0 && sel>=0 && sel<pics[cat].size()){
            CDecodedImage cdimage = pics[cat].get(sel);
            if(m_ImgOverviewListener!=null && cdimage!=null){
                // Other images keep their selection. Cursor and current category/selection are set
                // before the listener and the popup run, so both see the clicked image.
                cdimage.setSelected(true);
                catcurs[cat] = sel;
                currentcat = cat;
                currentsel = sel;
                m_ImgOverviewListener.selectionChanged();
                m_Parent.showPopupMenu(me, true);
                repaint();
            }
        }
    }


    /**
     * Collects selected images in category order, then list order. Null categories are skipped,
     * and the result is empty rather than null when nothing is selected.
     */
    protected ArrayList<CDecodedImage> getSelectedImages(){

        ArrayList<CDecodedImage> selected_images = new ArrayList<CDecodedImage>();
        ArrayList<CDecodedImage>[] pics = getPics();
        if(pics!=null && pics.length>0){

            for(int i=0; i<pics.length; i++){
                if(pics[i]!=null){
                    for(int j=0; j<pics[i].size(); j++){
                        if(pics[i].get(j).isSelected()){
                            selected_images.add(pics[i].get(j));
                        }
                    }
                }
            }
        }
        return selected_images;
    }

    protected void showBrowserOptions(Component invoker, int x, int y, boolean onimage){

        // Only one options dialog at a time; a call while it is showing does nothing.
        if(m_OptionsDialog!=null && m_OptionsDialog.isShowing()){
            RxLogWriter.LOG.debug("ImageBrowserPanel:showBrowserOptions:dialog already showing");
            return;
        }
        // A new dialog is built on every call, and all its controls and listeners are created
        // fresh below.
        m_OptionsDialog = new RxDialog(m_App.getMainFrame(), null, false, false, true){
            protected void onOK() {
                dispose();
            }
            protected int getHelpCode() {
                return 0;
            }
        };
        // create dialog
        // 1. image + back click

        final JButton wrench = new JButton(ResUI.loadIcon("i_browser_settings_primary.png"));
        wrench.setSelectedIcon(ResUI.loadIcon("i_browser_settings_selected.png"));
        wrench.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.TRUE);
        wrench.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                m_OptionsDialog.dispose();
            }
        });

        JPanel base = PanelFactory.createEmptyPanel(0);
        JPanel wrenchp = PanelFactory.createEmptyPanel(1);
        wrenchp.add(Box.createVerticalStrut(8));
        wrenchp.add(wrench);
        wrenchp.add(Box.createVerticalGlue());
        base.add(wrenchp);

        JPanel right = PanelFactory.createEmptyPanel(1);
        // 2. combo for sorting + image
        JPanel combop = PanelFactory.createEmptyPanel(0);
        final JComboBox<String> sorts = new JComboBox<String>();
        sorts.insertItemAt(" "+ResBase.L_SORT_BY_TIME_DESCENDING, 0);
        sorts.insertItemAt(" "+ResBase.L_SORT_BY_TIME_ASCENDING, 1);
        sorts.setSelectedIndex(0);
        sorts.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Index 0 (descending) maps to sort mode 1 and index 1 (ascending) to sort mode 0.
                // The combo always opens on index 0.
                if(sorts.getSelectedIndex()==0){
                    m_Parent.setSortMode(1);
                }else{
                    m_Parent.setSortMode(0);
                }
            }
        });
        combop.add(sorts);
        combop.add(Box.createHorizontalStrut(8));
        combop.add(new JLabel(ResUI.loadIcon("i_calendar_primary.png")));
        combop.setMinimumSize(new Dimension(224, 32));
        combop.setPreferredSize(new Dimension(240, 32));
        combop.setMaximumSize(new Dimension(240, 32));

        right.add(Box.createVerticalStrut(16));
        right.add(combop);

        // slider for thumbnail sizes
        JPanel sliderp = PanelFactory.createEmptyPanel(0);
        sliderp.add(new JLabel(ResUI.loadIcon("i_thumpnail-small.png")));
        // JSlider rejects an initial value outside min..max, so thumbheight must lie within
        // 66..230 whenever the dialog opens.
        final JSlider slider = new JSlider(JSlider.HORIZONTAL, m_ThumbnailSizeMin, m_ThumbnailSizeMax, thumbheight);

        sliderp.add(slider);
        sliderp.add(new JLabel(ResUI.loadIcon("i_thumpnail-big.png")));
        right.add(Box.createVerticalStrut(16));
        right.add(sliderp);

        final ChangeListener m_SliderChangeListener = new ChangeListener() {

            // In mode 0 the slider changes nothing.
            public void stateChanged(ChangeEvent ce) {
                if(mode==0){
                    return;
                }
                thumbheight = slider.getValue();
                // Width keeps a 3:2 ratio to height and the gap grows with width, all in integer
                // arithmetic. Example: height 152 gives width 228 and gap 228/10+10 = 32.
                thumbwidth = 3*thumbheight/2;
                thumbdist = thumbwidth/10+10;
                // Mode 1, and mode 2 in intraoral view, share m_AllImagesHeight. Modes 2, 3 and 4
                // otherwise each keep their own height. Any other mode stores no height.
                if(mode!=1 && (mode!=2 || ((!intramode)))){
                    if(mode==2){
                        m_CategoryGridHeight = thumbheight;
                    }else if(mode==3){
                        m_CategoryFilmstripHeight = thumbheight;
                    }else if(mode==4){
                        m_CategoryCarouselHeight = thumbheight;
                    }
                }else{
                    m_AllImagesHeight = thumbheight;
                }
                // Re-applying the current mode relays out the panel with the new geometry.
                setMode(mode);
            }
        };
        slider.addChangeListener(m_SliderChangeListener);

        final JPanel justip = PanelFactory.createEmptyPanel(1);
        JCheckBox close_on_click = new JCheckBox(ResImg.L_BROWSER_CLOSE_ON_DOUBLE_CLICK);
        close_on_click.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                closeOnDoubleClick = close_on_click.isSelected();
                setMode(mode);
            }
        });

        JCheckBox dont_close_on_capture = new JCheckBox(ResImg.L_BROWSER_DONT_CLOSE_OPEN_IMAGES);
        dont_close_on_capture.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                keepOpenWhenCapturing = dont_close_on_capture.isSelected();
            }
        });
        // setSelected fires no ActionEvent, so syncing the boxes from the fields does not trigger
        // setMode while the dialog is being built.
        close_on_click.setSelected(closeOnDoubleClick);
        dont_close_on_capture.setSelected(keepOpenWhenCapturing);
        justip.add(close_on_click);
        // Viewer installs omit the capture option.
        if(!RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)){
            justip.add(dont_close_on_capture);
        }
        right.add(Box.createVerticalStrut(16));
        right.add(justip);
        right.add(Box.createVerticalStrut(16));

        base.add(right);
        base.add(Box.createHorizontalStrut(24));
        m_OptionsDialog.add(base);
        int y_padding = 0;

        // The extra 16 px makes room for the capture checkbox, giving 352x168 instead of 352x152.
        if(!RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)){
            y_padding = 16;
        }
        base.setPreferredSize(new Dimension(352, 152+y_padding));
        m_OptionsDialog.pack();
        // getLocationOnScreen needs a showing component, so the position is set only then. From an
        // image, x/y are invoker-relative and get converted to screen. Otherwise the dialog sits 2
        // px up-left of the invoker.
        if(invoker!=null && invoker.isShowing()){
            Point p = null;
            if(onimage){
                p = new Point(x, y);
                SwingUtilities.convertPointToScreen(p, invoker);
            }else{
                p = invoker.getLocationOnScreen();
                p.x = p.x-2;
                p.y = p.y-2;
            }
            m_OptionsDialog.setLocation(p);
        }
        // Thumbnail size is fixed while the table view is visible.
        if(m_Parent.m_ImageTableScroll.isVisible()){
            slider.setEnabled(false);
        }
        // The timestamp is taken before setVisible so the 500 ms grace below counts from the
        // moment of showing.
        final long timeSetVisible = System.currentTimeMillis();
        m_OptionsDialog.setVisible(true);
        sorts.requestFocusInWindow();

        m_OptionsDialog.addWindowFocusListener(new WindowFocusListener() {

            public void windowGainedFocus(WindowEvent e) {
            }

            public void windowLostFocus(WindowEvent e) {
                // focus lost right after opening is taken back instead of closing
                if(System.currentTimeMillis()-timeSetVisible<500){
                    m_OptionsDialog.requestFocus();
                    sorts.requestFocusInWindow();
                }else{
                    m_OptionsDialog.dispose();
                }
            }
        } );
    }
    ImgOverviewPanel2 m_Parent;

    ArrayList<CDecodedImage> panImages;
    ArrayList<CDecodedImage> cbctImages;
    ArrayList<CDecodedImage> intraImages;
    ArrayList<CDecodedImage> otherImages;
    ArrayList<CDecodedImage> cephImages;
    ArrayList<CDecodedImage> photoImages;

    ArrayList<CDecodedImage> volumeImages;
    ArrayList<CDecodedImage> caseImages;
    ArrayList<CDecodedImage> attImages;
    ArrayList<CDecodedImage> studyImages;
    ArrayList<CDecodedImage> intraOtherImages;
    ArrayList<CDecodedImage> intraPeriapicalImages;
    ArrayList<CDecodedImage> intraBitewingImages;

}
