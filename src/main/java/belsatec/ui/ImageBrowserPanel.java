/*
 * Paints a patient's images as thumbnails in five layouts (category tiles, all categories with
 * headings, a one-category grid, a horizontal strip and a perspective carousel) and turns mouse
 * input on them into selection, comment editing and open requests. setImages sorts an ImgContext
 * into per-type lists, getPics picks which lists are active for the current state, and setMode
 * turns those lists into imagerects and largesize, which paintComponent and the mouse listeners
 * then read back by matching category and index. Hover, click and wheel handlers hit-test the same
 * rectangles, change currentcat, currentsel and currentedit, and report to the
 * IImgOverviewListener, with Swing timers and background threads driving the scroll, fade, zoom
 * and carousel animations. Scaled thumbnails are cached per image id and rebuilt when the source
 * image's hashCode changes. Any change to the lists, options or sizes only shows after setMode has
 * run again, and setMode ignores calls made while it is still running.
 */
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
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import belsatec.tools.UsageTrackingTools;
import sellemex.iclient.IImagingServices;
import java.util.LinkedList;
import javax.swing.JScrollBar;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JTextField;
import cyrerex.RomexisLookAndFeel;
import sellemex.types.CStudy;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.Study;
import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Collection;
import javax.swing.AbstractAction;
import javax.swing.JLayeredPane;
import javax.swing.RootPaneContainer;
import sellemex.tools.ImageTools;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Image;
import java.awt.Paint;
import sellemex.types.CImage;
import solmetra.types.CUser;
import java.awt.Composite;
import java.awt.Insets;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import belsatec.uikit.UITools;
import ralradex.tools.RxTimeTools;
import solmetra.types.CPatient;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.DataBufferInt;
import cyrerex.LAFConstants;
import ralradex.types.RxSettings;
import sellemex.types.ToothMask;

/**
 * Implements Scrollable so the enclosing scroll pane takes its viewport size, unit and block
 * increments and width-tracking rule from this panel; getPreferredSize returns the largesize
 * chosen by the last setMode, which is what lets the pane scroll across the laid-out thumbnails.
 */
public class ImageBrowserPanel extends JPanel implements Scrollable {

    /**
     * Thumbnail heights remembered per layout. setMode copies the one for the active mode into
     * thumbheight, and the options slider writes back into the one for the current mode; mode 1
     * and the intraoral subcategory grid share m_AllImagesHeight, while modes 2, 3 and 4 use the
     * other three fields.
     */
    int m_AllImagesHeight = 100;
    int m_CategoryGridHeight = 100;
    int m_CategoryFilmstripHeight = 100;
    int m_CategoryCarouselHeight = 100;

    /**
     * Fallback artwork returned by getNoPreviewImage when an image has neither a thumbnail nor a
     * display image; the icons are static, so they load once when the class is initialized and
     * every instance shares them.
     */
    public static ImageIcon m_NoPreviewImageDarker	= ResImg.loadIcon("icon_no_preview_darker.png");

    public static ImageIcon m_ArchivedImage = ResImg.loadIcon("icon_archived.png");
    public static ImageIcon m_ProFaceImage = ResImg.loadIcon("icon_proface.png");
    /**
     * The STL and CAD/CAM icons are chosen for subtype 111 images from the STL type attribute or
     * the imported file name; m_CadCamProject is used for type 12 images and for type 9 images of
     * subtype 130.
     */
    public static ImageIcon m_STLImage = ResImg.loadIcon("icon_stl.png");
    public static ImageIcon m_CadCamPreop = ResImg.loadIcon("icon_cadcam_preop.png");
    public static ImageIcon m_CadCamPrep = ResImg.loadIcon("icon_cadcam_prep.png");
    public static ImageIcon m_CadCamOpposing = ResImg.loadIcon("icon_cadcam_opposing.png");
    public static ImageIcon m_CadCamBuccal = ResImg.loadIcon("icon_cadcam_buccal.png");
    public static ImageIcon m_CadCamBite = ResImg.loadIcon("icon_cadcam_bite.png");
    public static ImageIcon m_CadCamUpper = ResImg.loadIcon("icon_cadcam_upper.png");
    public static ImageIcon m_CadCamLower = ResImg.loadIcon("icon_cadcam_lower.png");
    public static ImageIcon m_CadCamRestoration = ResImg.loadIcon("icon_cadcam_restoration.png");
    public static ImageIcon m_CadCamProject = ResImg.loadIcon("icon_no_preview_darker.png");

    /**
     * Jaw-tracking icons for subtypes 112 and 113; the upper variant is picked only when the image
     * comment equals the exact text tested in getNoPreviewImage, and any other comment, including
     * none, gets the lower one.
     */
    public static ImageIcon m_JawTrackingUpperSegment = ResImg.loadIcon("upper_segment.png");
    public static ImageIcon m_JawTrackingLowerSegment = ResImg.loadIcon("lower_segment.png");
    public static ImageIcon m_JawTrackingUpperIoScan = ResImg.loadIcon("upper_io_scan.png");
    public static ImageIcon m_JawTrackingLowerIoScan = ResImg.loadIcon("lower_io_scan.png");

    // UI state
    int             mode = 1;

    // the areas in the panel
    Rectangle[]		catrects = new Rectangle[9];
    /**
     * Thumbnail rectangles in panel coordinates, one row per category and one entry per image,
     * rebuilt by setMode; entry [cat][i] belongs to getPics()[cat].get(i). A null row means the
     * category is empty or not laid out in the current mode, and every hit-test and paint loop
     * checks for that.
     */
    Rectangle[][]	imagerects = new Rectangle[9][];
    /**
     * Mode 4 only: the on-screen rectangle of each drawn carousel image keyed by its list index,
     * refilled on every live carousel paint and read by click hit-testing and as the start
     * rectangle of the zoom animation.
     */
    Hashtable<Integer, Rectangle>	carouselrects;

    // current scrolling positions
    int[]			catcurs = new int[9];
    /**
     * Index a mode-0 tile showed before the last hover change; while catcurscroll counts from 0 to
     * 10 the tile keeps drawing this image and blends the new catcurs entry over it.
     */
    int[]			catcurspre = new int[9];
    /**
     * -1 while no tile slide is running; otherwise the step count advanced by catscrolltimer every
     * 20 ms until it reaches 10 and is reset to -1.
     */
    int				catcurscroll = -1;

    /**
     * Per category, whether the pointer was over its mode-0 tile at the last move; the first true
     * entry decides which tile a mode-0 click or zoom refers to.
     */
    boolean			hasmouse[] = new boolean[9];

    // thumbnail geometry + layout
    int				thumbwidth = 217;
    /**
     * Current thumbnail geometry in pixels. setMode and the slider set width to 3/2 of height and
     * spacing to width/10+10 (a fixed 20 in modes 3 and 4); for example height 144 gives width 216
     * and spacing 31.
     */
    int				thumbheight = 152;
    int 			thumbdist = 31;
    /**
     * Height of the text band under a thumbnail: layout and hit tests add all of it when the
     * comment and at least one date are shown, and half of it when only one of the two is shown.
     */
    int				thumbdesc = 36;
    /**
     * Margin between the panel edge and the first thumbnail; the wheel handler also stops scrolls
     * this far before a row or column.
     */
    int				thumbedgedist = 20;
    /**
     * Gap added after each category block in mode 1 and intramode when large headings are used;
     * small headings subtract 2 instead.
     */
    int				catdist = 2;

    // animation timers
    Timer           clicktimer, fadetimer, scrolltimer, catscrolltimer;
    /**
     * Background thread that animates one carousel step by moving jello toward 0;
     * startScrollerThread interrupts and joins it before starting a new one, and the thread clears
     * this field when it finishes normally.
     */
    Thread 			scrollerthread;

    /**
     * Category index into getPics() shown in modes 2 to 4, and the clicked tile in mode 0; -1
     * until createImageLists picks the first non-empty category or a caller sets it.
     */
    int currentcat = -1;
    /**
     * Image last toggled by a left click in the current category; a double-click opens this index.
     */
    int currentsel = -1;
    /**
     * Image under the pointer (index and category). Paint draws it with the enlarged cached
     * thumbnail and an add-comment hint, the carousel sets it to the centered image, and the old
     * popup menu's View item opens it.
     */
    int currentedit = -1;
    int currenteditcat = -1;
    /**
     * Step count of the add-comment fade, advanced every 50 ms by fadetimer up to 11; paint blends
     * the hint color by this count out of 10.
     */
    int m_AddCommentFadeCount = 0;

    /**
     * m_PopX/m_PopY also hold the top-left of the comment editor and serve as the tooltip location
     * through getToolTipLocation.
     */
    int		m_PopX = 0, m_PopY = 0; // position of popup-menu in panel-coordinates
    /**
     * Saved screen position of the properties dialog, captured whenever setMode or the
     * hide-properties item disposes it, and reset to 0 by resetToDefaults.
     */
    public int m_ManPopX=0, m_ManPopY=0; // position of popup-menu in screen-coordinates

    /**
     * Category captions indexed like getPics() in advanced mode; catnames3 is the basic-mode set
     * whose index 5 names the study list, and catnames2 names the three intraoral subcategories
     * used while intramode is on.
     */
    public static String[]	catnames1 = {RxText.L_PANORAMIC, RxText.L_CBCT+" 2D",RxText.L_CEPHALOMETRIC, RxText.L_PHOTO, RxText.L_INTRAORAL , "3D Volumes", "CAD/CAM Cases", "Attachments", "3D Surfaces"};
    public static String[]	catnames3 = {RxText.L_PANORAMIC, RxText.L_CBCT+" 2D",RxText.L_CEPHALOMETRIC, RxText.L_PHOTO, RxText.L_INTRAORAL , ResImg.L_STUDIES, "CAD/CAM Cases", "Attachments", "3D Surfaces"};
    String[]	catnames2 = {RxText.L_INTRAORAL+" - "+RxText.L_OTHER, RxText.L_INTRAORAL+" - "+ResImg.L_PERIAPICALS, RxText.L_INTRAORAL+" - "+ResImg.L_BITEWINGS};
    /**
     * Caption array in use; setMode swaps it together with maxcats so catnames[cat] always matches
     * the lists getPics returns.
     */
    String[]    catnames = catnames1;

    /**
     * Per category, a formatted earliest to latest image date (a single date when they match, "-"
     * for an empty list), rebuilt by setMode and printed in headings, tiles and the caption label.
     */
    String[]	minmaxdates = new String[9];
    /**
     * True for categories whose list was null or empty at the last setMode; mode 0 prints the
     * no-images text for them.
     */
    boolean[]	empties = new boolean[9];

    /**
     * Expanded state of category headings: set 1 for mode 1, set 2 for the intraoral subcategory
     * grid. Clicking a heading icon toggles the entry in whichever set expandedcats points to, and
     * a collapsed category keeps its heading but loses its rows.
     */
    boolean[]   expandedcats1 = new boolean[9], expandedcats2 = new boolean[9];
    boolean[]   expandedcats = expandedcats1;

    /**
     * Whether the pointer is over a category's heading icon, set by the motion listener and used
     * for the hover highlight.
     */
    boolean[]	oncatheader = new boolean[9];

    /**
     * Number of categories laid out: 8 in advanced mode, 6 in basic mode, 3 in intramode. Loops
     * over imagerects and pics stop here, and it always equals the length of the array getPics
     * returns.
     */
    int			maxcats = 8;

    /**
     * Scaled thumbnails keyed by image id. m_ThumbHashCache stores the source image's hashCode
     * next to each entry, and a mismatch or a size change makes paint rebuild it; thumbzoomcache
     * holds the same picture at 110% for the hovered image.
     */
    Hashtable<Integer, BufferedImage> thumbcache = new Hashtable<Integer, BufferedImage>();
    Hashtable<Integer, BufferedImage> thumbzoomcache = new Hashtable<Integer, BufferedImage>();
    Hashtable<Integer, Integer> m_ThumbHashCache = new Hashtable<Integer, Integer>();

    /**
     * 55x55 heading icons made from each category's first image, validated the same way through
     * m_CatThumbHashCache.
     */
    Hashtable<Integer, BufferedImage> catthumbcache = new Hashtable<Integer, BufferedImage>();
    Hashtable<Integer, Integer> m_CatThumbHashCache = new Hashtable<Integer, Integer>();

    Hashtable<Integer, BufferedImage> catmodecache = new Hashtable<Integer, BufferedImage>();


    // display options ...
    boolean     showToothSites = true;
    /**
     * Display options set from the options popup and dialog; each change is followed by setMode so
     * row pitch, text bands and badges are recomputed. resetToDefaults restores them.
     */
    boolean 	showImageDate = true;
    boolean 	showEvaluation = true;
    boolean		showPatches = true;
    boolean		showSmallHeadings = true;
    boolean     showUpdateDate = true;
    boolean 	showComment = true;
    boolean		showIntraNavigator = false;
    boolean		showIntraCategories = true;
    /**
     * When true, opening an image hides the overview after saving the scroll position; when false
     * the zoom animation leaves 245 pixels free at the bottom of the frame.
     */
    boolean 	closeOnDoubleClick = true;
    /**
     * When false, opening skips the zoom animation and opens the image on the next event-loop
     * turn.
     */
    boolean		showZoomAnimation = true;
    boolean     keepOpenWhenCapturing = true;
    boolean		showProperties = true;
    /**
     * Chooses the basic category set (six lists ending with studies, the floating carousel scroll
     * bar, the add-comment fade) over the advanced one (eight lists with volumes, cases and
     * attachments). Advanced mode also opens images at once on a double-click and asks the
     * listener to prepare each new carousel center.
     */
    boolean		m_BasicMode = true;
    /**
     * Chooses light text on a dark background (true) or dark text (false) for headings, dates and
     * comments.
     */
    boolean     m_Dark = true;

    /**
     * True while mode 2 shows the intraoral images split into three subcategories; getPics then
     * returns the three sublists and category numbers refer to them.
     */
    boolean     intramode = false;

    /**
     * Carousel background alpha. At -1 mode 4 paints solid black; any value above 0 paints
     * translucent black when there are no images and a gradient into the prerendered carousel.
     */
    float		m_Transparency = -1;

    /**
     * Viewport position saved when an image is opened; the next setMode in the same mode restores
     * it once, and a mode change drops it.
     */
    Point storedPosition = null;

    // components
    JScrollPane 	m_ImagePanelScroll;
    /**
     * Intraoral navigator shown only in intramode with showIntraNavigator; setMode takes its
     * preferred width off the layout width and colors it black in mode 4.
     */
    JPanel			m_IntraNavigatorPanel;
    /**
     * Container whose screen position places the floating carousel scroll bar; its visibility also
     * decides whether that bar is shown.
     */
    JPanel			m_ScrollerContainer;

    /**
     * External thumbnail-size slider; Ctrl+wheel moves it, and setMode enables it only in modes 1
     * and 2.
     */
    JSlider			m_SliderScale;
    IRxApplication	m_App;


    /**
     * Receives selection changes, open and prepare requests, list refreshes and requests to hide
     * the overview.
     */
    IImgOverviewListener m_ImgOverviewListener;

    /**
     * Caption above the thumbnails in modes 2 to 4, showing category name, date range, image count
     * and a small icon of the first image.
     */
    JLabel			m_LabelCategory;
    JPanel			m_IntraBorder;
    /**
     * Half of its height is the block scroll increment.
     */
    Dimension		m_MinimumSize;

    /**
     * Selected when a single click on a mode-0 tile switches to the grid.
     */
    AbstractButton	m_ButtonGrid;

    /**
     * Source of all image lists; setImages stores it and filterImages rebuilds the lists from it.
     */
    ImgContext m_ImgContext;

    /**
     * Properties dialog; setMode and the hide-properties item dispose it and keep its position in
     * m_ManPopX/m_ManPopY.
     */
    RxDialog m_PropertiesDialog;

    public boolean closeOnDoubleClick(){
        return closeOnDoubleClick;
    }

    /**
     * Range of the thumbnail-height slider in the options dialog, shared by all instances.
     */
    public static int m_ThumbnailSizeMin   = 66;
    public static int m_ThumbnailSize      = 144;
    public static int m_ThumbnailSizeMax   = 230;

    /**
     * At most one options dialog is kept; showBrowserOptions returns early while this one is
     * showing.
     */
    RxDialog m_OptionsDialog;

    /**
     * Hit-tests a right-click against imagerects, each rectangle moved 10 pixels up and left while
     * its size grows by 10, so the hit area reaches further up-left but its right and bottom edges
     * stay put. A hit selects that image, makes it the category cursor and current selection,
     * notifies the listener and asks the parent to show its image menu; a miss does nothing.
     */
    protected void showPopupMenu(MouseEvent me){

        int sel = -1;
        int cat = -1;

        // The labeled break stops at the first hit, so where enlarged boxes overlap the lower
        // category index and the earlier image win.
        outer:
            for(int i=0; i<maxcats; i++){
                if(imagerects[i]!=null){
                    int c = 0;
                    for(Rectangle rec : imagerects[i]){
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
        
        // The index is also checked against the live list, because imagerects and the lists are
        // rebuilt at different times.
        if(cat>=0 && sel>=0 && sel<pics[cat].size()){
            CDecodedImage cdimage = pics[cat].get(sel);
            if(m_ImgOverviewListener!=null && cdimage!=null){
                // Unlike the left-click toggle this only sets the flag, so an already selected
                // image stays selected and other selections are kept; the menu then acts on the
                // clicked image plus any earlier selection.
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
     * Walks every list getPics returns for the current state, in category then list order, and
     * collects the selected images, so which lists are searched depends on intramode and
     * m_BasicMode. Null lists are skipped and an empty list is returned when nothing is selected.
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

    /**
     * Builds and shows a non-modal options dialog with a sort-order combo, a thumbnail-size slider
     * and the close-on-double-click and keep-open check boxes. It is placed at the click point
     * when onimage is true, otherwise 2 pixels above and left of the invoker, and closes on its
     * wrench button or when it loses focus later than 500 ms after opening.
     */
    protected void showBrowserOptions(Component invoker, int x, int y, boolean onimage){

        // A second request while the dialog is showing is only logged.
        if(m_OptionsDialog!=null && m_OptionsDialog.isShowing()){
            RxLogWriter.LOG.debug("ImageBrowserPanel:showBrowserOptions:dialog already showing");
            return;
        }
        // onOK only disposes the dialog, because each control applies its setting immediately
        // through its own listener.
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
        // The wrench button closes the dialog; nothing needs saving at that point.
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
        // Index 0 (newest first) maps to parent sort mode 1 and index 1 to sort mode 0. The combo
        // is set to index 0 before this listener is attached, so that initial selection sends
        // nothing to the parent.
        sorts.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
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
        // Fixed sizes hold the combo row between 224 and 240 pixels wide inside the box layout.
        combop.setMinimumSize(new Dimension(224, 32));
        combop.setPreferredSize(new Dimension(240, 32));
        combop.setMaximumSize(new Dimension(240, 32));

        right.add(Box.createVerticalStrut(16));
        right.add(combop);

        // slider for thumbnail sizes
        JPanel sliderp = PanelFactory.createEmptyPanel(0);
        sliderp.add(new JLabel(ResUI.loadIcon("i_thumpnail-small.png")));
        // JSlider rejects an initial value outside min..max, so thumbheight is clamped into
        // 66..230 for the initial value.
        final JSlider slider = new JSlider(JSlider.HORIZONTAL, m_ThumbnailSizeMin, m_ThumbnailSizeMax,
                Math.max(m_ThumbnailSizeMin, Math.min(m_ThumbnailSizeMax, thumbheight)));

        sliderp.add(slider);
        sliderp.add(new JLabel(ResUI.loadIcon("i_thumpnail-big.png")));
        right.add(Box.createVerticalStrut(16));
        right.add(sliderp);

        // Recomputes width and spacing from the new height (height 100 gives width 150 and spacing
        // 25), stores the height in the per-mode field for the current layout and lays out again
        // through setMode. Mode 0 ignores the slider.
        final ChangeListener m_SliderChangeListener = new ChangeListener() {

            public void stateChanged(ChangeEvent ce) {
                if(mode==0){
                    return;
                }
                thumbheight = slider.getValue();
                thumbwidth = 3*thumbheight/2;
                thumbdist = thumbwidth/10+10;
                // Mode 1 and the intraoral grid write m_AllImagesHeight, which is also the field
                // setMode reads for them; the other modes write their own height.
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
                setMode(mode);
            }
        };
        slider.addChangeListener(m_SliderChangeListener);

        final JPanel justip = PanelFactory.createEmptyPanel(1);
        JCheckBox close_on_click = new JCheckBox(ResImg.L_BROWSER_CLOSE_ON_DOUBLE_CLICK);
        // Stores the option and lays out again through setMode.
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
        // The boxes are initialized after their listeners are attached; setSelected fires no
        // ActionEvent, so this does not write the values back.
        close_on_click.setSelected(closeOnDoubleClick);
        dont_close_on_capture.setSelected(keepOpenWhenCapturing);
        justip.add(close_on_click);
        // The keep-open box is left out in viewer installations; the dialog height set below only
        // adds 16 pixels when the box is present.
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

        if(!RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)){
            y_padding = 16;
        }
        // 352 by 152 pixels, or 352 by 168 when the keep-open box is shown.
        base.setPreferredSize(new Dimension(352, 152+y_padding));
        m_OptionsDialog.pack();
        // With onimage the given point is in invoker coordinates and is converted to the screen;
        // otherwise the dialog sits 2 pixels above and left of the invoker's own screen position.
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
        // The size slider is disabled while the parent's image table scroll pane is visible.
        if(m_Parent.m_ImageTableScroll.isVisible()){
            slider.setEnabled(false);
        }
        // Taken just before showing so the focus listener can tell a focus loss in the first 500
        // ms, which it reverses, from a later one, which closes the dialog.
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

    /**
     * Normal popup menu
     */
    protected void showBrowserOptionsOld(Component invoker, int x, int y, boolean onimage) {
        JPopupMenu menu = new JPopupMenu();
        JMenu sort = new JMenu(ResImg.L_BROWSER_SORT);
        JRadioButtonMenuItem m1 = new JRadioButtonMenuItem(ResImg.L_BROWSER_SORT_0);
        JRadioButtonMenuItem m2 = new JRadioButtonMenuItem(ResImg.L_BROWSER_SORT_1);
        JRadioButtonMenuItem m3 = new JRadioButtonMenuItem(ResImg.L_BROWSER_SORT_2);
        JRadioButtonMenuItem m4 = new JRadioButtonMenuItem(ResImg.L_BROWSER_SORT_3);
        sort.add(m1);
        sort.add(m2);
        sort.add(m3);
        sort.add(m4);
        // The radio items share no ButtonGroup, so the current sort mode is marked by hand and
        // each item only acts when it ends up selected.
        if (m_Parent.m_SortMode == 0) {
            m1.setSelected(true);
        }
        if (m_Parent.m_SortMode == 1) {
            m2.setSelected(true);
        }
        if (m_Parent.m_SortMode == 2) {
            m3.setSelected(true);
        }
        if (m_Parent.m_SortMode == 3) {
            m4.setSelected(true);
        }
        m1.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                if (m1.isSelected()){
                    m_Parent.setSortMode(0);
                }
            }
        });
        m2.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                if (m2.isSelected()){
                    m_Parent.setSortMode(1);
                }
            }
        });
        m3.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                if (m3.isSelected()){
                    m_Parent.setSortMode(2);
                }
            }
        });
        m4.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                if (m4.isSelected()){
                    m_Parent.setSortMode(3);
                }
            }
        });
        JMenu showc = new JMenu(ResImg.L_BROWSER_OPTIONS_CATEGORIES);
        final JCheckBoxMenuItem sc1 = new JCheckBoxMenuItem(catnames1[0]);
        final JCheckBoxMenuItem sc2 = new JCheckBoxMenuItem(catnames1[1]);
        final JCheckBoxMenuItem sc3 = new JCheckBoxMenuItem(catnames1[2]);
        final JCheckBoxMenuItem sc4 = new JCheckBoxMenuItem(catnames1[3]);
        final JCheckBoxMenuItem sc5 = new JCheckBoxMenuItem(catnames1[4]);
        showc.add(sc1);
        showc.add(sc2);
        showc.add(sc3);
        showc.add(sc4);
        showc.add(sc5);
        // m_ShowCats is a bit set with value 1<<i for category i; only bits 0 to 4 are offered
        // here.
        if ((m_Parent.m_ShowCats & 1) > 0) {
            sc1.setSelected(true);
        }
        if ((m_Parent.m_ShowCats & 2) > 0) {
            sc2.setSelected(true);
        }
        if ((m_Parent.m_ShowCats & 4) > 0) {
            sc3.setSelected(true);
        }
        if ((m_Parent.m_ShowCats & 8) > 0) {
            sc4.setSelected(true);
        }
        if ((m_Parent.m_ShowCats & 16) > 0) {
            sc5.setSelected(true);
        }
        RxLogWriter.LOG.debug("TEST:" + (m_Parent.m_ShowCats & 1));
        // Rebuilds the bit set from all five boxes on any change, so higher bits are cleared: 255
        // with all five boxes ticked becomes 31.
        final ActionListener showCatsAct = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                int mode = 0;
                if (sc1.isSelected()) {
                    mode |= 1;
                }
                if (sc2.isSelected()) {
                    mode |= 2;
                }
                if (sc3.isSelected()) {
                    mode |= 4;
                }
                if (sc4.isSelected()) {
                    mode |= 8;
                }
                if (sc5.isSelected()) {
                    mode |= 16;
                }
                m_Parent.setShowCats(mode);
            }
        };
        sc1.addActionListener(showCatsAct);
        sc2.addActionListener(showCatsAct);
        sc3.addActionListener(showCatsAct);
        sc4.addActionListener(showCatsAct);
        sc5.addActionListener(showCatsAct);
        JMenu defview = new JMenu(ResImg.L_BROWSER_DEFAULT_VIEW);
        final JRadioButtonMenuItem d1 = new JRadioButtonMenuItem(ResImg.L_BROWSER_CATEGORIES);
        UsageTrackingTools.register(d1, "ResImg.L_BROWSER_CATEGORIES");
        final JRadioButtonMenuItem d2 = new JRadioButtonMenuItem(ResImg.L_BROWSER_ALL_IMAGES_TABLE_FORMAT);
        UsageTrackingTools.register(d2, "ResImg.L_BROWSER_ALL_IMAGES_TABLE_FORMAT");
        final JRadioButtonMenuItem d3 = new JRadioButtonMenuItem(ResImg.L_BROWSER_ALL_IMAGES);
        UsageTrackingTools.register(d3, "ResImg.L_BROWSER_ALL_IMAGES");
        final JRadioButtonMenuItem d4 = new JRadioButtonMenuItem(ResImg.L_BROWSER_FIRST_GRID);
        UsageTrackingTools.register(d4, "ResImg.L_BROWSER_FIRST_GRID");
        final JRadioButtonMenuItem d5 = new JRadioButtonMenuItem(ResImg.L_BROWSER_FIRST_FILMSTRIP);
        UsageTrackingTools.register(d5, "ResImg.L_BROWSER_FIRST_FILMSTRIP");
        final JRadioButtonMenuItem d6 = new JRadioButtonMenuItem(ResImg.L_BROWSER_FIRST_CAROUSEL);
        UsageTrackingTools.register(d6, "ResImg.L_BROWSER_FIRST_CAROUSEL");
        JMenu defviewSub = new JMenu(ResImg.L_BROWSER_GRID_WITH_CATEGORY);
        final JRadioButtonMenuItem d7 = new JRadioButtonMenuItem(catnames1[0]);
        final JRadioButtonMenuItem d8 = new JRadioButtonMenuItem(catnames1[1]);
        final JRadioButtonMenuItem d9 = new JRadioButtonMenuItem(catnames1[2]);
        final JRadioButtonMenuItem d10 = new JRadioButtonMenuItem(catnames1[3]);
        final JRadioButtonMenuItem d11 = new JRadioButtonMenuItem(catnames1[4]);
        defviewSub.add(d7);
        defviewSub.add(d8);
        defviewSub.add(d9);
        defviewSub.add(d10);
        defviewSub.add(d11);
        // m_DefaultMode 0 to 5 are the top-level views and 6 to 10 the grid opened on categories 0
        // to 4; reset() later turns the value into a layout mode.
        switch (m_Parent.m_DefaultMode) {
            case 0:
                d1.setSelected(true);
                break;
            case 1:
                d2.setSelected(true);
                break;
            case 2:
                d3.setSelected(true);
                break;
            case 3:
                d4.setSelected(true);
                break;
            case 4:
                d5.setSelected(true);
                break;
            case 5:
                d6.setSelected(true);
                break;
            case 6:
                d7.setSelected(true);
                break;
            case 7:
                d8.setSelected(true);
                break;
            case 8:
                d9.setSelected(true);
                break;
            case 9:
                d10.setSelected(true);
                break;
            case 10:
                d11.setSelected(true);
                break;
        }
        // The default-view items only change m_DefaultMode; the current layout stays as it is
        // until reset() runs.
        d1.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                if (((JRadioButtonMenuItem)ae.getSource()).isSelected()){
                    m_Parent.m_DefaultMode = 0;
                }
            }
        });
        d2.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                if (((JRadioButtonMenuItem)ae.getSource()).isSelected()){
                    m_Parent.m_DefaultMode = 1;
                }
            }
        });
        d3.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                if (((JRadioButtonMenuItem)ae.getSource()).isSelected()){
                    m_Parent.m_DefaultMode = 2;
                }
            }
        });
        d4.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                if (((JRadioButtonMenuItem)ae.getSource()).isSelected()){
                    m_Parent.m_DefaultMode = 3;
                }
            }
        });
        d5.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                if (((JRadioButtonMenuItem)ae.getSource()).isSelected()){
                    m_Parent.m_DefaultMode = 4;
                }
            }
        });
        d6.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                if (((JRadioButtonMenuItem)ae.getSource()).isSelected()){
                    m_Parent.m_DefaultMode = 5;
                }
            }
        });
        d7.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                if (((JRadioButtonMenuItem)ae.getSource()).isSelected()){
                    m_Parent.m_DefaultMode = 6;
                }
            }
        });
        d8.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                if (((JRadioButtonMenuItem)ae.getSource()).isSelected()){
                    m_Parent.m_DefaultMode = 7;
                }
            }
        });
        d9.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                if (((JRadioButtonMenuItem)ae.getSource()).isSelected()){
                    m_Parent.m_DefaultMode = 8;
                }
            }
        });
        d10.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                if (((JRadioButtonMenuItem)ae.getSource()).isSelected()){
                    m_Parent.m_DefaultMode = 9;
                }
            }
        });
        d11.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                if (((JRadioButtonMenuItem)ae.getSource()).isSelected()){
                    m_Parent.m_DefaultMode = 10;
                }
            }
        });
        defview.add(d1);
        defview.add(d2);
        defview.add(d3);
        defview.add(d4);
        // In DR mode the filmstrip and carousel defaults, and below the close, zoom and keep-open
        // options, are not offered.
        if (!m_Parent.m_isDR) {
            defview.add(d5);
            defview.add(d6);
        }
        defview.add(defviewSub);
        JMenu options = new JMenu(ResImg.L_BROWSER_OPTIONS);
        JMenu show = new JMenu(ResImg.L_BROWSER_SHOW);
        final JCheckBoxMenuItem s1 = new JCheckBoxMenuItem(ResImg.L_BROWSER_EXPOSURE_DATE);
        final JCheckBoxMenuItem s2 = new JCheckBoxMenuItem(ResImg.L_BROWSER_UPDATED_DATE);
        final JCheckBoxMenuItem s3 = new JCheckBoxMenuItem(ResImg.L_BROWSER_IMAGE_COMMENT);
        final JCheckBoxMenuItem s4 = new JCheckBoxMenuItem(ResImg.L_BROWSER_TOOTH_SITES);
        final JCheckBoxMenuItem s5 = new JCheckBoxMenuItem(ResImg.L_BROWSER_INTRAORAL_NAVIGATOR);
        final JCheckBoxMenuItem s6 = new JCheckBoxMenuItem(ResImg.L_BROWSER_DIVIDE_INTRAORAL);
        final JCheckBoxMenuItem s7 = new JCheckBoxMenuItem(ResImg.L_BROWSER_CLOSE_ON_DOUBLE_CLICK);
        final JCheckBoxMenuItem s8 = new JCheckBoxMenuItem(ResImg.L_BROWSER_EVALUATION);
        final JCheckBoxMenuItem s9 = new JCheckBoxMenuItem(ResImg.L_BROWSER_IMAGE_TAGS);
        final JCheckBoxMenuItem s10 = new JCheckBoxMenuItem(ResImg.L_BROWSER_SMALL_HEADINGS);
        final JCheckBoxMenuItem s11 = new JCheckBoxMenuItem(ResImg.L_BROWSER_SHOW_ZOOM);
        final JCheckBoxMenuItem s12 = new JCheckBoxMenuItem(ResImg.L_BROWSER_DONT_CLOSE_OPEN_IMAGES);
        show.add(s1);
        show.add(s2);
        show.add(s3);
        show.add(s4);
        show.add(s8);
        show.add(s5);
        show.add(s9);
        options.add(show);
        options.add(s6);
        options.add(s10);
        if (!m_Parent.m_isDR) {
            options.add(s7);
            options.add(s11);
            options.add(s12);
        }
        s1.setSelected(showImageDate);
        s2.setSelected(showUpdateDate);
        s3.setSelected(showComment);
        s4.setSelected(showToothSites);
        s5.setSelected(showIntraNavigator);
        s6.setSelected(showIntraCategories);
        s7.setSelected(closeOnDoubleClick);
        s8.setSelected(showEvaluation);
        s9.setSelected(showPatches);
        s10.setSelected(showSmallHeadings);
        s11.setSelected(showZoomAnimation);
        s12.setSelected(keepOpenWhenCapturing);
        s1.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                showImageDate = s1.isSelected();
                setMode(mode);
            }
        });
        s2.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                showUpdateDate = s2.isSelected();
                setMode(mode);
            }
        });
        s3.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                showComment = s3.isSelected();
                setMode(mode);
            }
        });
        s4.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                showToothSites = s4.isSelected();
                setMode(mode);
            }
        });
        // setMode runs now and again after pending events, so the layout is computed once more
        // after the navigator's visibility change and the invalidate have been processed.
        s5.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                showIntraNavigator = s5.isSelected();
                setMode(mode);
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        setMode(mode);
                    }
                });
                invalidate();
            }
        });
        s6.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                showIntraCategories = s6.isSelected();
                setMode(mode);
            }
        });
        s7.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                closeOnDoubleClick = s7.isSelected();
                setMode(mode);
            }
        });
        s8.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                showEvaluation = s8.isSelected();
                setMode(mode);
            }
        });
        s9.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                showPatches = s9.isSelected();
                setMode(mode);
            }
        });
        s10.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                showSmallHeadings = s10.isSelected();
                setMode(mode);
            }
        });
        s11.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                showZoomAnimation = s11.isSelected();
                setMode(mode);
            }
        });
        s12.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                keepOpenWhenCapturing = s12.isSelected();
            }
        });
        // Opens the hovered image (currentedit in currenteditcat). Type 1 images use the entry of
        // panImagesStacked at the same index when that index is in range; in DR mode the imaging
        // service's setSelectedWithImage is called, otherwise the listener's imageDblClicked. The
        // image's cache entries are dropped afterwards and any exception is ignored.
        final JMenuItem viewi = new JMenuItem(m_Parent.m_isDR?"View in 2D Imaging Module":ResImg.L_BROWSER_VIEW);
        viewi.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                try {
                    ArrayList<CDecodedImage>[] pics = getPics();
                    CDecodedImage cdimage = pics[currenteditcat].get(currentedit);
                    final Integer id = new Integer(cdimage.getImageID());
                    if (m_ImgOverviewListener != null && cdimage != null) {
                        if (cdimage.getImageType() == 1) {
                            if (currentedit < panImagesStacked.size()) {
                                if (m_Parent.m_isDR) {
                                    IImagingServices is = m_App.getServiceProvider(IImagingServices.class);
                                    is.setSelectedWithImage((CDecodedImage) panImagesStacked.get(currentedit),true);
                                } else {
                                    m_ImgOverviewListener.imageDblClicked(panImagesStacked.get(currentedit));
                                }
                            } else {
                                if (m_Parent.m_isDR) {
                                    IImagingServices is = m_App.getServiceProvider(IImagingServices.class);
                                    is.setSelectedWithImage(cdimage,true);
                                } else {
                                    m_ImgOverviewListener.imageDblClicked(cdimage);
                                }
                            }
                        } else {
                            if (m_Parent.m_isDR) {
                                IImagingServices is = m_App.getServiceProvider(IImagingServices.class);
                                is.setSelectedWithImage(cdimage,true);
                            } else {
                                m_ImgOverviewListener.imageDblClicked(cdimage);
                            }
                        }
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                removeThumbCache(id);
                            }
                        });
                        onDoubleClick();
                    }
                } catch (Exception e) {
                }
            }
        });
        // Toggles showProperties; hiding also records the properties dialog's position and
        // disposes it.
        final JMenuItem showp = new JMenuItem(showProperties ? ResImg.L_BROWSER_HIDE_PROPERTIES : ResImg.L_BROWSER_SHOW_PROPERTIES);
        showp.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                showProperties = !showProperties;
                if (!showProperties) {
                    if (m_PropertiesDialog != null) {
                        m_ManPopX = m_PropertiesDialog.getLocation().x;
                        m_ManPopY = m_PropertiesDialog.getLocation().y;
                        m_PropertiesDialog.dispose();
                        m_PropertiesDialog = null;
                    }
                }
            }
        });

        // View and properties items are enabled only while an image is under the pointer.
        if ((currentedit >= 0) && (currenteditcat >= 0)) {
            viewi.setEnabled(true);
            showp.setEnabled(true);

        } else {
            viewi.setEnabled(false);
            showp.setEnabled(false);

        }

		// The image items appear only for a click on an image outside mode 0.
		if (onimage && mode != 0) {
			menu.add(viewi);
			menu.add(showp);
			menu.addSeparator();
		}
        menu.add(defview);
        menu.addSeparator();
        menu.add(options);
        menu.addSeparator();
        menu.add(showc);
        menu.addSeparator();
        menu.add(sort);
        menu.addSeparator();
        JMenuItem defaults = new JMenuItem(ResImg.L_BROWSER_RESET_TO_DEFAULTS);
        defaults.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                resetToDefaults();
            }
        });
        // Reset restores every option, sort order, category bits and default view through
        // resetToDefaults.
        menu.add(defaults);
        menu.show(invoker, x, y);
    }

    /**
     * Type 1 images grouped into stacks: each element is either one CDecodedImage or a collection
     * of them, which is the shape doubleClickImageStack searches.
     */
    ArrayList<Object> panImagesStacked = new ArrayList<Object>();

	/**
	 * Rounded 61x65 icons built by getIconImage, keyed by image id and checked against the
	 * preview's hashCode stored in m_ImageIconHashCache.
	 */
	private Hashtable<Integer, ImageIcon> m_ImageIconCache = new Hashtable<Integer, ImageIcon>();
	/**
	 * Index of the centered carousel image in the current category's list.
	 */
	int curCarouselImage = 0;
	
	/**
	 * Drops one image's scaled thumbnails so the next paint rebuilds them from the current
	 * picture; called after an image is opened. Any exception from the removal is ignored.
	 */
	public void removeThumbCache(int imageid) {
		try {
			thumbcache.remove(imageid);
			thumbzoomcache.remove(imageid);
			catmodecache.remove(imageid);
		} catch (Exception e) {
		}
	}

	/**
	 * Restores display options, sort mode 1, category bits 255 (all on) and the default view (10
	 * in DR mode, 2 otherwise), recalculates the per-mode heights, lays out again and pushes sort,
	 * category and toggle state to the parent. In DR mode it also opens the grid on category 4 and
	 * selects that category's button.
	 */
	public void resetToDefaults() {
		
		// Through reset(), default view 10 opens the category grid and 2 the all-categories list,
		// matching the mode chosen here.
		m_Parent.m_DefaultMode = m_Parent.m_isDR ? 10 : 2;

		mode = m_Parent.m_isDR ? 2 : 1;
		if (m_Parent.m_isDR) {
			currentcat = 4;
			m_Parent.setCategoryButtonSelected(currentcat);
		}

		m_ManPopX = 0;
		m_ManPopY = 0;

		m_Parent.m_SortMode = 1;
		m_Parent.m_ShowCats = 255;

		showToothSites = true;
		showImageDate = true;
		showEvaluation = true;
		showUpdateDate = true;
		showComment = !m_Parent.m_isDR;

		showSmallHeadings = m_Parent.m_isDR ? true : true;
		showPatches = !m_Parent.m_isDR;

		showIntraNavigator = false;
		showIntraCategories = true;

		closeOnDoubleClick = true;
		showZoomAnimation = true;
		
		keepOpenWhenCapturing = true;
		showProperties = false;

		
		// Heights must be recalculated before setMode, which copies the one for the new mode into
		// thumbheight.
		this.calculateDefaultHeights();
		
		
		this.setMode(mode);
		m_Parent.setSortMode(m_Parent.m_SortMode);
		m_Parent.setShowCats(m_Parent.m_ShowCats);		
		m_Parent.setModeToggleButtons();
		
		// Clears any saved viewport position so no later setMode restores it.
		this.storedPosition = null;
		
	}
	
	/**
	 * Current layout mode: 0 category tiles, 1 every category with headings, 2 one category as a
	 * grid or the intraoral subcategories, 3 one category as a horizontal strip, 4 the carousel.
	 */
	public int getMode() {
		return mode;
	}
	public int getCategory() {
		return currentcat;
	}

	/**
	 * Clamps cat into 0..maxcats-1, using maxcats as it is before the mode changes (12 with 8
	 * categories becomes 7), leaves intramode, shows the category in mode_in and restarts the
	 * carousel at its first image. setMode runs again after pending events so the second pass uses
	 * sizes updated by the first.
	 */
	public void setCategory(int cat, int mode_in) {
		intramode = false;
		if (cat < 0)
			cat = 0;
		if (cat > maxcats - 1)
			cat = maxcats - 1;
		currentcat = cat;
		setMode(mode_in);
		// Reset after the first setMode, so the deferred second pass builds the carousel starting
		// at image 0.
		curCarouselImage = 0;

		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				setMode(mode);
			}
		});
		
		invalidate();
		
	}

	/**
	 * Steps to the previous main category, wrapping from 0 to 4; from intramode it goes to
	 * category 3. Only categories 0 to 4 are visited, and landing on 4 keeps intramode, which
	 * setMode may switch on again in mode 2.
	 */
	public void previous() {
		if (intramode)
			currentcat = 3;
		else
			--currentcat;
		if (currentcat < 0)
			currentcat = 4;
		if (currentcat != 4)
			intramode = false;
		setMode(mode);
		curCarouselImage = 0;

		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				setMode(mode);
			}
		});
		
		invalidate();

		

	}

	/**
	 * Steps to the next main category, wrapping from 4 to 0; from intramode it jumps to 0. Only
	 * categories 0 to 4 are visited.
	 */
	public void next() {
		if (intramode)
			currentcat = 0;
		else
			++currentcat;
		if (currentcat > 4)
			currentcat = 0;
		if (currentcat != 4)
			intramode = false;
		setMode(mode);
		curCarouselImage = 0;

		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				setMode(mode);
			}
		});		
		
		invalidate();

	}

	/**
	 * Returns the panel to a fresh state: the mode follows the parent's default view, and
	 * rectangles, cursors, selection, timer references, caches and the date filter are cleared
	 * while every heading is marked expanded. It does not lay out, so setMode must follow before
	 * the panel is painted again.
	 */
	public void reset() {
		
		// maps the parent's default mode to a browser mode
		switch (m_Parent.m_DefaultMode) {
		
		// Default views 0 and 1 both start in mode 0, the category tiles.
		case 0:
		case 1:
			mode = 0;
			break;
			
		case 2:
			mode = 1;
			break;

		case 3:
			mode = 2;
			break;

		case 4:
			mode = 3;
			break;

		case 5:
			mode = 4;
			break;
			
		default:
			mode = 2;
			break;
			
		}
		
		
		// The arrays are replaced, not cleared, and sized for the largest category count, 9.
		catrects = new Rectangle[9];
		imagerects = new Rectangle[9][];
		catcurs = new int[9];
		hasmouse = new boolean[9];
		clicktimer = null;
		fadetimer = null;
		currentcat = -1;
		currentsel = -1;
		currentedit = -1;
		currenteditcat = -1;
		m_AddCommentFadeCount = 0;
		m_PopX = 0;
		m_PopY = 0;
		thumbcache = new Hashtable<Integer, BufferedImage>();
		thumbzoomcache = new Hashtable<Integer, BufferedImage>();
		catthumbcache = new Hashtable<Integer, BufferedImage>();
		catmodecache = new Hashtable<Integer, BufferedImage>();
		m_ImageIconCache = new Hashtable<Integer, ImageIcon>();

		// expandedcats points at a new all-false array until the next setMode assigns one of the
		// two stored sets, which are both set to expanded here.
		expandedcats = new boolean[9];
		for (int i = 0; i < 9; i++) {
			expandedcats1[i] = true;
			expandedcats2[i] = true;
		}
		curCarouselImage = 0;
		// Without a filter the next setImages shows every date.
		m_DateFilter = null;
		this.storedPosition = null;
	}

	/**
	 * Image dates, as returned by getImageDate, kept by filterImages; setImages re-applies the
	 * filter to each new image set while it is set.
	 */
	LinkedList<Integer> m_DateFilter;

	
	
	/**
	 * Sets the per-mode heights: fixed 152 and 144 pixels (79 and 71 in DR mode) for the
	 * all-categories list and the grid, the viewport height minus scroll bar, text band and both
	 * margins for the strip, and two thirds of that for the carousel. Example: a 600-pixel
	 * viewport with a hidden bar gives 600-16-36-40 = 508 for the strip and 338 for the carousel.
	 */
	public void calculateDefaultHeights() {
		
		int refHeight = m_ImagePanelScroll.getHeight();


		m_AllImagesHeight = refHeight - thumbedgedist - thumbdesc - 100;		
		m_AllImagesHeight = 152;
		if (m_Parent.m_isDR)
			m_AllImagesHeight = 79;


		m_CategoryGridHeight = (refHeight - thumbedgedist * 2 - 20 - 2 * thumbdesc - 6) / 2;
		m_CategoryGridHeight = 144;
		if (m_Parent.m_isDR)
			m_CategoryGridHeight = 71;

		
		// The bar's real height is subtracted only while it is showing; otherwise 16 pixels are
		// assumed.
		JScrollBar jsb = m_ImagePanelScroll.getHorizontalScrollBar();
		int scrollh = 16;
		if (jsb != null && jsb.isShowing())
			scrollh = m_ImagePanelScroll.getHorizontalScrollBar().getHeight();
		m_CategoryFilmstripHeight = refHeight - scrollh - thumbdesc - thumbedgedist * 2;		

		m_CategoryCarouselHeight = m_CategoryFilmstripHeight * 2 / 3;



		
	}

	/**
	 * Size the last setMode chose for the panel; returned as the preferred size, used to clamp
	 * wheel scrolls and to size paint. Null until the first layout.
	 */
	Dimension largesize=null;
	JScrollBar m_CarouselScrollBar;
	/**
	 * Set when a paint finishes; the carousel thread requests a repaint only after the previous
	 * one has finished, so requests do not pile up faster than frames are drawn.
	 */
	volatile boolean paintDone=true;
	/**
	 * Carousel index before the current step; comparing it with curCarouselImage gives the
	 * direction the animation moves.
	 */
	int prevCarouselImage=0;
	/**
	 * Carousel offset, in image slots, still to travel: it starts at plus or minus 0.95 and the
	 * scroller thread moves it to 0, and paint subtracts it from each image's distance to the
	 * center.
	 */
	double jello=0.0;
	
	/**
	 * Keeps the components built by the owner, installs the wheel, motion and click handlers and
	 * ends with reset(); the lists stay empty until setImages is called, and nothing is laid out
	 * until setMode.
	 */
	public ImageBrowserPanel(IRxApplication app,IImgOverviewListener img_overv,JPanel m_IntraNav,JScrollPane m_Scroll, JSlider newm_SliderScale, JLabel newm_lbl_CategoryName, JPanel newm_pnl_IntraBorder, Dimension newm_min_size, AbstractButton newm_btn_IntraButtonGrid, JPanel newm_IntraCarouselPanel, ImgOverviewPanel2 parent){
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setAlignmentX(0.0F);
		setAlignmentY(0.0F);
		m_App=app;
		m_ImgOverviewListener = img_overv;
		m_IntraNavigatorPanel=m_IntraNav;
	    m_ImagePanelScroll=m_Scroll;
		m_SliderScale= newm_SliderScale;
		m_LabelCategory=newm_lbl_CategoryName;
		m_IntraBorder=newm_pnl_IntraBorder;
		m_MinimumSize=newm_min_size;
		m_ButtonGrid=newm_btn_IntraButtonGrid;
		m_ScrollerContainer = newm_IntraCarouselPanel;
		m_Parent=parent;
		// Wheel rotation is summed until one full notch in one direction is reached. Then
		// Ctrl+wheel changes the thumbnail slider, mode 4 steps the carousel, and the other modes
		// scroll to the next or previous row, column or category heading with a 10-step animation.
		// Mode 0 ignores the wheel, and so does every mode while a scroll animation runs.
		addMouseWheelListener(new MouseWheelListener(){
			double wheel_rotation=0.0;
			public void mouseWheelMoved(MouseWheelEvent mwe){
				if(mode==0)return;
				//handle scroll thread 
				if(scrolltimer!=null)return;
				double dr=mwe.getPreciseWheelRotation();
				// A change of direction drops the remainder, so 0.4 followed by -0.3 leaves -0.3
				// instead of 0.1.
				if(dr<0.&&wheel_rotation>0.)wheel_rotation=0.;
				if(dr>0.&&wheel_rotation<0.)wheel_rotation=0.;
				wheel_rotation+=dr;
				if (Math.abs(wheel_rotation) < 1.0) return;
				// Truncates toward zero, so 2.7 notches give 2; only the sign of r matters below,
				// except for the slider.
				int r=(int)wheel_rotation;	
				wheel_rotation=0.;
				if(mwe.isControlDown()){
					int val=m_SliderScale.getValue();
					// Scrolling down (positive r) makes thumbnails smaller by r slider steps.
					val+=-r;
					m_SliderScale.setValue(val);
					return;
				}
				if(mode==4) {
					startScrollerThread(r);
					if(m_CarouselScrollBar!=null) {
						m_CarouselScrollBar.setValue(curCarouselImage);
					}
					return;
				}
				// p becomes the target view position; o keeps the start for the animation and for
				// the upward search.
				Point p=m_ImagePanelScroll.getViewport().getViewPosition();
				final Point o=new Point(p);
				Dimension d=m_ImagePanelScroll.getViewport().getExtentSize();
				if(mode>=1){
					l1:
					for(int i=0;i<maxcats;i++){
						if(imagerects[i]==null)continue l1;
						// Mode 1 and intramode step through every category, the other modes only
						// through the current one.
						if(intramode||mode<2||i==currentcat){
							if(mode==1||intramode){
								// Top of the category heading: the first row's y minus the heading
								// height, 40 pixels small or 100 large.
								int catedge=imagerects[i][0].y-(showSmallHeadings?40:100);
								// Scrolling down stops at the first edge below the current top.
								// Scrolling up overwrites p with every edge above o, and because
								// edges come top to bottom, the last one written, the nearest
								// above, wins.
								if(r>0){ //down
									if(catedge>p.y){
										p.y=catedge;
										break l1;
									}
								}
								else{ //up 
									if(catedge<o.y){
										p.y=catedge;
									}
								}
							}
							// Collapsed categories in mode 1 or the intraoral grid have no rows to
							// stop at; only their heading edge counts.
							boolean expanded=true;
							if(mode==1||mode==2&&intramode){
								expanded=expandedcats[i];
							}
							if(expanded){
							for(Rectangle rec:imagerects[i]){
								// The strip runs horizontally, so mode 3 stops on x edges instead
								// of y edges.
								if(mode==3){
									if(r>0){ //down
										if(rec.x-thumbedgedist>p.x){
											p.x=rec.x-thumbedgedist;
											break l1;
										}
									}
									else{ //up 
										if(rec.x-thumbedgedist<o.x){
											p.x=rec.x-thumbedgedist;
										}
									}
								}
								else{
									if(r>0){ //down
										if(rec.y-thumbedgedist>p.y){
											p.y=rec.y-thumbedgedist;
											break l1;
										}
									}
									else{ //up 
										if(rec.y-thumbedgedist<o.y){
											p.y=rec.y-thumbedgedist;
										}
									}
								}
							}
							}
						}
					}
				}
				// Keeps the target inside the range largesize allows for the current viewport
				// extent.
				if(p.y<0)p.y=0;
				if(p.y>largesize.height-d.height)p.y=largesize.height-d.height;
				if(p.x<0)p.x=0;
				if(p.x>largesize.width-d.width)p.x=largesize.width-d.width;
				final Point from=new Point(o);
				final Point to=new Point(p);
				// Every 10 ms moves the view to ((10-k)·from + k·to)/10 for k = 1 to 10, reaching
				// the target on the tenth tick; short sleeps of 10 and 20 ms before the last ticks
				// slow the end of the motion.
				scrolltimer=new Timer(10,new java.awt.event.ActionListener() {
					double jello=1.;
					public void actionPerformed(java.awt.event.ActionEvent ae) {
						int newx=(int)(((10.-jello)*from.x+jello*to.x)/10.);
						int newy=(int)(((10.-jello)*from.y+jello*to.y)/10.);
						m_ImagePanelScroll.getViewport().setViewPosition(new Point(newx,newy));
						jello++;
						if(jello==8.0) {
							try{Thread.sleep(10);}catch(InterruptedException ie){}
						}
						if(jello==9.0) {
							try{Thread.sleep(20);}catch(InterruptedException ie){}
						}
						if(jello>10.0) {
							// Clearing scrolltimer lets the wheel handler accept input again.
							scrolltimer.stop();
							scrolltimer=null;
						}
					}
				});
				scrolltimer.start();
			}
			
		});
		
		// Hover handling. In mode 0 the pointer's horizontal position inside a category tile picks
		// which image of the category the tile shows; in the other modes it finds the thumbnail
		// under the pointer, makes it the edited image and starts the add-comment fade.
		final MouseMotionListener motion_listener=new MouseMotionListener(){
			public void mouseDragged(MouseEvent me){
				
			}
			
			public void mouseMoved(MouseEvent me){
				final ArrayList<CDecodedImage>[] mpics = getPics();
				if(mode==0){	
					if(catrects==null) {
						return;
					}
					l1:
					for(int i=0;i<maxcats;i++){
						if(catrects[i]==null)continue l1;
						if(catrects[i].contains(me.getPoint())){
							// Example: a tile 200 wide over 5 images with the pointer 150 pixels
							// in gives ratio 0.75 and index (int)(0.75·4+0.5) = 3. For an empty
							// list the two clamps leave 0.
							int off=me.getPoint().x-catrects[i].x;
							double ratio=(double)off/(double)catrects[i].width;
							int newcur=(int)(ratio*(mpics[i].size()-1)+0.5);
							if(newcur>=mpics[i].size())newcur=mpics[i].size()-1;
							if(newcur<0)newcur=0;
							// If the pointer was already in this tile the change animates as a
							// 10-step blend of 20 ms each; on entering the tile the image switches
							// at once and any running blend stops.
							if(newcur!=catcurs[i]||!hasmouse[i]){
								catcurspre[i]=catcurs[i];
								catcurs[i]=newcur;
								catcurscroll=0;
								if(hasmouse[i]){//scroll
									if(catscrolltimer!=null)catscrolltimer.stop();
									catscrolltimer=new Timer(20,new ActionListener(){
										public void actionPerformed(ActionEvent ae){
											catcurscroll++;
											if(catcurscroll>=10){	
												catcurscroll=-1;	
												catscrolltimer.stop();
												catscrolltimer=null;
											}
											repaint();
										}
									});	
									catscrolltimer.start();
								}
								else{ //just jump
									if(catscrolltimer!=null){ 
										catcurscroll=-1;
										catscrolltimer.stop();
										catscrolltimer=null;								
									}
									catcurspre[i]=newcur;
								}
								repaint();
							}
							hasmouse[i]=true;
						}
						else{
							// Leaving a tile repaints once so its highlight goes away.
							if(hasmouse[i])repaint();
							hasmouse[i]=false;
						}
					}
				}
				else{
					int sel=-1,cat=-1;
					// In the carousel the centered image always counts as hovered.
					if(mode==4) {
						sel=curCarouselImage;
						cat=currentcat;
					}
					else {
						l1:
						for(int i=0;i<maxcats;i++){
							if((intramode||mode<2||i==currentcat)&&imagerects[i]!=null){
								Rectangle catrec=null;
								// Heading icon box relative to the first row: 56x26 pixels
								// starting 38 above it for small headings, 56x56 starting 88 above
								// it for large ones.
								if(showSmallHeadings) { 
									catrec=new Rectangle(12,imagerects[i][0].y-50+12,56,26);
								}
								else  {
									catrec=new Rectangle(18,imagerects[i][0].y-100+12,56,56);
								}
								if(catrec.contains(me.getPoint())) {
									oncatheader[i]=true;
								}
								else	{
									oncatheader[i]=false;
								}
								if(mode==1||(mode==2&&intramode)){ //accute headers only
									if(!expandedcats[i])continue l1;
								}
								int c=0;
								for(Rectangle rec:imagerects[i]){
									// Hover area: the thumbnail widened by thumbdist on each axis,
									// half on each side, plus the text band underneath.
									Rectangle test=new Rectangle(rec);
									test.x-=thumbdist/2;
									test.width+=thumbdist;
									test.y-=thumbdist/2;
									test.height+=thumbdist;
									test.height+=thumbdesc;
									//when hovering imgfrm 
									if(test.contains(me.getPoint())){
										sel=c;
										cat=i;
										break l1;
									}
									c++;
								}
							}
						}
					}
					
					if((mpics!=null) && (cat>= 0) && (cat<mpics.length) && (mpics[cat]!=null) && (sel>=0) && (sel<mpics[cat].size())) {
						// Only a change of hovered image restarts the fade, so moving within one
						// thumbnail does not restart it; in basic mode the fade starts at 0 and
						// counts every 50 ms.
						if(currentedit!=sel || currenteditcat!=cat) { //color has to change
							currentedit=sel;
							currenteditcat=cat;
							
							  if(m_BasicMode)  { 
									m_AddCommentFadeCount=0;
									if(fadetimer!=null)fadetimer.stop();
									fadetimer=new Timer(50,new ActionListener(){
										public void actionPerformed(ActionEvent ae){
											m_AddCommentFadeCount++;
											repaint();
											if(m_AddCommentFadeCount>10) {
												if(fadetimer!=null)fadetimer.stop();
												fadetimer=null;
											}
										}
									});
									fadetimer.setRepeats(true);
									fadetimer.start();
								}
						}
					}
					//no image selected, stop timer
					else if (fadetimer!=null)	{ 
						m_AddCommentFadeCount=0;
						fadetimer.stop();
					}
					repaint();
					
													
				}			
			}
			

		};
		addMouseMotionListener(motion_listener);
		
		// Popup triggers are checked on press, release and click because platforms report them on
		// different events.
		addMouseListener(new MouseListener(){
			public void mouseExited(MouseEvent me){
				
			}
			public void mouseEntered(MouseEvent me){
				
			}
			public void mouseReleased(MouseEvent me){
				if(me.isPopupTrigger()) { 
					me.consume();
					showPopupMenu(me);
					return;
				}

			}
			public void mousePressed(MouseEvent me){
				if(me.isPopupTrigger()) { 
					me.consume();
					showPopupMenu(me);
					
					return;
				}
			}
			public void mouseClicked(MouseEvent me){
				if(me.isPopupTrigger()) { 
					me.consume();
					showPopupMenu(me);
					return;
				}
				// Right clicks that are not popup triggers do nothing else.
				if(SwingUtilities.isRightMouseButton(me)) { return; }
				
				// Replays the click as a move so hover state (hasmouse, currentedit) matches the
				// click point before it is used.
				motion_listener.mouseMoved(me);
				
				// In mode 0 a double-click opens the image shown in the hovered tile. A single
				// click starts a one-shot timer of the platform's double-click interval, 200 ms if
				// unknown, that switches to the grid for that tile; the double-click stops that
				// timer first.
				if(mode==0){
					paintDone=false;
					if(me.getClickCount()==2){
						if(clicktimer!=null)clicktimer.stop();
						int sel=-1;
						l1:
							for(int i=0;i<maxcats;i++){
								if(hasmouse[i]){
									sel=i;
									break l1;
								}
							}
						if(sel<0||catcurs==null||sel>=catcurs.length)return;
						ArrayList<CDecodedImage>[] mpics = getPics();
						if(sel>=mpics.length||sel>=catcurs.length||catcurs[sel]>=mpics[sel].size())return;
						CDecodedImage cdimage=mpics[sel].get(catcurs[sel]);	
						if(m_ImgOverviewListener!=null&&cdimage!=null)
							doubleZoomer(cdimage,catcurs[sel],sel,null);
					}
					if(me.getClickCount()==1){
						int sel=-1;
						l1:
							for(int i=0;i<maxcats;i++){
								if(hasmouse[i]){
									sel=i;
									break l1;
								}
							}
						
						if(sel<0)return;
						
						currentcat=sel;
						// awt.multiClickInterval is the desktop property holding the system
						// double-click interval in milliseconds.
						Integer timerinterval=(Integer)Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
						if(timerinterval==null)timerinterval=200;
						clicktimer=new Timer(timerinterval,new ActionListener(){
							public void actionPerformed(ActionEvent ae){
	
							m_ButtonGrid.setSelected(true);
							m_Parent.setCategoryButtonSelected(currentcat);
							setMode(2);
							}
						});
						clicktimer.setRepeats(false);
						clicktimer.start();
						return;
					}
				}
				else{
					// Other modes need a current category and laid-out rectangles before any hit
					// test.
					if(imagerects==null||currentcat<0)return;
					final ArrayList<CDecodedImage>[] mpics = getPics();
					if(me.getClickCount()==1||me.getClickCount()==2){
						int sel=-1,lowsel=-1;
						Rectangle lowrec=null;
						int cat=-1;
						int lowrecheight=0;
						// Height of the comment click area below a thumbnail, following the
						// layout's rule: full thumbdesc with comment and a date, half with only
						// one of them.
						if(showComment&&(showImageDate||showUpdateDate))lowrecheight+=thumbdesc;
						if(showComment&&!showImageDate&&!showUpdateDate)lowrecheight+=thumbdesc/2;
						if(!showComment&&(showImageDate||showUpdateDate))lowrecheight+=thumbdesc/2;
						//expandedcat is a switch that disables single image clicks when category box is clicked.
						int expandedcat=-1;
						if(mode!=4) {
							l3:
								for(int i=0;i<maxcats;i++){
									if((intramode||mode<2||i==currentcat)&&imagerects[i]!=null){
										int c=0;
										
										Rectangle catrec=null;
										if(showSmallHeadings) { 
											catrec=new Rectangle(12,imagerects[i][0].y-50+12,56,26);
										}
										else  {
											catrec=new Rectangle(18,imagerects[i][0].y-100+12,56,56);
										}
										// A click on a heading icon toggles that category after
										// the scan; the scan still looks for a thumbnail hit in
										// the same pass.
										if(catrec.contains(me.getPoint())) {
											expandedcat=i;
										}
										boolean expanded=true;
										if(mode==1||(mode==2&&intramode)){ //accute headers only
											expanded=expandedcats[i];
										}
										if(expanded){
										for(Rectangle rec:imagerects[i]){
											// Thumbnail hit boxes reach 10 pixels further up and
											// left; the band right below each box is its comment
											// area.
											rec=new Rectangle(rec.x-10,rec.y-10,rec.width+10,rec.height+10);
											lowrec=new Rectangle(rec.x,rec.y+rec.height,rec.width,lowrecheight);
											if(rec.contains(me.getPoint())){
												sel=c;
												cat=i;
												break l3;
											}
											if(lowrec.contains(me.getPoint())){
												lowsel=c;
												cat=i;
												break l3;
											}
											c++;
										}
										}
									}
								}
							// The relayout rebuilds imagerects, but sel, lowsel and lowrec were
							// taken from the old rectangles before it.
							if(expandedcat>=0) {
								expandedcats[expandedcat]=!expandedcats[expandedcat];
								setMode(mode);
							}
						}
						else {
							// Clicking a side image of the carousel places curCarouselImage one
							// short of it and starts a single step toward it: from 2, clicking 5
							// sets 4 and the step lands on 5. The scroll bar is moved to the
							// target as well.
							if(carouselrects!=null)
								for(Integer reci:carouselrects.keySet()) { 
									if(reci==null) continue;
									Rectangle rec=carouselrects.get(reci);
									if(rec!=null&&rec.contains(me.getPoint())){
										int ci=reci.intValue();
										if(curCarouselImage!=ci) {
											int r=0;
											if(curCarouselImage>ci) {
												r=-1;
												curCarouselImage=ci+1;
												prevCarouselImage=ci+2;
											}
											else {
												r=1;
												curCarouselImage=ci-1;
												prevCarouselImage=ci-2;
											}
											if(m_CarouselScrollBar!=null) {
												m_CarouselScrollBar.setValue(ci);
											}
											startScrollerThread(r);
											return;
										}
									}
									// Comment band of a carousel image: 9 pixels below the
									// thumbnail height, moved down in mode 4 by a tenth of the
									// drawn image height.
									lowrec=new Rectangle(rec.x,rec.y+thumbheight+9,rec.width,lowrecheight);
									if(mode==4) {
										RxLogWriter.LOG.debug("rec:"+lowrec+":thumbh:"+thumbheight);
									lowrec.y+=(int)(rec.height/10.0);
									
										RxLogWriter.LOG.debug("rec:"+lowrec+":thumbh:"+thumbheight);

									}
									if(lowrec.contains(me.getPoint())){
										lowsel=reci.intValue();
										cat=currentcat;
										break;
									}
								}
							// A carousel click that is not on a comment band acts on the centered
							// image.
							if(lowsel<0)
								sel=curCarouselImage;
							cat=currentcat;
						}
						// Clicks toggle selection, so a second click deselects, and make the image
						// the category cursor and the current selection.
						if(sel>=0&&mpics!=null&&mpics[cat]!=null&&sel<mpics[cat].size()){ //toggle image selection
							m_AddCommentFadeCount=0;
							currentsel=sel;
							CDecodedImage cdimage=mpics[cat].get(currentsel);
							cdimage.toggleSelection();
							catcurs[cat]=sel;
							currentcat=cat;
							m_ImgOverviewListener.selectionChanged();
							repaint();
							// In mode 4 the offscreen copy is rendered again so the new selection
							// frame appears in the carousel.
							if(mode==4)setMode(mode);
						}
						//lowsel = comment playground
						if(lowsel>=0&&showComment){ //only when comments are enabled
							// Comment editor: an undecorated frame holding one text field is
							// placed over the comment band. Enter or focus loss saves, Escape puts
							// the stored text back and closes without saving.
							final Rectangle r=new Rectangle(lowrec);
							final int l=lowsel;
							final int fcat=cat;
							SwingUtilities.invokeLater(new Runnable(){
								// Set by Escape so the focus loss that follows does not save.
								volatile boolean pop_canceled=false;
								public void run(){									
									final CDecodedImage cdimage=mpics[fcat].get(l);

									JFrame f=new JFrame();
									f.setUndecorated(true);
									JTextField jt=new JTextField(cdimage.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS));
									jt.setBorder(null);
									jt.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
									jt.setHorizontalAlignment(JTextField.CENTER);
									f.add(jt);

									final PropertyChangeListener mpcl = new PropertyChangeListener() {

										public void propertyChange(PropertyChangeEvent ce) {

											// ONLY if visible
											if(f.isShowing()) {

												RxLogWriter.LOG.debug("P:"+ce.getPropertyName()+":"+ce.getNewValue());

												// Type 9999 entries keep their comment on the linked
												// study: the study is sent to the imaging proxy only
												// if the text changed, and the displayed comment
												// becomes the template description plus the typed
												// text, with a leading copy of the description
												// removed first. Example: template "Ortho" and typed
												// "Ortho follow-up" give "Ortho follow-up", not a
												// doubled description.
												if(cdimage.getCImage().getImageType()==9999)	{
													CStudy cstudy=cdimage.getThumbnailLinkedStudy();
													if(cstudy!=null) {
														Study newStudy=new Study(cstudy.getStudy());

														String comment=jt.getText();

														String savedComment=cdimage.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS,"");
														
														if(!comment.equals(savedComment)) {
														
														newStudy.setStudyComment(comment);

														// The update is sent with zero updated date and time
														// and the current user as editor.
														newStudy.setUpdatedDate(0);
														newStudy.setUpdatedTime(0);
														newStudy.setUpdatedBy(m_App.getCurrentUser().getPersonID());

														try {
												    		newStudy=m_App.getImagingProxy().updateStudy(cstudy.getStudy(),newStudy);
												    	}
														catch(Exception ex)  {
															// An error here is logged and the rest of the update
															// continues.
															RxLogWriter.LOG.error(ex);
														}

														cstudy.setStudy(newStudy);

														
														//get template
														String studyCom=null;
														String tem=cstudy.getCTemplate().getTemplate().getDescription();
														if(tem!=null)  studyCom=tem;
														
														
														if(comment!=null) {
															if(studyCom!=null) {
																if(comment.startsWith(tem+" ") || comment.equals(tem))  { 
																	comment=comment.substring(Math.min(tem.length()+1, comment.length()));
																}
																studyCom+=" "+comment;
															}
															else  {
																studyCom=comment;
															}
														}
														if(studyCom!=null)
															cdimage.getCImage().replaceAttribute(CImage.AT_IMAGE_COMMENTS,studyCom);
														}
														

														
													}
												}
												else {
													// Other images keep the comment as an attribute;
													// blank text counts as no comment.
													String t=jt.getText();
													if(t.trim().length()<1)t=null;


													// Copies of the old attribute and its text are taken
													// so the proxy gets the old value unchanged while ia
													// is edited.
													ImageAttrib olda=cdimage.getCImage().getAttrib(CImage.AT_IMAGE_COMMENTS);

													String oldsval=null;

													if(olda!=null) {
														if(olda.getStringValue()!=null)
															oldsval=new String(olda.getStringValue());
													}

													if(olda!=null)  {
														olda=new ImageAttrib(olda);
														if(olda.getStringValue()!=null) {
															olda.setStringValue(new String(olda.getStringValue()));
														}
													}
													ImageAttrib ia;

													// With no stored attribute, or one whose id is below
													// 1, a new type 2 attribute is built for this image;
													// blank text then means nothing needs to be sent.
													if(olda==null||olda.getAttribID()<1) {		
														RxLogWriter.LOG.debug("ImageBrowserPanel:insert new comment attrib:"+t);
														olda=null;
														ia=new ImageAttrib();
														ia.setAttribType(2);
														ia.setImageID(cdimage.getCImage().getImageID());
														if(t==null)  {
															RxLogWriter.LOG.debug("ImageBrowserPanel:no need to insert new null attrib:"+t);
															repaint();
															return;
														}
													}
													else  {
														RxLogWriter.LOG.debug("ImageBrowserPanel:update comment attrib:"+t);
														ia=new ImageAttrib(olda);
														// Unchanged text skips the update.
														if(oldsval!=null&&oldsval.equals(t))  {
															RxLogWriter.LOG.debug("ImageBrowserPanel:no need to update duplicate attrib:"+t);
															repaint();
															return;
														}

													}

													ia.setStringValue(t);

													ia.setUpdatedBy(m_App.getCurrentUser().getPersonID());
													try  {
														// The attribute returned by the proxy replaces the
														// local one, and the comment string is replaced as
														// well so the thumbnail shows the new text.
														ImageAttrib inserted=m_App.getImagingProxy().updateImageAttrib(olda,ia);
														cdimage.getCImage().replaceAttribute(inserted);
													}
													catch(Exception ex)  {
														RxLogWriter.LOG.debug("ImageBrowserPanel:error updating comment attrib");
														RxLogWriter.LOG.error(ex);
														repaint();
														return;
													}	

													cdimage.getCImage().replaceAttribute(CImage.AT_IMAGE_COMMENTS,t);
												}
												// Marks the panel for repainting and asks the
												// listener to refresh its own list so both show the
												// new comment.
												paintDone=false;
												repaint();
												m_ImgOverviewListener.refreshImageList(false);



											}

										}
									};
									jt.addPropertyChangeListener(mpcl);
									// Enter saves through the same listener and then closes the
									// editor.
									jt.addActionListener(new ActionListener() {
										public void actionPerformed(ActionEvent ae) {
											RxLogWriter.LOG.debug("ImageBrowserPanel:PopUp:JTextField:actionPerformed:"+ae);
											mpcl.propertyChange(new PropertyChangeEvent(ae.getSource(),"Update",null,null));
											f.dispose();
											repaint();
										}
									});

									jt.addKeyListener(new KeyAdapter(){
										public void keyPressed(KeyEvent ke){												
											if(ke.getKeyCode()==KeyEvent.VK_ESCAPE){
												RxLogWriter.LOG.debug("ImageBrowserPanel:PopUp:keyPressed:"+ke);
												jt.setText(cdimage.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS));									
												pop_canceled=true;
												f.dispose();
												repaint();
											}
										}
									});
									// Places the field over the bottom of the band, 3 pixels in,
									// with its own preferred height, then converts that point to
									// screen coordinates for the frame.
									m_PopX=r.x+3;
									m_PopY=r.y+r.height-jt.getPreferredSize().height+2;
									r.height=jt.getPreferredSize().height;
									Dimension jtd=new Dimension(r.width,r.height);
									jt.setMinimumSize(jtd);
									jt.setPreferredSize(jtd);
									jt.setMaximumSize(jtd);
									jt.setSize(jtd);

									RxLogWriter.LOG.debug("popupMenujtSize:"+jtd+":X:"+m_PopX+":Y:"+m_PopY);

									Point po=new Point(m_PopX,m_PopY);

									SwingUtilities.convertPointToScreen(po,ImageBrowserPanel.this);

									f.setSize(jtd);
									f.setLocation(po);
									f.setVisible(true);

									// Added after the frame is shown; losing focus saves unless
									// Escape cancelled, and always closes the editor.
									jt.addFocusListener(new FocusListener(){
										public void focusGained(FocusEvent e){
										}
										
										public void focusLost(FocusEvent e){
											if(!pop_canceled)
												mpcl.propertyChange(new PropertyChangeEvent(e.getSource(),"Update",null,null));
											f.dispose();
										}
									});
								}
							});
						}
					}
					// Opens currentsel, which the first click of the pair has just set (the
					// centered image in mode 4), through the zoom animation.
					if(me.getClickCount()==2){
	
						if(mode==4)currentsel=curCarouselImage;

						if(currentsel>=0&&currentsel<mpics[currentcat].size()){
							CDecodedImage cdimage=mpics[currentcat].get(currentsel);
							Integer id=new Integer(cdimage.getImageID());

							if(m_ImgOverviewListener!=null&&cdimage!=null)
								doubleZoomer2(cdimage,id,currentsel);
						}
					}
				}
			}
		});
		// reset() picks the starting mode from the parent's default view.
		reset();
	}

    /**
     * Direction of the last carousel step, true for forward; decides which side of the centered
     * image is drawn with the shorter edge.
     */
    boolean cardir = false;
    // stacked images of type 5
    private ArrayList<Object> m_cbctImagesStacked = new ArrayList<Object>();

    /**
     * Transparent panel on the main frame's popup layer that shows the zoom animation; closeZoomer
     * fades it and removes it.
     */
    JPanel m_ZoomerPanel = null;
    /**
     * Alpha for the zoom panel; 1 while zooming, lowered by closeZoomer in steps of 0.5.
     */
    float m_ZoomAlpha = 1.0f;

    /**
     * 	////////// Zoom Animation ///////////
     */
    private void doubleZoomer2(final CDecodedImage cdimage, final Integer id, final int sel) {
	
	// Passes currentedit as the stack index and the id so the thumbnail cache can be cleared after
	// opening.
	doubleZoomer(cdimage, currentedit, sel, id);
	
    }

    /**
     * Opens an image. In print-editor, DR or advanced mode it opens at once; otherwise it starts
     * the listener's preparation on a background thread and, unless the animation is off, grows a
     * scaled copy from the thumbnail's rectangle to almost the whole main frame in 10 ticks of 10
     * ms before opening it. fsel is the index used in panImagesStacked.
     */
    private void doubleZoomer(final CDecodedImage cdimage, final int fsel, final int sel, final Integer id) {
	
	
	
	if (m_Parent.m_isPrintEditor || m_Parent.m_isDR || !m_BasicMode) {
	    // Type 1 images and sliced type 5 images open their whole stack rather than the single
	    // representative.
	    if (cdimage.getImageType() == 1) {
		doubleClickImageStack(panImagesStacked, cdimage);
	    } else if ((cdimage.getImageType() == 5)
		    && (cdimage.getImageInfo().getImageSubType() == 2)) {
		doubleClickImageStack(m_cbctImagesStacked, cdimage);
	    } else {
		m_ImgOverviewListener.imageDblClicked(cdimage);
	    }
	    onDoubleClick();
	    return;
	}
	// Preparation runs off the event thread so it overlaps the animation.
	Thread prepare = new Thread(new Runnable() {
	    
	    @Override
	    public void run() {
		if (cdimage.getImageType() == 1) {
		    if (fsel >= 0 && fsel < panImagesStacked.size()) {
			m_ImgOverviewListener.prepareImageDblClicked(panImagesStacked.get(fsel));
		    } else {
			m_ImgOverviewListener.prepareImageDblClicked(cdimage);
		    }
		} else {
		    m_ImgOverviewListener.prepareImageDblClicked(cdimage);
		}
	    }
	});
	prepare.start();
	
	if (!showZoomAnimation) {
	    SwingUtilities.invokeLater(new Runnable() {
		@Override
		public void run() {
		    if (cdimage.getImageType() == 1) {
			doubleClickImageStack(panImagesStacked, cdimage);
		    } else if (cdimage.getImageType() == 5) {
			doubleClickImageStack(m_cbctImagesStacked, cdimage);
		    } else {
			m_ImgOverviewListener.imageDblClicked(cdimage);
		    }
		    onDoubleClick();
		    if (id != null) {
			SwingUtilities.invokeLater(new Runnable() {
			    public void run() {
				removeThumbCache(id);
			    }
			});
		    }
		}
	    });
	    return;
	}

	Rectangle rec;
	// Start rectangle: the centered carousel image in mode 4, the first hovered tile in mode 0,
	// the thumbnail rectangle otherwise.
	if (mode == 4) {
	    rec = carouselrects.get(curCarouselImage);
	} else if (mode == 0) {
	    int i = 0;
	    for (; i < hasmouse.length; i++) {
		if (hasmouse[i] == true) {
		    break;
		}
	    }
	    rec = catrects[i];
	} else {
	    rec = imagerects[currentcat][sel];
	}

	// compute start position and size
	// start rectangle in main frame coordinates
	final Rectangle rec2 = SwingUtilities.convertRectangle(ImageBrowserPanel.this, rec,
		m_App.getMainFrame());
	// The decoded image is used when present, otherwise the thumbnail.
	BufferedImage zumba2 = cdimage.getImage() == null ? cdimage.getImageThumbnail() : cdimage.getImage();
	// coordinates rel only to target component
	final Rectangle mainrec = new Rectangle(0, 0, m_App.getMainFrame().getWidth(),
		m_App.getMainFrame().getHeight());
	// Target: the main frame minus 298 pixels of width and 20 of height, and 245 more of height
	// when the overview stays open.
	if (!closeOnDoubleClick) {
	    mainrec.height -= 245;
	}

	mainrec.width -= 278;
	mainrec.width -= 20;
	mainrec.height -= 20;
	// The source is copied into an ARGB image and scaled once to the target size, so each
	// animation frame only has to draw it.
	BufferedImage zumba = new BufferedImage(zumba2.getWidth(), zumba2.getHeight(), BufferedImage.TYPE_INT_ARGB);
	Graphics2D g = zumba.createGraphics();
	g.drawImage(zumba2, 0, 0, null);
	g.dispose();
	final BufferedImage zoomed_zumba = new BufferedImage(mainrec.width, mainrec.height, BufferedImage.TYPE_INT_ARGB);
	ImageTools.bilinearScale(zoomed_zumba, zumba, 8);
	m_ZoomerPanel = null;
	m_ZoomAlpha = 1.0f;

	Timer zoomer_timer = new Timer(10,
		new AbstractAction() {
		    int count = 0;
		    @Override
		    public void actionPerformed(ActionEvent ae) {
			count++;
			if (m_ZoomerPanel == null) {
			    // Created on the first tick and added to the popup layer at the start rectangle.
			    m_ZoomerPanel = new JPanel() {
				@Override
				public void paintComponent(Graphics g) {
				    super.paintComponent(g);
				    ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					    RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
				    if (zoomed_zumba != null) {
					int recheight = getHeight();
					int recwidth = getWidth();
					int pw = zumba.getWidth();
					int ph = zumba.getHeight();
					int sxoff = 0, syoff = 0;
					int sw = pw;
					int sh = ph;
					// Fits the image keeping its aspect ratio: portrait images fill the height and
					// are centered across, landscape ones fill the width unless that makes them
					// too tall. Example: 300x200 into 600x300 gives width 601 and height 401, too
					// tall, so height 301, width 452 and x offset 74.
					if (pw <= ph) {
					    sh = recheight + 1;
					    double reduc = (double) (sh) / (double) (ph);
					    sw = (int) ((pw * reduc) + 0.5);
					    syoff = 0;
					    sxoff = (recwidth - sw) / 2;
					} else {
					    sw = recwidth + 1;
					    double reduc = (double) (sw) / (double) (pw);
					    sh = (int) ((ph * reduc) + 0.5);
					    if (sh > recheight + 1) {
						// too big, recompute
						sh = recheight + 1;
						reduc = (double) (sh) / (double) (ph);
						sw = (int) ((pw * reduc) + 0.5);
						syoff = 0;
						sxoff = (recwidth - sw) / 2;
					    } else {
						sxoff = 0;
						syoff = (recheight - sh) / 2;
					    }
					}
					int factor = count;
					if (count > 5) {
					    factor = 11 - count;
					}
					float blend = ((float) factor) / 5f;
					blend = 1f;
					// During the closeZoomer fade an alpha below 1 is applied.
					if ((m_ZoomAlpha >= 0f) && (m_ZoomAlpha < 1f)) {
					    ((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, m_ZoomAlpha));
					}
					g.drawImage(zoomed_zumba, sxoff, syoff, sw, sh, null);
				    }
				}
			    };
			    m_ZoomerPanel.setBounds(rec2);
			    m_ZoomerPanel.setOpaque(false);
			    JLayeredPane jp = ((RootPaneContainer) m_App.getMainFrame()).getLayeredPane();
			    jp.add(m_ZoomerPanel, JLayeredPane.POPUP_LAYER);
			}

			// Each tick moves a tenth of the way from the start rectangle toward the frame's
			// origin and the target size, plus a drift of 1.4 and 3.4 pixels per tick; at tick 10
			// the panel sits at x 14, y 34 with the full target size.
			int x = rec2.x - (int) (rec2.x / 10.0 * count) + (int) (1.4d * count);
			int y = rec2.y - (int) (rec2.y / 10.0 * count) + (int) (3.4d * count);
			int w = rec2.width + (int) ((mainrec.width - rec2.width) / 10.0 * count);
			int h = rec2.height + (int) ((mainrec.height - rec2.height) / 10.0 * count);
			m_ZoomerPanel.setBounds(x, y, w, h);
			m_ZoomerPanel.repaint();

			// After the last tick the image is opened on the next event-loop turn and its cache
			// entries are dropped after that; the zoom panel stays on screen until closeZoomer
			// removes it.
			if (count >= 10) {
			    ((Timer) ae.getSource()).stop();
			    SwingUtilities.invokeLater(new Runnable() {
				public void run() {
				    if (cdimage.getImageType() == 1) {
					doubleClickImageStack(panImagesStacked, cdimage);
				    } else if (cdimage.getImageType() == 5) {
					doubleClickImageStack(m_cbctImagesStacked, cdimage);
				    } else {
					m_ImgOverviewListener.imageDblClicked(cdimage);
				    }
				    onDoubleClick();
				    if (id != null) {
					SwingUtilities.invokeLater(new Runnable() {
					    public void run() {
						try {
						    thumbcache.remove(id);
						    thumbzoomcache.remove(id);
						    catmodecache.remove(id);
						} catch (Exception e) {
						}
					    }
					});
				    }
				}
			    });
			}
		    }
		}
	);
	zoomer_timer.start();
    }

    /**
     * Fades the zoom panel in two steps of 0.5 alpha, painting each step synchronously on the
     * event thread from a background thread, then hides and removes it on the event thread.
     * Nothing happens when the panel is not showing.
     */
    public void closeZoomer() {
        if (m_ZoomerPanel != null
                && m_ZoomerPanel.isShowing()) {
            Thread closer = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Rectangle bounds = new Rectangle(
                                new Point(0, 0), m_ZoomerPanel.getSize());
                        for (int i = 0; i < 2; i++) {
                            m_ZoomAlpha -= .5f;
                            if (m_ZoomAlpha < 0) {
                                m_ZoomAlpha = 0;
                                break;
                            }
                            SwingUtilities.invokeAndWait(new Runnable() {
                                @Override
                                public void run() {
                                    if (m_ZoomerPanel != null
                                            && m_ZoomerPanel.isShowing()) {
                                        m_ZoomerPanel.paintImmediately(bounds);
                                    }
                                }
                            });
                        }
                    } catch (Exception ex) {
                    }

                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            if (m_ZoomerPanel != null
                                    && m_ZoomerPanel.isShowing()) {
                                m_ZoomerPanel.setVisible(false);
                                JLayeredPane jp = ((RootPaneContainer) m_App
                                        .getMainFrame()).getLayeredPane();
                                jp.remove(m_ZoomerPanel);
                            }
                        }
                    });
                }
            });
            closer.start();
        }
    }

    /**
     * Finds cdimage by identity in a stack list and passes the listener either that single image
     * or the whole collection that contains it; if it is in neither form nothing is opened.
     */
    private void doubleClickImageStack(ArrayList<Object> stack, CDecodedImage cdimage) {
        for (Object o : stack) {
            if (o instanceof CDecodedImage) {
                if (o == cdimage) {
                    m_ImgOverviewListener.imageDblClicked(o);
                    break;
                }
            } else if (o instanceof Collection<?>) {
                ArrayList<CDecodedImage> cdimageStack = (ArrayList<CDecodedImage>) o;
                for (CDecodedImage cdi : cdimageStack) {
                    if (cdi == cdimage) {
			ImageBrowserPanel.this.m_ImgOverviewListener.imageDblClicked(o);
                        return;
                    }
                }
            }
        }
    }

    /**
     * With closeOnDoubleClick set, saves the scroll position for the next setMode, hides the
     * carousel bar and asks the listener to hide the overview.
     */
    public void onDoubleClick() {
        if (closeOnDoubleClick) {
            storedPosition = m_ImagePanelScroll.getViewport().getViewPosition();
            if (m_CarouselScrollBar != null) {
                m_CarouselScrollBar.setVisible(false);
            }
            m_ImgOverviewListener.showOverview(false);
        }
    }

    /**
     * 	////////// Carousel ///////////
     */
    int interruptcounter = 0;
    /**
     * interruptcounter counts step requests made while an animation still runs; the first five are
     * dropped and the sixth stops the running thread. interrupting is true while that thread is
     * being joined, and calls arriving then return at once.
     */
    volatile boolean interrupting = false;

    /**
     * Moves the carousel one image in the direction of r's sign, clamped to the list ends, and
     * animates the move on a background thread. When the animation ends in advanced mode the
     * listener is asked to prepare the new center image.
     */
    private void startScrollerThread(int r) {
	if (imagerects == null) {
	    return;
	}
	if (currentcat < 0) {
	    return;
	}
	if (imagerects[currentcat] == null) {
	    return;
	}
	
	if (interrupting) {
	    // the previous scroller thread is still being stopped
	    return;
	}
	int prevCand = curCarouselImage;
	int curCand = curCarouselImage;
	if (r > 0) {
	    curCand++;
	    cardir = true;
	} else {
	    curCand--;
	    cardir = false;
	}
	// At either end the candidate equals the current index, e.g. index 4 of 5 images stepping
	// forward stays 4, and the request is dropped.
	if (curCand < 0) {
	    curCand = 0;
	}
	if (curCand > imagerects[currentcat].length - 1) {
	    curCand = imagerects[currentcat].length - 1;
	}

	if (prevCand == curCand) {
	    return;
	}
	// A running animation is only interrupted after five dropped requests, so fast wheel turns do
	// not restart it on every notch.
	if (scrollerthread != null && scrollerthread.isAlive()) {
	    this.interruptcounter++;
	    if (interruptcounter <= 5) {
		return;
	    }
	    this.interrupting = true;
	    // wait for the old thread to end before the new one is started
	    try {
		scrollerthread.interrupt();
		scrollerthread.join();
	    } catch (Throwable e1) {
		
	    }
	}
	// The step is committed: the new center also becomes the edited image.
	this.interruptcounter = 0;
	prevCarouselImage = prevCand;
	curCarouselImage = curCand;
	currentedit = curCarouselImage;
	currenteditcat = currentcat;
	
	// Moving forward starts at -0.95, so the new center is first drawn 0.95 slots to the right of
	// the middle and slides in; moving back starts at 0.95.
	if (prevCarouselImage < curCarouselImage) {
	    jello = -.95;
	} else {
	    jello = .95;
	}
	
	// Every 20 ms jello moves 0.075 while more than 0.1 from 0 and 0.025 after that, so a step
	// takes about 15 ticks, roughly 0.3 s.
	scrollerthread = new Thread(new Runnable() {
	    public void run() {
		try {
		    while (true) {
			if (prevCarouselImage < curCarouselImage) {
			    if (jello < -0.1) {
				jello += .075;		// Decrease faster for jello effect
			    } else {
				jello += .025;
			    }
			    if (jello >= 0) {
				break;
			    }
			} else {
			    if (jello > 0.1) {
				jello -= .075;
			    } else {
				jello -= .025;
			    }
			    if (jello <= 0) {
				break;
			    }
			}
			// A repaint is requested only after the previous paint has set paintDone.
			if (paintDone) {
			    repaint();
			    paintDone = false;
			}
			// An interrupt ends the thread at once, leaving jello where it was.
			try {
			    Thread.sleep(20);
			} catch (Exception ex) {
			    // interrupted
			    return;
			}
		    }
		    // Ending at exactly 0 leaves the new center image in the middle.
		    jello = 0;
		    repaint();
		    scrollerthread = null;
		    if (!m_BasicMode) {
			m_ImgOverviewListener.prepareImageDblClicked(getPics()[currentcat].get(curCarouselImage));
		    }
		} catch (Throwable t) {
		    return;
		}

	    }
	});
	this.repaint();
	
	scrollerthread.start();
	// interrupting is cleared only after the new thread has started.
	this.interrupting = false;
    }
    private Hashtable<Integer, Integer> m_ImageIconHashCache = new Hashtable<Integer, Integer>();

    /**
     * Returns the default image for CImages, for which there is no thumbnail or
     * image available
     */
    private Image getNoPreviewImage(CDecodedImage cdi) {

        // Subtype 111 picks an icon from the STL type attribute or the lower-case original file
        // name, with the first matching test winning: "crown_upper.stl" gets the upper icon before
        // the crown test is reached, and the generic STL icon is the fallback. Subtypes 112 and
        // 113 pick upper or lower by the exact comment text, types 12 and 9/130 get the project
        // icon, and anything else the generic darker icon.
        CImage cimage = cdi.getCImage();

        if (cimage.getImageInfo().getImageSubType() == 111) {

            ImageAttrib cadcamStlTypeAttrib = cimage.getAttrib(CImage.AT_CADCAM_STL_TYPE);
            ImageAttrib stlOrigNameAttrib = cimage.getAttrib(CImage.AT_IMPORTED_FILE_ORIG_NAME);

            int cadcamType = -1;
            String cadcamOrigName = "";

            if (cadcamStlTypeAttrib != null){
                cadcamType = cadcamStlTypeAttrib.getIntValue();
            }
            if (stlOrigNameAttrib != null){
                // A null name becomes empty, and lower-casing makes the suffix tests
                // case-insensitive.
                cadcamOrigName =  (stlOrigNameAttrib.getStringValue() != null ? stlOrigNameAttrib.getStringValue() : "" );
                cadcamOrigName = cadcamOrigName.toLowerCase();
            }

            if (cadcamType > -1 || !cadcamOrigName.isEmpty()){

                if (cadcamOrigName.endsWith("pre-op.stl") || cadcamOrigName.endsWith("pre-opstl.stl")
                    || cadcamType == 5) {
                    return m_CadCamPreop.getImage();
                }
                else if (cadcamOrigName.endsWith("prep.stl") || cadcamOrigName.endsWith("prepstl.stl")
                    || cadcamType == 6) {
                    return m_CadCamPrep.getImage();
                }
                else if (cadcamOrigName.endsWith("opposing.stl") || cadcamOrigName.endsWith("opposingstl.stl")
                    || cadcamType == 4) {
                    return m_CadCamOpposing.getImage();
                }
                else if (cadcamOrigName.endsWith("buccal.stl") || cadcamOrigName.endsWith("buccalstl.stl")
                    || cadcamType == 3) {
                    return m_CadCamBuccal.getImage();
                }
                else if (cadcamOrigName.endsWith("bite.stl") || cadcamOrigName.endsWith("bitestl.stl")
                    || cadcamType == 1) {
                    return m_CadCamBite.getImage();
                }
                else if (cadcamOrigName.endsWith("bite_trimmed.stl") || cadcamOrigName.endsWith("bite_trimmedstl.stl")) {
                    return m_CadCamBite.getImage();
                }
                else if (cadcamOrigName.endsWith("upper.stl") || cadcamOrigName.endsWith("upperstl.stl")
                    || cadcamType == 7) {
                    return m_CadCamUpper.getImage();
                }
                else if (cadcamOrigName.endsWith("lower.stl") || cadcamOrigName.endsWith("lowerstl.stl")
                    || cadcamType == 8) {
                    return m_CadCamLower.getImage();
                }
                else if (cadcamOrigName.contains("bridge") || cadcamOrigName.contains("crown")
                    || cadcamOrigName.contains("restoration") || cadcamType == 0) {

                    return m_CadCamRestoration.getImage();
                }
                else{
                    return m_STLImage.getImage();
                }
            }
            else{
                return m_STLImage.getImage();
            }

        }
        else if (cimage.getImageInfo().getImageSubType() == 112) {
            // Calling equals on the literal also handles a missing comment, which then counts as
            // lower.
            if ("Segmented upper jaw".equals(cimage.getStringAttrib(CImage.AT_IMAGE_COMMENTS))) {
                return m_JawTrackingUpperSegment.getImage();
            }
            else {
                return m_JawTrackingLowerSegment.getImage();
            }
        }
        else if (cimage.getImageInfo().getImageSubType() == 113) {
            if ("IO-Scan upper".equals(cimage.getStringAttrib(CImage.AT_IMAGE_COMMENTS))) {
                return m_JawTrackingUpperIoScan.getImage();
            }
            else {
                return m_JawTrackingLowerIoScan.getImage();
            }
        }
        else if (cimage.getImageInfo().getImageType() == 12
                || (cimage.getImageInfo().getImageType() == 9 && cimage.getImageInfo().getImageSubType() == 130)) {
            return m_CadCamProject.getImage();
        }
        else {

            return m_NoPreviewImageDarker.getImage();
        }
    }

    /**
     * Returns a 61x65 icon of the image's centered square with a rounded frame, reusing the cached
     * icon while the preview's hashCode is unchanged. The preview falls back from thumbnail to
     * display image to the no-preview icon.
     */
    private ImageIcon getIconImage(CDecodedImage cdi) {

        ImageIcon icon = m_ImageIconCache.get(cdi.getImageID());

        if (icon != null) {

            Integer hash = m_ImageIconHashCache.get(cdi.getImageID());

            Image preview = cdi.getImageThumbnail();
            if (preview == null) {
                preview = cdi.getDisplayImage(true);
            }
            if (preview == null) {
                preview = getNoPreviewImage(cdi);
            }

            if (hash.equals(preview.hashCode())) {
                return icon;
            }
        }

        BufferedImage image = new BufferedImage(61, 65, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        g2.translate(0, 4);

        Image preview = cdi.getImageThumbnail();
        if (preview == null) {
            preview = cdi.getDisplayImage(true);
        }
        if (preview == null) {
            preview = getNoPreviewImage(cdi);
        }

        int srcx, srcy, aw, ah;
        int w = preview.getWidth(null);
        int h = preview.getHeight(null);
        srcx = 0;
        srcy = 0;
        aw = w;
        ah = h;
        // Crops the centered square: a 100x60 preview uses columns 20 to 80 and all rows, which
        // the 4-pixel inset below narrows to columns 24 to 76 and rows 4 to 56.
        if (w <= h) {
            srcy = (h - w) / 2;
            srcx = 0;
            ah = w;
        } else {
            srcy = 0;
            srcx = (w - h) / 2;
            aw = h;
        }
        // The inset square is scaled into 50x50 pixels at (5,5), inside the frame drawn next.
        g2.drawImage(preview, 5, 5, 55, 55, srcx + 4, srcy + 4, srcx + aw - 4, srcy + ah - 4, null);

        g2.setColor(Color.BLACK);
        g2.setStroke(new BasicStroke(3));
        g2.drawRoundRect(3, 3, 54, 54, 20, 20);

        g2.setStroke(new BasicStroke(3));
        GradientPaint gradient = new GradientPaint(2, 0, new Color(255, 255, 255, 64), 2, 40, new Color(128, 128, 128, 64));
        Paint oldPaint = g2.getPaint();
        g2.setPaint(gradient);
        g2.drawRoundRect(4, 4, 52, 52, 16, 16);
        g2.setPaint(oldPaint);
        g2.dispose();
        icon = new ImageIcon(image);
        m_ImageIconCache.put(new Integer(cdi.getImageID()), icon);
        m_ImageIconHashCache.put(new Integer(cdi.getImageID()), preview.hashCode());
        return icon;
    }

    /**
     * Returns Array containing ArrayLists with CDecodedImages
     *
     * @return Array containing ArrayLists with CDecodedImages
     */
    public ArrayList<CDecodedImage>[] getPics() {
        // Builds a new array on each call but returns the shared lists; the index order is the
        // category numbering used everywhere: three intraoral sublists in intramode, six lists
        // ending with studies in basic mode, and eight ending with volumes, cases and attachments
        // otherwise.
        ArrayList<CDecodedImage>[] pics = null;
        if (intramode) {
            pics = new ArrayList[]{intraOtherImages, intraPeriapicalImages, intraBitewingImages};
        } else if (m_BasicMode) {
            pics = new ArrayList[]{panImages, cbctImages, cephImages, photoImages, intraImages, studyImages};
        } else {
            pics = new ArrayList[]{panImages, cbctImages, cephImages, photoImages, intraImages, volumeImages, caseImages, attImages};
        }
        return pics;
    }

    /**
     * Converts person ID to a String person name.
     */
    public String getPersonName(int personid) {
        // Id 0 gives an empty string, and an id with no matching user comes back as its number.
        if (personid == 0) {
            return "";
        }
        for (CUser u : this.m_App.getUserList(false)) {
            if (u.getPersonID() == personid) {
                return u.getName();
            }
        }
        return "" + personid;
    }

    @Override
    public Point getToolTipLocation(MouseEvent event) {

        // Tooltips appear at the last popup or comment editor position rather than at the pointer.
        return new Point(m_PopX, m_PopY);
    }

    /**
     * Re-entry guard: calls to setMode made while it runs, for example from listeners its own
     * changes trigger, are logged and dropped.
     */
    private volatile boolean inSetMode = false;
    JScrollBar oldcsb;

    /**
     * One ARGB work buffer per carousel worker thread, kept while its size still matches the image
     * box.
     */
    BufferedImage[] bfr;
    /**
     * Offscreen copy of the whole carousel row painted by setMode; carousel workers read its
     * pixels to build each tilted image.
     */
    BufferedImage scrb;
	
	/**
	 * True while setMode paints into scrb; paint then draws the plain row and the gradient
	 * background instead of the live carousel.
	 */
	boolean prerend = false;
	
	/**
	 * Sets the mode. 
	 * 
	 * @param modein
	 */
	public void setMode(int modein) {
		// Central layout step: fixes thumbnail geometry for the mode, enters or leaves the
		// intraoral subcategory view, recomputes date ranges and the caption, sets scroll bar
		// policies, places or hides the carousel bar, then builds imagerects and largesize,
		// prerenders the carousel and restores a saved position. A request for mode 0 gives mode
		// 1.
		if (modein == 0) 
			modein = 1;
		RxLogWriter.LOG.debug("ImgOverviewPanel2:ImageBrowserPanel:setMode:"+modein);
		if (inSetMode) {
			RxLogWriter.LOG.debug("ImageBrowserPanel:setMode already called:"+modein+":"+mode);
			return;
		}
		inSetMode = true;
		
		// The properties dialog closes on every layout, keeping its position for the next time it
		// opens.
		if(m_PropertiesDialog != null){
			m_ManPopX = m_PropertiesDialog.getLocation().x;
			m_ManPopY = m_PropertiesDialog.getLocation().y;
			m_PropertiesDialog.dispose();
			m_PropertiesDialog = null;
		}
		
		int prevmode = mode;
		mode = modein;
		// A mode change forgets the saved scroll position and restarts the carousel at its first
		// image.
		if (mode != prevmode) {
			storedPosition = null;
			curCarouselImage = 0;
		}
		boolean slider = false;
		if (mode == 1) {
			slider = true;
			thumbheight = m_AllImagesHeight;
			thumbwidth = thumbheight*3/2;
			thumbdist = thumbwidth/10+10;
		}
		if (mode == 2) {
			slider = true;
			// The intraoral grid uses the all-categories height while subcategories are enabled.
			if (showIntraCategories && (intramode || currentcat == 4))
				thumbheight = m_AllImagesHeight;
			else
				thumbheight = m_CategoryGridHeight;
			thumbwidth = thumbheight*3/2;
			thumbdist = thumbwidth/10+10;
		}
		if (mode == 3) { // film strip heights           
			thumbheight = m_CategoryFilmstripHeight;
			thumbwidth = thumbheight*3/2;
			thumbdist = 20;
			
		}
		if (mode == 4) {
			thumbheight = m_CategoryCarouselHeight;
			thumbwidth = thumbheight*3/2;
			thumbdist = 20;
		}

		m_SliderScale.setEnabled(slider);
		// Entering the grid on category 4 with subcategories enabled switches to intramode;
		// category indices now mean the three sublists, starting at 0.
		if (showIntraCategories && !intramode && mode == 2 && currentcat==4) {
			intramode = true;
			currentcat = 0;
			catnames = catnames2;
			maxcats = 3;
			expandedcats = expandedcats2;
		} else {
			// intramode ends when leaving mode 2 or when subcategories are switched off.
			if (mode != 2 || !showIntraCategories)
				intramode = false;
			if (mode != 2 || !intramode) {
				expandedcats = expandedcats1;
				if (m_BasicMode) {
					maxcats = 6;
					catnames = catnames3;
				}
				else {
					maxcats = 8;
					catnames = catnames1;
				}
			}
		}
		// Rows are added only for categories laid out below; the others stay null.
		imagerects = new Rectangle[maxcats][];
		ArrayList<CDecodedImage>[] pics = getPics();
		minmaxdates = new String[9];
		
		empties = new boolean[9];

		String intraminmax = "";
		
		// In intramode the caption's date range comes from the whole intraoral list.
		if (intramode) {
			if (intraImages != null && intraImages.isEmpty() == false) {
				int c = intraImages.size();
				int ldate = intraImages.get(0).getImageInfo().getImageDate();
				int mdate = intraImages.get(0).getImageInfo().getImageDate();
				for (int j = 1; j < c; j++) {
					int cdate = intraImages.get(j).getImageInfo().getImageDate();
					if (cdate < ldate)
						ldate = cdate;
					if (cdate > mdate)
						mdate = cdate;				
				}
				if (ldate == mdate)
					intraminmax = RxTimeTools.formatDate(ldate);
				else 
					intraminmax = RxTimeTools.formatDate(ldate)+" - "+RxTimeTools.formatDate(mdate);
			}
			else {
				intraminmax = new String("-");
			}
		}
		
		// Earliest and latest image date per category; one formatted date when they match, a range
		// otherwise, and "-" together with empties[i] for a missing or empty list.
		for (int i = 0; i <maxcats; i++) {
			if (pics[i] != null && pics[i].isEmpty() == false) {
				int c = pics[i].size();
				int ldate = pics[i].get(0).getImageInfo().getImageDate();
				int mdate = pics[i].get(0).getImageInfo().getImageDate();
				for (int j = 1; j < c; j++) {
					int cdate = pics[i].get(j).getImageInfo().getImageDate();
					if (cdate < ldate)
						ldate = cdate;
					if (cdate > mdate)
						mdate = cdate;				
				}
				if (ldate == mdate)
					minmaxdates[i] = RxTimeTools.formatDate(ldate);
				else 
					minmaxdates[i] = RxTimeTools.formatDate(ldate)+" - "+RxTimeTools.formatDate(mdate);
			}
			else {
				minmaxdates[i] = new String("-");
				empties[i] = true;
			}
		}

		if (mode >= 2) { 
			ArrayList<CDecodedImage> curpics;
			// In intramode the caption counts the whole intraoral list, not a sublist.
			if (currentcat >= 0) {
				if (intramode)
					curpics = intraImages;
				else
					curpics = pics[currentcat];
			}
			else
				curpics = new ArrayList<CDecodedImage>();
			int images = 0;
			Image iconb = new BufferedImage(26,26,BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = (Graphics2D)iconb.getGraphics();
			
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,  RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,  RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			
			if (curpics != null && curpics.size() > 0) {
				images = curpics.size();
				BufferedImage bi = curpics.get(0).getImageThumbnail();
				if (bi == null)
					bi = curpics.get(0).getDisplayImage(true);
				if (bi != null) {
					int pw = bi.getWidth(); int ph = bi.getHeight();
					int sxoff = 0; int syoff = 0;
					int sw = pw; int sh = ph;
					// Crops the centered square of the first image into the 24x24 area inside the
					// 26x26 icon.
					if (pw <= ph) {
						sxoff = 0;
						sh = pw;
						syoff = (ph-pw)/2;
					}
					else {
						syoff = 0;
						sw = ph;
						sxoff = (pw-ph)/2;
					}	
					g2.drawImage(bi, 1, 1, 25, 25, sxoff, syoff, sxoff+sw, syoff+sh, null);
				}
				Composite oldc = g2.getComposite();
				g2.setComposite(AlphaComposite.Src);
				// spec trick for antialiasing, ensures that categoryimage is transparent in the corners
				g2.setColor(new Color(0,0,0,0));
				g2.setStroke(new BasicStroke(2));
				g2.drawRoundRect(-1, -1, 27, 27, 10, 10);
				g2.setComposite(oldc);
				
				GradientPaint gp = new GradientPaint(0, 21, new Color(0, 0, 0, 200), 0, 25,
						new Color(255, 255, 255, 200));
				Paint oldp = g2.getPaint();
				g2.setPaint(gp);
				g2.setStroke(new BasicStroke(1));
				g2.drawRoundRect(0, 0, 25,25, 10, 10);
				g2.setPaint(oldp);
				
				ImageIcon ic = new ImageIcon(iconb);
				if ( m_Parent.m_isDR )
					m_LabelCategory.setIcon(null);
				else
					m_LabelCategory.setIcon(ic);

				String datestring = intramode ? intraminmax : minmaxdates[currentcat];
				// Narrow layouts show only the text before the first "-".
				if (UITools.isInSmallXMode()) {
					datestring = datestring.split("-")[0];
				}

				m_LabelCategory.setText("<html>"+(intramode ? catnames1[4] : catnames[currentcat]
										 )+"<br><small>"+(m_Parent.m_isDR ? "" : datestring+", ")
										 +images+" "+(images > 1 ? ResImg.L_BROWSER_COUNT_IMAGES : 
										 ResImg.L_BROWSER_COUNT_IMAGE));
			}
			else {
				m_LabelCategory.setIcon(null);
				String catname = "";
				if (currentcat >= 0 && currentcat < catnames.length)
					catname = intramode ? catnames1[4] : catnames[currentcat];
 				m_LabelCategory.setText("<html>"+catname+
 										"<br><small>"+ResImg.L_BROWSER_NO_IMAGES);
			}
			m_LabelCategory.setIconTextGap(8);
			// The caption is hidden while the parent shows category buttons.
			if (m_Parent.m_CatButtons)
				m_LabelCategory.setVisible(false);
			else // default
				m_LabelCategory.setVisible(true);
		}
		else {
			m_LabelCategory.setIcon(null);
			m_LabelCategory.setText("<html>&nbsp<br><small>&nbsp");
		}
		
		m_IntraBorder.isVisible();
		boolean showIntraNav = false;
		if (intramode && showIntraNavigator) {
			m_IntraNavigatorPanel.setVisible(true);
			m_IntraBorder.setVisible(true);
			showIntraNav = true;
		}
		else {
			m_IntraBorder.setVisible(false);
			m_IntraNavigatorPanel.setVisible(false);
		}
		// figure out how big this box is
		
		Dimension extentSize = m_ImagePanelScroll.getParent().getParent().getSize();
		
		// Available width: the grandparent's size minus the date panel and the tooth panel while
		// they are showing; before the panel is realized the viewport's preferred size is used
		// instead.
		if (m_Parent.m_DatePanel.isShowing())
			extentSize.width -= ImgOverviewPanel2.m_DatePanelWidth+6;
		if (m_Parent.m_ToothPanel.isShowing())
			extentSize.width -= m_Parent.m_ToothPanel.getMinimumSize().width;
		
	
		if (extentSize.width <= 0 || extentSize.height <= 0)
			extentSize = m_ImagePanelScroll.getViewport().getPreferredSize();
		if (showIntraNav)
			extentSize.width -= m_IntraNavigatorPanel.getPreferredSize().width;
		// Modes 1 and 2 scroll vertically only, mode 3 horizontally only, 0 and 4 not at all; the
		// space of a fixed bar is taken off the extent.
		switch ( mode ) {
		case 0:
			m_ImagePanelScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			m_ImagePanelScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
			extentSize.height -= 8;
			break;
		case 1:
			m_ImagePanelScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			m_ImagePanelScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			extentSize.width -= m_ImagePanelScroll.getVerticalScrollBar().getWidth();
			break;
		case 2:
			m_ImagePanelScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			m_ImagePanelScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			extentSize.width -= m_ImagePanelScroll.getVerticalScrollBar().getWidth();
			break;
		case 3:
			m_ImagePanelScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			m_ImagePanelScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
			if (m_ImagePanelScroll.getHorizontalScrollBar() != null)
				extentSize.height -= m_ImagePanelScroll.getHorizontalScrollBar().getHeight();
			break;
		case 4:
			m_ImagePanelScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			m_ImagePanelScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
			if (m_ImagePanelScroll.getHorizontalScrollBar() != null)
				extentSize.height -= m_ImagePanelScroll.getHorizontalScrollBar().getHeight();
			break;
		}
		
		m_ImagePanelScroll.setHorizontalScrollBar(null);
		if ( mode == 4 ) {
			// check carousel scroll bar
			int piccount = 0;
			if (currentcat >= 0 && pics != null && pics[currentcat] != null)
				piccount = pics[currentcat].size();
			// The carousel bar is created once, in basic mode and while the container is showing:
			// value = centered image, extent 1, range 0 to the image count, placed 15 pixels above
			// the container's bottom edge in frame coordinates and given the layout width.
			if (m_BasicMode && m_CarouselScrollBar == null && m_ScrollerContainer.isShowing()) {
				if (piccount < 1)
					m_CarouselScrollBar = new JScrollBar(JScrollBar.HORIZONTAL,0,0,0,0);
				else
				{
					if (curCarouselImage < 0)
						curCarouselImage = 0;
					if (curCarouselImage+1 > piccount)
						curCarouselImage = piccount-1;
					m_CarouselScrollBar = new JScrollBar(JScrollBar.HORIZONTAL,curCarouselImage,1,0,piccount);
				}
				m_CarouselScrollBar.putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);
				m_CarouselScrollBar.setBackground(Color.BLACK);
				// the scroll bar floats on the main frame's layered pane, at the bottom of the scroller container
				((RootPaneContainer)m_App.getMainFrame()).getLayeredPane().add(m_CarouselScrollBar,JLayeredPane.PALETTE_LAYER);
				Point pos = m_ScrollerContainer.getLocationOnScreen();
				Point mfpos = m_App.getMainFrame().getLocationOnScreen();
				Insets mfinsets = m_App.getMainFrame().getInsets();
				m_CarouselScrollBar.setLocation(pos.x-mfpos.x-mfinsets.left, pos.y-mfpos.y+
											m_ScrollerContainer.getHeight()-15-mfinsets.top);
				m_CarouselScrollBar.setAlignmentX(0.0f);
				m_CarouselScrollBar.setAlignmentY(0.0f);
				m_CarouselScrollBar.setSize(new Dimension(extentSize.width,15));
				
				// keep the scroll bar visibility in sync with the container
				
				m_ScrollerContainer.addHierarchyListener(new HierarchyListener() {
					public void hierarchyChanged(HierarchyEvent he) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								if ( !m_ScrollerContainer.isShowing() ) {
									if (m_CarouselScrollBar != null)
										m_CarouselScrollBar.setVisible(false);
								}
								else if (mode == 4){
									if (m_CarouselScrollBar != null)
										m_CarouselScrollBar.setVisible(true);
								}
							}
						});
					}
					
				});

				// Also follows show and hide events of the imaging service component, which change
				// whether the container is showing.
				IImagingServices is = m_App.getServiceProvider(IImagingServices.class);
				
				((Component)is).addComponentListener(new ComponentAdapter() {
					public void componentShown(ComponentEvent ce) {
						if (m_ScrollerContainer != null) {
							if ( !m_ScrollerContainer.isShowing() ) {
								if (m_CarouselScrollBar != null)
									m_CarouselScrollBar.setVisible(false);
							}
							else if (mode == 4){
								if (m_CarouselScrollBar != null)
									m_CarouselScrollBar.setVisible(true);
							}
						}
					}
				
					public void componentHidden(ComponentEvent ce) {
						if (m_ScrollerContainer != null) {
							if ( !m_ScrollerContainer.isShowing() ) {
								if (m_CarouselScrollBar != null)
									m_CarouselScrollBar.setVisible(false);
							}
							else if (mode == 4){
								if (m_CarouselScrollBar != null)
									m_CarouselScrollBar.setVisible(true);
							}
						}
					}
					
				});
				
				m_ScrollerContainer.addComponentListener(new ComponentAdapter() {
					
					public void componentShown(ComponentEvent ce) {
						if (mode == 4){
							if (m_CarouselScrollBar != null)
								m_CarouselScrollBar.setVisible(true);
						}
						else if (m_CarouselScrollBar != null)
							m_CarouselScrollBar.setVisible(false);
					}
					
					public void componentHidden(ComponentEvent ce) {
						if (m_CarouselScrollBar != null)
							m_CarouselScrollBar.setVisible(false);
					}
					
				});

				// Moving the bar sets the index one short of the new value and starts a step
				// toward it, like a carousel click: from 2, dragging to 6 sets 5 and the step
				// lands on 6.
				m_CarouselScrollBar.addAdjustmentListener(new AdjustmentListener() {
					public void adjustmentValueChanged(AdjustmentEvent ae) {
						int v = m_CarouselScrollBar.getValue();
						if (v == curCarouselImage)
							return;
						int r = v-curCarouselImage;
						
						curCarouselImage = r > 0 ? v-1 : v+1;
						
						if (scrollerthread != null) {
							try {
								scrollerthread.interrupt();
							} catch (Throwable t) {
								
							}
							scrollerthread = null;
						}
						startScrollerThread(r);
					}
				});
			}
			else if (m_ScrollerContainer.isShowing() && m_CarouselScrollBar != null && m_BasicMode) {
				Point pos = m_ScrollerContainer.getLocationOnScreen();
				Point mfpos = m_App.getMainFrame().getLocationOnScreen();
				Insets mfinsets = m_App.getMainFrame().getInsets();
				m_CarouselScrollBar.setLocation(pos.x-mfpos.x-mfinsets.left, pos.y-mfpos.y+
											m_ScrollerContainer.getHeight()-15-mfinsets.top);
				m_CarouselScrollBar.setSize(new Dimension(extentSize.width,15));
				m_CarouselScrollBar.getModel().setRangeProperties(curCarouselImage, 1, 0, piccount, false);
			}
			if (isShowing() && m_CarouselScrollBar != null)
				m_CarouselScrollBar.setVisible(true);
		}
		
		else {
			
			// Outside mode 4 the floating bar is hidden and the pane's own horizontal bar gets the
			// gray style.
			if (m_CarouselScrollBar != null) {
				m_CarouselScrollBar.setVisible(false);
			}
			if ( m_ImagePanelScroll.getHorizontalScrollBar() != null) {
				m_ImagePanelScroll.getHorizontalScrollBar().putClientProperty("Romexis.ScrollBarBlack", Boolean.FALSE);
				m_ImagePanelScroll.getHorizontalScrollBar().setBackground(Color.GRAY);
			}
			
		}
		// Applies the new scroll bar policies to the pane before sizes are computed below.
		m_ImagePanelScroll.revalidate();
		m_ImagePanelScroll.invalidate();
		m_ImagePanelScroll.validate();
		
		paintDone = false;
		int w = extentSize.width;
		// Thumbnails per row: (w - 2·margin + spacing) / (width + spacing), at least 1; for
		// example w 900, width 216 and spacing 31 give 891/247 = 3.
		int maxperline = (w-thumbedgedist*2+thumbdist)/(thumbwidth+thumbdist);
		if (maxperline < 1)
			maxperline = 1;
		if (mode == 0) {
			largesize = extentSize;
			setPreferredSize(largesize);
			revalidate();
			inSetMode = false;
			return;
		}
		int neededh = 0;
		int neededw = 0;
		
		// Row pitch: thumbnail height plus spacing plus the text band, e.g. 144 + 31 + 36 = 211
		// with comment and a date.
		int recheight = thumbheight+thumbdist;
		if (showComment && (showImageDate || showUpdateDate))
			recheight += thumbdesc;
		if (showComment && !showImageDate && !showUpdateDate)
			recheight += thumbdesc/2;
		if (!showComment && (showImageDate || showUpdateDate))
			recheight += thumbdesc/2;
		
		for (int cat=0;cat<maxcats;cat++) {
			// Modes 2 to 4 outside intramode lay out only the current category.
			if (!intramode && mode >= 2 && cat != currentcat) 
				continue;
			if (pics != null && pics[cat] != null) {
				int piccount = pics[cat].size();
				if (piccount >= 1) {
					
					// Mode 1 and intramode reserve heading space above each non-empty category: 40
					// pixels small or 100 large.
					if (mode == 1 || intramode)
						neededh += (showSmallHeadings  ? 40 : 100);
					
					if (mode >= 2 && !intramode) {
						neededh += thumbedgedist;
						neededw += thumbedgedist;
					}
					int preneeded = neededh;
					
					// A strip is centered vertically by adding half of the space left below margin
					// and row.
					if (mode == 3) {
						if (extentSize.height > thumbedgedist+recheight) {
							preneeded += (extentSize.height-(thumbedgedist+recheight))/2; //centering
							
						}
					}
						
					boolean expanded = true;
					if (mode == 1 || (mode==2 && intramode))
						expanded = expandedcats[cat];
					
					// single row, horizontal positioning
					if (mode == 3 || mode == 4 || piccount <= maxperline || !expanded) {
						if (expanded) {
							neededh += recheight;
							if (mode == 3) {
								neededw += (thumbwidth+thumbdist)*piccount;
							}
							if (mode == 4) {
								neededw += (thumbwidth+thumbdist)*piccount;
							}
						}	
						// largesize is the same object as extentSize here, so growing it changes
						// extentSize too.
						largesize = extentSize;
						if (neededh > largesize.height)
							largesize.height = neededh;
						if (neededw > largesize.width)
							largesize.width = neededw;
						
					}
					// vertical positioning
					else {
						// Rows = ceiling(count / per row): 7 images at 3 per row give 3 rows.
						int lines = piccount/maxperline;
						if (lines*maxperline<piccount)
							lines++;
						neededh += lines*recheight;
						largesize = new Dimension(w, neededh);
						if( largesize.width < extentSize.width) {
							largesize.width = extentSize.width;
						}
						if( largesize.height < extentSize.height) {
							largesize.height = extentSize.height;
						}
					}
					// Rectangles fill left to right; after maxperline images x returns to the
					// margin and y moves down one pitch, but only for expanded categories, so a
					// collapsed category keeps a single y.
					int x = thumbedgedist;
					int y = preneeded;
					
					imagerects[cat] = new Rectangle[piccount];
					for (int i=0,j=0;i<piccount;i++,j++) {
						Rectangle imagerec = new Rectangle(x,y,thumbwidth,thumbheight);
						if (mode == 3 || mode == 4 || j < maxperline-1)
							x += thumbwidth+thumbdist;
						else {
							j = -1;
							x = thumbedgedist;
							if (expanded)
								y += recheight; //vertical movement only if in line
						}
						imagerects[cat][i] = imagerec;
						// In modes 2 to 4 with no saved position, the view scrolls on the next
						// event-loop turn to the row of the category cursor's image.
						if (mode >= 2 && !intramode && storedPosition == null && i == catcurs[currentcat]) {
							final int scrtoy = imagerec.y-thumbedgedist;
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									m_ImagePanelScroll.getViewport().setViewPosition(new Point(0,scrtoy));
									// re-draw
									revalidate();
								}
								});
						}
					}
					// Gap between category blocks: catdist with large headings, 2 pixels less with
					// small ones.
					if (mode == 1 || intramode) {
						neededh += (showSmallHeadings  ? -2 : catdist);
					}
				}
			}
		}
			
		if (largesize == null)
			largesize = extentSize;
		
		if(mode==2 ){
			largesize.height -= 2;
		}
			
		// The same size goes to the viewport's view size so the pane's scroll range matches at
		// once.
		setPreferredSize(largesize);
		if (m_ImagePanelScroll != null) {
			if (m_ImagePanelScroll.getViewport() != null) {
				m_ImagePanelScroll.getViewport().setViewSize(largesize);
			}
			m_ImagePanelScroll.revalidate(); 
		}
		// The whole carousel row is painted once into scrb with prerend set, so carousel paint can
		// read its pixels; scrb is recreated only when largesize changes size.
		if (mode == 4) {
			if (scrb == null || scrb.getWidth() != (int)largesize.getWidth() || scrb.getHeight() != (int)largesize.getHeight()) {
				scrb = (BufferedImage)createImage((int)largesize.getWidth(),(int)largesize.getHeight());
				if ( scrb == null )
					scrb = new BufferedImage((int)largesize.getWidth(),(int)largesize.getHeight(),BufferedImage.TYPE_INT_ARGB);
			}
			if (scrb != null) {
				Graphics g = scrb.getGraphics();
				g.setClip(0,0,(int)largesize.getWidth(),(int)largesize.getHeight());
				prerend = true;
				paintComponent(g);
				prerend = false; 
				g.dispose();
			}
			
			m_IntraNavigatorPanel.setBackground(Color.BLACK);
			m_IntraNavigatorPanel.getParent().setBackground(Color.BLACK);
			
		}
		else {
			// The navigator panel and its parent follow the black carousel background in mode 4
			// and this panel's background otherwise.
			m_IntraNavigatorPanel.setBackground(this.getBackground());
			m_IntraNavigatorPanel.getParent().setBackground(this.getBackground());
		}
		repaint();
		
		// Restores, once, the position saved when an image was opened.
		if (storedPosition != null) {
			m_ImagePanelScroll.getViewport().setViewPosition(storedPosition);
			storedPosition = null;
		}
		
		inSetMode = false;
	}
    int maxUnitIncrement = thumbheight + thumbdist + thumbdesc;


    /**
     * Fixed 20-pixel step for arrow keys and scroll bar arrows; wheel events go to this panel's
     * own listener, since a component with a wheel listener receives them itself.
     */
    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation,
                                          int direction) {
        return 20;
    }


    /**
     * 999x999 before the first layout.
     */
    @Override
    public Dimension getPreferredSize() {
        if (largesize == null)
            return new Dimension(999, 999);
        else
            return largesize;
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    /**
     * Except in film strip mode, the width follows the viewport, so only vertical scrolling occurs.
     */
    @Override
    public boolean getScrollableTracksViewportWidth() {
        return mode != 3;
    }

    /**
     * The height is never stretched to the viewport, so the panel can be taller and scroll
     * vertically.
     */
    @Override
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }

    /**
     * Page scrolling moves half the minimum size's height in either orientation.
     */
    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return m_MinimumSize.height / 2;
    }


    /**
     * Rebuilds every list from imgContext and re-applies any date filter. Only the filter path
     * lays out, through filterImages, so otherwise callers need setMode before the new images
     * appear.
     */
    public void setImages(ImgContext imgContext) {
        m_ImgContext = imgContext;
        createImageLists(m_ImgContext);

        //re-apply a date filter that was already set
        if (m_DateFilter != null) {
            filterImages(m_DateFilter);
        }

        paintDone = false;
    }

    /**
     * Sorts the context's images into per-type lists: types 1 and 5 are grouped into stacks with
     * one representative each, type 7 is appended to the intraoral list, type 9999 goes to
     * studies, and in advanced mode type 99 goes to volumes, type 9 to cases (subtype 130) or
     * attachments, and type 12 to cases. When no category is chosen yet, the first non-empty one
     * in order is.
     */
    private void createImageLists(ImgContext imgContext) {
        panImages = new ArrayList<CDecodedImage>();
        panImages.addAll(imgContext.getImages(1));

        //Stack Smart Pano Images in Arraylist
        panImagesStacked = new ArrayList<Object>();
        ArrayList<CDecodedImage> panImagesOnlyStackMiddle = new ArrayList<CDecodedImage>();

        ImgOverviewPanel2.stackSmartPanImages(panImages, panImagesStacked);
        //The user will only see a single image of a stack
        ImgOverviewPanel2.getListWithOnlyStackMiddle(panImagesStacked, panImagesOnlyStackMiddle);
        //put stacked Arraylist with only the middle image of a stack to show it in
        // thumbnails list
        panImages = panImagesOnlyStackMiddle;


        cbctImages = new ArrayList<CDecodedImage>();
        cbctImages.addAll(imgContext.getImages(5));

        //Stack Reslicer Images in Arraylist
        m_cbctImagesStacked = new ArrayList<Object>();
        ArrayList<CDecodedImage> cbctImagesOnlyStackMiddle = new ArrayList<CDecodedImage>();

        ImgOverviewPanel2.stackReslicerSlices(cbctImages, m_cbctImagesStacked);
       //The user will only see a single image of a stack
        ImgOverviewPanel2.getListWithOnlyStackMiddle(m_cbctImagesStacked, cbctImagesOnlyStackMiddle);
        //put stacked Arraylist with only the middle image of a stack to show it in
        // thumbnails list
        cbctImages = cbctImagesOnlyStackMiddle;


        intraImages = new ArrayList<CDecodedImage>();

        intraImages.addAll(imgContext.getImages(3));


        otherImages = new ArrayList<CDecodedImage>();
        otherImages.addAll(imgContext.getImages(7));
        cephImages = new ArrayList<CDecodedImage>();

        cephImages.addAll(imgContext.getImages(2));

        photoImages = new ArrayList<CDecodedImage>();
        photoImages.addAll(imgContext.getImages(4));
        studyImages = new ArrayList<CDecodedImage>();
        studyImages.addAll(imgContext.getImages(9999));

        //advanced mode categories
        if (!m_BasicMode) {
            volumeImages = new ArrayList<CDecodedImage>();
            volumeImages.addAll(imgContext.getImages(99));

            caseImages = new ArrayList<CDecodedImage>();
            attImages = new ArrayList<CDecodedImage>();

            ArrayList<CDecodedImage> bins = imgContext.getImages(9);
            for (CDecodedImage cdi : bins) {
                if (cdi.getImageInfo().getImageSubType() == 130)
                    caseImages.add(cdi);

                else {
                    RxLogWriter.LOG.debug("SUBTYPE:" + cdi.getImageInfo().getImageSubType());
                    attImages.add(cdi);
                }
            }

            ArrayList<CDecodedImage> orthos = imgContext.getImages(12);
            for (CDecodedImage cdi : orthos)
                caseImages.add(cdi);
        }


        intraOtherImages = new ArrayList<CDecodedImage>();
        intraPeriapicalImages = new ArrayList<CDecodedImage>();
        intraBitewingImages = new ArrayList<CDecodedImage>();


        // The type 7 images go in after the intraoral list was filled, so they follow its own
        // images.
        if (intraImages != null && otherImages != null) {
            //put other images into the intraoral section
            intraImages.addAll(otherImages);
        }

        //initially select the first category that has images
        if (currentcat == -1) {
            if (!panImages.isEmpty()) currentcat = 0;
            else if (!cbctImages.isEmpty()) currentcat = 1;
            else if (!cephImages.isEmpty()) currentcat = 2;
            else if (!photoImages.isEmpty()) currentcat = 3;
            else if (!intraImages.isEmpty()) currentcat = 4;
            else if (!m_BasicMode) {
                if (!volumeImages.isEmpty()) currentcat = 5;
                else if (!caseImages.isEmpty()) currentcat = 6;
                else if (!attImages.isEmpty()) currentcat = 7;
            }
        }

    }

    /**
     * Replaces every list with lists built only from the given intraoral images, through a
     * temporary context for the current patient, and lays out again; m_ImgContext is kept, so
     * setImages or filterImages later bring back the full set.
     */
    public void updateIntraNavigatorSelection(LinkedList<CDecodedImage> intraSel) {
        // Local subclass used to create a context for the current patient.
        class ImgFilter extends ImgContext {
            public ImgFilter(CPatient patient) {
                super(patient);
            }
        }
        //rebuild the image lists from the selected intraoral images
        final ImgContext temp = new ImgFilter(m_App.getCurrentPatient());
        temp.addImages(intraSel);
        createImageLists(temp);
        this.setMode(mode);
    }

    /**
     * Rebuilds the lists from the stored context, removes every image whose date is not in
     * okdates, lays out again and keeps the filter for later setImages calls. The returned array
     * holds the intraoral sublists after index 4 and, in advanced mode, volumes, cases and
     * attachments after them; it shares its lists with getPics.
     */
    public ArrayList<CDecodedImage>[] filterImages(LinkedList<Integer> okdates) {
        createImageLists(m_ImgContext);
        ArrayList<CDecodedImage>[] pics;

        if (m_BasicMode) {
            pics = new ArrayList[]{
                    /*0*/panImages,
                        /*1*/cbctImages,
                        /*2*/cephImages,
                        /*3*/photoImages,
                        /*4*/intraImages,
                        //subcats
                        /*5*/intraOtherImages,
                        /*6*/intraPeriapicalImages,
                        /*7*/intraBitewingImages};

        } else {
            pics = new ArrayList[]{
                    /*0*/panImages,
                        /*1*/cbctImages,
                        /*2*/cephImages,
                        /*3*/photoImages,
                        /*4*/intraImages,
                        //subcats
                        /*5*/intraOtherImages,
                        /*6*/intraPeriapicalImages,
                        /*7*/intraBitewingImages,
                        /*8*/volumeImages,
                        /*9*/caseImages,
                        /*10*/attImages};

        }
        //remove all images which don't have the right date
        for (int i = 0; i < pics.length; i++) {
            // Matches are collected first and removed afterwards, because removing inside the
            // for-each would throw ConcurrentModificationException.
            ArrayList<CDecodedImage> remove = new ArrayList<CDecodedImage>();
            if (pics[i] != null && !pics[i].isEmpty()) {
                for (CDecodedImage cdi : pics[i]) {
                    Integer cdidate = new Integer(cdi.getImageInfo().getImageDate());
                    if (!okdates.contains(cdidate)) remove.add(cdi);
                }
                for (CDecodedImage cdi : remove)
                    pics[i].remove(cdi);
            }
        }


        // Rows are cleared so setMode only keeps rectangles for the filtered lists.
        imagerects = new Rectangle[9][];
        setMode(mode);


        m_DateFilter = okdates;
        return pics;
    }
  /**
   * Paints from the layout setMode built. With no images it only fills the background, black or
   * translucent black in mode 4. The live carousel is rendered by worker threads from scrb and
   * returns early; mode 0 draws the category tiles; modes 1 to 4, including the prerender, draw
   * headings and thumbnails with dates, badges and comments.
   */
  @Override
  public void paintComponent(Graphics g)
  {
	  // Before the first layout only the default background is painted.
	  if (largesize==null)
	  {
	  	  super.paintComponent(g); return;
	  }

	  int w=largesize.width;
	  int h=largesize.height;
	  Graphics2D g2=(Graphics2D)g;

	  if (m_ImgContext==null || m_ImgContext.getImageCount()==0)
	  {
		  if (mode==4)
		  {
		    	if (m_Transparency>0)
		    	{
		    		Composite old=g2.getComposite();
		    		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,m_Transparency));
		    		g2.setColor(Color.BLACK);
		    		g2.fillRect(0, 0, getWidth(), getHeight());
		    		g2.setComposite(old);
		    	}
		    	else
		    	{
		  	  		g2.setColor(Color.BLACK);
		  	  		g2.fillRect(0, 0, getWidth(), getHeight());
		    	}
		  }
		  else
		  {
				g2.setColor(getBackground());
				g2.fillRect(0, 0, getWidth(), getHeight());
		  }
		  return;
	  }

	  if (mode==4)
	  {
		    // Gradient for the prerendered row: its brightness falls linearly from 245 with the
		    // distance between the zoomed center image's box and the panel's top and bottom.
		    // Example: h 600 and a box spanning 150 to 450 give 184 at the top and 61 at the
		    // bottom.
		    if (prerend && m_Transparency>0)
		    {
		    	// Gradient background, brightness taken from the position of the carousel row
		    	int starty=0;
		    	int stopy=h;
		    	int highi=245;
		    	int lowi=0;
		    	if (imagerects!=null && imagerects[currentcat]!=null)
		    	{
		    		int thumbdescoff=0;
		    		if (showComment && (showImageDate || showUpdateDate)) thumbdescoff+=thumbdesc;
		    		if (showComment && !showImageDate && !showUpdateDate) thumbdescoff+=thumbdesc/2;
		    		if (!showComment && (showImageDate||showUpdateDate)) thumbdescoff+=thumbdesc/2;

		    		Rectangle source=new Rectangle(imagerects[currentcat][0]);
		    		source.x-=8;
		    		source.y-=8;
		    		source.width+=16;
		    		source.height+=thumbdescoff+16;

		    		double tilt=0;
		    		int drawwidth=source.width-(int)(tilt*40);
		    		if (drawwidth<40) drawwidth=40;
		    		int drawxoff=(source.width-drawwidth)/2;
		    		int drawheight=source.height-(int)(tilt*40);
		    		if (drawheight<60) drawheight=60;
		    		int drawyoff=(source.height-drawheight)/6;
		    		int vh=m_ImagePanelScroll.getViewport().getExtentSize().height;

		    		Rectangle car=new Rectangle();
		    		car.x=drawxoff;
		    		car.y=vh/2-source.height/2+drawyoff;
		    		car.width=drawwidth;
		    		car.height=drawheight;

		    		double add_zoom=1.25;
		    		double newwidth=car.width*add_zoom;
		    		double newheight=car.height*add_zoom;
		    		double widthd=newwidth-car.width;
		    		double heightd=newheight-car.height;
		    		car.height=(int)newheight;
		    		car.width=(int)newwidth;
		    		car.x-=(int)(widthd/2);
		    		car.y-=(int)(heightd/2);

		    		starty=car.y;
		    		stopy=car.y+car.height;
		    		if (stopy>h) stopy=h;
		    		double highratio=(double)starty/h;
		    		double lowratio=(double)(h-stopy)/h;
		    		highi=245-(int)(highratio*245);
		    		lowi=(int)(lowratio*245);
		    		RxLogWriter.LOG.debug("STARTY:"+starty+":STOPY:"+stopy+":H:"+h+":highratio:"+highratio+":highi:"+highi+":lowratio:"+lowratio+":lowi:"+lowi);
		    		if (highi<0) highi=0;
		    		if (highi>245) highi=245;
		    		if (lowi<0) lowi=0;
		    		if (lowi>245) lowi=245;

		    		source=new Rectangle(imagerects[currentcat][0]);
		    		GradientPaint gp=new GradientPaint(0,source.y,new Color(highi,highi,highi,255),
		    				0,source.y+source.height+60,new Color(lowi,lowi,lowi,255));
		    		g2.setPaint(gp);
		    	}
		    	// Filling 30 pixels past the height also covers the area under the last row.
		    	g2.fillRect(0, 0, w, h+30);
		    }
		    else if (!(m_Transparency>0))
		    {
		  		g2.setColor(Color.BLACK);
		  		g2.fillRect(0, 0, w, h+30);
		    }
	  }
	  else
	  {
			g2.setColor(getBackground());
			g2.fillRect(0, 0, w, h+30);
	  }

	  {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	  }

	  getSize();
	  ArrayList<CDecodedImage>[] pics=getPics();
	  // Text band height under each thumbnail, by the same rule as the layout.
	  int thumbdescoff=0;
	  if (showComment && (showImageDate || showUpdateDate)) thumbdescoff+=thumbdesc;
	  if (showComment && !(showImageDate||showUpdateDate)) thumbdescoff+=thumbdesc/2;
	  if (!showComment && (showImageDate||showUpdateDate)) thumbdescoff+=thumbdesc/2;

      // Live carousel: images near the center are rendered by one worker thread per processor into
      // per-thread buffers and drawn straight onto g. Left-side workers take images before the
      // center and right-side workers the center and those after it, and each waits for the
      // workers painting before it, so images nearer the center are drawn last and end up on top.
      if (!prerend && mode==4)
      {
          {
        	// Nothing to draw without laid-out rows; paintDone is still set so the scroller
        	// thread's next repaint request goes through.
        	if (imagerects[currentcat]==null) {paintDone=true; return;}
        		m_ImagePanelScroll.getViewport().getViewPosition();
        		int vw=m_ImagePanelScroll.getViewport().getExtentSize().width;
        		int vh=m_ImagePanelScroll.getViewport().getExtentSize().height;

        		// Threading render code
        		int cpus=Runtime.getRuntime().availableProcessors();
        		boolean[] threads_done=new boolean[cpus];
        		Thread[] threads=new Thread[cpus];

        		// Renders its list of indices in order: computes each image's position and tilt,
        		// builds a resampled copy with a reflection from scrb into its buffer, waits for
        		// the workers with a lower paint order, then draws it scaled into its box.
        		class Worker implements Runnable
        		{
        			int thumbdescoff;
        			Graphics g;
        			int thread;
        			int[] picstopaint;
        			int rendered=0;
        			int paintorder=0;
        			Thread[] mythreads;
        			public Worker(int ithread,int ipicstopaint[],Graphics ig,int ithumbdescoff,int ipaintorder,Thread[]imythreads)
        			{
        				thumbdescoff=ithumbdescoff;
        				g=ig;
        				thread=ithread;
        				picstopaint=ipicstopaint;
        				paintorder=ipaintorder;
        				mythreads=imythreads;
        			}
        			@Override
        			public void run()
        			{
        				System.nanoTime();
        				try
        				{
        					for (int image:picstopaint)
        				{

        					if (imagerects==null || imagerects[currentcat]==null || image<0 || image>=imagerects[currentcat].length) continue;

        					Rectangle source=new Rectangle(imagerects[currentcat][image]);

                    // Source box: the thumbnail grown 8 pixels on each side plus the text band.
                    source.x-=8;
                    source.y-=8;
                    source.width+=16;
                    source.height+=thumbdescoff+16;

                    int dist=image-curCarouselImage;
                    int xpos=vw/2+(source.width+thumbdist)*dist;
                    xpos-=source.width/2;

                    // Position curve: within three slots of the center, a distance d is pulled in
                    // by d² plus |d|/6, both divided by 5% of the box height; beyond three slots
                    // images are placed past the three-slot point, spaced by height/2.5 per slot.
                    // Example: height 200, d 1 gives 1 - 0.1 - 0.017 = 0.883 box widths from the
                    // middle.
                    double divisor=source.getHeight()*0.05;
                    double disttocur=(double)(image-curCarouselImage);
                    disttocur-=jello;
                    double origdisttocur=disttocur;

                    double threestep=0;

                    double dddisttocur;
                    double ddisttocur;

                    boolean negdist=disttocur<0;
                    if (disttocur<3 && disttocur>-3)
                    {
                      dddisttocur=(disttocur/6)/divisor;
                      if (dddisttocur<0) dddisttocur=-dddisttocur;
                      ddisttocur=(disttocur*disttocur)/divisor;
                      disttocur=negdist?disttocur+ddisttocur+dddisttocur:disttocur-ddisttocur-dddisttocur;
                      threestep=source.width*disttocur;
                      xpos=(int)(vw/2.0+threestep-source.width/2.0+0.5);
                    }
                    else
                    {
                      double diff=disttocur<0?disttocur+3:disttocur-3;
                      dddisttocur=0.5/divisor;
                      if (dddisttocur<0) dddisttocur=-dddisttocur;
                      ddisttocur=9/divisor;
                      disttocur=negdist?-3+ddisttocur+dddisttocur:3-ddisttocur-dddisttocur;
                      threestep=source.width*disttocur;
                      // disttocur keeps growing slowly beyond three slots; below it becomes the
                      // tilt.
                      disttocur+=diff*(source.height/2000.0);

                      xpos=(int)(vw/2.0+threestep+diff*source.height/2.5-source.width/2.0+0.5);
                    }

                    // If carousel image is entirely outside the view - don't render
                    if (xpos+source.width<0 || xpos>vw) continue;

                		// The buffer is twice the box height: the image in the top half, its
                		// reflection in the bottom half.
                		if (bfr[thread]==null || bfr[thread].getWidth()!=source.width || bfr[thread].getHeight()!=source.height*2) bfr[thread]=new BufferedImage(source.width,source.height*2,BufferedImage.TYPE_INT_ARGB);

                		int[] sdata=((DataBufferInt) scrb.getRaster().getDataBuffer()).getData();
          	      	  int[] ddata=((DataBufferInt) bfr[thread].getRaster().getDataBuffer()).getData();
          	      	  int sw=source.width;
          	      	  int sh=source.height;
          	      	  int bw=scrb.getWidth();

          	      	  double xwidth=sw;
          	      	  double startyheight=sh;
          	      	  // From here on disttocur is the tilt of the image
          	      	  if (disttocur<0) disttocur=-disttocur;
          	      	  if (disttocur>3) disttocur=3;
          		        double stopyheight=sh-disttocur*10;

          		        double ydecreasestep=(startyheight-stopyheight)/xwidth;

          		        double curyheight=startyheight;

          		        // Images right of the center, and the center after a forward step, start
          		        // at the short edge; the others start at full height and shrink toward the
          		        // right.
          		        boolean reverse=false;
          		        if (dist>0) reverse=true;
          		        if (dist==0 && cardir) reverse=true;
          		        if (reverse)	// Flop the direction
          		        {
          		          curyheight=stopyheight;
          		          ydecreasestep=-ydecreasestep;
          		        }

          		        double opa=1;
          		        if (disttocur>0.1)
          		        {
          		          opa=1.2-disttocur*0.2;
          		          if (opa<0) continue;
          		          if (opa>1) opa=1;
          		        }

          		        double topa=opa-0.3;
          		        if (topa<0.5) topa=0.5;

          		        // The reflection starts at 70% brightness.
          		        topa=0.7;
          		        double ystep;
          		        double dopa;
          		        int desy;
          		        double dy;

          		        // Copy each column with the perspective height and draw its fading mirror image below it
          		        for (int x=0;x<sw;x++)
          		        {
          		          // Each column is resampled to curyheight rows, ystep source rows per
          		          // output row, walking upward from the bottom row; the column sits on the
          		          // bottom of the top half and the rows above it are cleared to
          		          // transparent.
          		          ystep=((double)sh)/curyheight;// y fraction in source per dest step
          		          dy=(double)sh;
          		          desy=sh;

          		          dopa=topa;

          		          int mdesy=(int)(dy+1.5);
          		          int soffs;
          		          int doffs;
          		          int sourcexx=source.x+x;
          		          while (dy>=0)
          		          {
          		            int y=(int)dy;
          		            double rd=dy-y;
          		            double ord=1-rd;

          				int alpha=255;
          				if (opa<1) alpha=(int)(opa*255);
          				soffs=(source.y+y)*bw+sourcexx;
        					// The row and the one above it are blended by the fractional row
        					// position, a vertical linear interpolation.
        					int val=sdata[soffs];
        					int val2=sdata[soffs-bw];

  								double r=rd*((val&0xff0000) >> 16)+ord*((val2&0xff0000) >> 16);
  								double g=rd*((val&0xff00) >> 8)+ord*((val2&0xff00) >> 8);
  								double b=rd*((val&0xff) >> 0)+ord*((val2&0xff) >> 0);
            				doffs=desy*sw+x;
            				if (doffs>=0 && doffs<ddata.length)
          		        		  ddata[doffs]=0xFF000000|((int)r<<16)|((int)g<<8)|((int)b);

          		            // The reflection darkens by 0.004 per row from 0.7, so it ends after
          		            // 175 rows.
          		            if (dopa<=0)
          		            {
          		            	dy-=ystep;
          		            	desy--;
          		            	mdesy++;
          		              continue;
          		            }

          		      			r=dopa*r;
          		      			g=dopa*g;
          		      			b=dopa*b;
          				alpha=(int)(dopa*255);
          				dopa-=0.004;
            				doffs=mdesy*sw+x;
            				if (doffs>=0 && doffs<ddata.length)
          						ddata[doffs]=0xFF000000|((int)r<<16)|((int)g<<8)|((int)b);

          		            dy-=ystep;
          		            desy--;
          		            mdesy++;
          		          }
          					while (desy>=0)
          					{
          				    int doffs2=desy*sw+x;
          				    if (doffs2>=0 && doffs2<ddata.length) ddata[doffs2]=0;
          						desy--;
          					}

          		          // The column height changes by the same amount every column, giving the
          		          // straight sloping edge.
          		          curyheight-=ydecreasestep;
          		        }

          						// Stretch effect
          						int drawwidth=source.width;
          						// 40 pixels narrower and shorter per unit of tilt, at least 40
          						// wide and 60 high.
          						drawwidth-=(int)(disttocur*40);
          						if (drawwidth<40) drawwidth=40;
          						int drawxoff=(source.width-drawwidth)/2;

          						int drawheight=source.height*2;
          						drawheight-=(int)(disttocur*40);
          						if (drawheight<60) drawheight=60;
          						int drawyoff=(source.height*2-drawheight)/6;

          						Rectangle car=new Rectangle();
          						car.x=xpos+drawxoff;
          						car.y=vh/2-source.height/2+drawyoff;
          						car.width=drawwidth;
          						car.height=drawheight;

          						// Zoom 1 + ((3 - tilt)³/27)/4: about 1.074 at tilt 1, 1.009 at
          						// tilt 2 and 1 at tilt 3.
          						double add_zoom=3-disttocur;
          						add_zoom=add_zoom*add_zoom*add_zoom;
          						add_zoom=add_zoom/27;
          				    add_zoom=add_zoom/4+1;	// 1.25 at the center

          				    double newwidth=car.width*add_zoom;
          				    double newheight=car.height*add_zoom;
          				    double widthd=newwidth-car.width;
          				    double heightd=newheight-car.height;
          				    car.height=(int)newheight;
          				    car.width=(int)newwidth;
          				    car.x-=(int)(widthd/2);	// Center
          				    car.y-=(int)(heightd/2);

          				    // carouselrects is written from several workers; Hashtable methods are
          				    // synchronized.
          				    carouselrects.put(image,car);

					Composite old=((Graphics2D)g).getComposite();
          				    // Images more than four slots away fade with alpha 1 - (d - 4)/8, 0.75
          				    // at six slots, and are skipped once alpha drops below 0.05, beyond
          				    // about 11.6 slots.
          				    if (origdisttocur<-4 || origdisttocur>4)
          				    {
          				    	float fdist=(float)origdisttocur;
          				    	if (fdist<0) fdist=-fdist;
          				    	float alpha=1-(fdist-4)/8;
          				    	if (alpha<0.05) continue;
          				    	((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,alpha));
          				    }

          				    if (paintorder>0)	// Wait for the threads that paint before this one
          				    {
          				    	for(int t=0;t<paintorder;t++)
          				    	{
          				    		if (mythreads[t]!=null)
          				    		{
          				    			mythreads[t].join();
          				    		}
          				    	}
          				    }

										threads_done[thread]=true;

                  	// The near-center image is drawn with bicubic interpolation, then the hint
                  	// goes back to bilinear.
                  	if (disttocur<0.1)
                  	{
                   	 	((Graphics2D)g).setRenderingHint(
	                      RenderingHints.KEY_INTERPOLATION,
	                            RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                  	}
                  	g.drawImage(bfr[thread],car.x,car.y,car.width,car.height,null);
										rendered++;
                  	if (disttocur<0.1)
                  	{
                      ((Graphics2D)g).setRenderingHint(
                        RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                  	}

                  	((Graphics2D)g).setComposite(old);
        				}
        				}
        				catch (Exception e)
        				{
        					RxLogWriter.LOG.catching(e);
        					threads_done[thread]=true;
        				}
        			}
        		}
        		Worker[] workers=new Worker[cpus];

        		if (bfr==null) bfr=new BufferedImage[cpus];

        		{
        			int npics=imagerects[currentcat].length;

        			carouselrects=new Hashtable<Integer,Rectangle>();

	                Rectangle source=new Rectangle(imagerects[currentcat][0]);
	                // Images drawn on each side: half the view width in thumbnail widths plus 6; a
	                // 1200-pixel view with 300-pixel thumbnails gives 8.
	                int fitsinview=vw/source.width/2+6;

        			int start=0;
        			int stop=npics;
        			if (stop>=start)
        			{
        				int hcpus=cpus/2;
        				// First half of cpus paints the images before the current one, the second half the current one and those after it
        				if (curCarouselImage>0)
        				{
        				  int startpic=curCarouselImage-fitsinview;
        				  int stoppic=curCarouselImage;
        				  if (startpic<0) startpic=0;

            				Thread[] mythreads=new Thread[hcpus];

        					// The left range is split evenly: center 10, 8 per side and 4
        					// processors give 2 left workers over images 2 to 9, the first with 2
        					// to 5 and the last with 6 to 9.
        					int range=stoppic-startpic;
        					int percpu=range/Math.max(1,hcpus);
        					if (percpu<1) percpu=1;
        					for (int i=0;i<hcpus;i++)
        					{
        						boolean last=false;

        						int threadstart=startpic+(percpu*i);
        						int threadstop=threadstart+percpu;
        						if (i==hcpus-1)		// Last part up to current
        						{
        							threadstop=curCarouselImage;
        						}
        						if (threadstop>=curCarouselImage)
        						{
        							threadstop=curCarouselImage;
        							last=true;
        						}

        						int threadrange=threadstop-threadstart;
        						int[] imagestopaint=new int[threadrange];
        						int ii=0;
        						for (int j=threadstart;j<threadstop;j++)
        						{
        							imagestopaint[ii]=j;
        							ii++;
        						}
        						workers[i]=new Worker(i,imagestopaint,g.create(),thumbdescoff,i,mythreads);
        						threads[i]=new Thread(workers[i]);
        						mythreads[i]=threads[i];
        						threads[i].start();
        						if (last) break;
        					}
        				}
        				{
        					int startpic=curCarouselImage;
	                int stoppic=curCarouselImage+fitsinview;
        					if (stoppic>npics) stoppic=npics;

          				int range=stoppic-startpic;
          				int percpu=range/Math.max(1,hcpus);

          				if (percpu<1) percpu=1;

          				Thread[] mythreads=new Thread[cpus-hcpus];

        				int startcpu=cpus-1;
        				// With fewer images than right-side workers, only as many workers as
        				// images are started.
        				if (percpu==1 && range<hcpus)
        				{
        					startcpu=hcpus+range-1;
        				}
        				// Right-side workers are made from the far end inward, and each reverses
        				// its list so far images are drawn before nearer ones.
        				for (int i=startcpu;i>=hcpus;i--)
          				{
          					boolean last=false;

          					int threadstart=startpic+(percpu*(i-hcpus));
          					if (i==hcpus)	// Last part starting at current
          					{
          							threadstart=curCarouselImage;
          					}
          					int threadstop=threadstart+percpu;
          					if (i==cpus-1)
          					{
          						threadstop=stoppic;
          					}
          					// The worker that reaches the center waits for every left-side thread
          					// before it starts.
          					if (threadstart<=curCarouselImage)
          					{
          						threadstart=curCarouselImage;
          						last=true;
          								for (int it=0;it<hcpus;it++)		// Wait for the first half to finish
          								{
          									if (threads[it]!=null)
          									{
          										try
          										{
          											threads[it].join();
          										}
          										catch (InterruptedException e1)
          										{
          										}
          									}
          								}
          					}
          					if (threadstop>stoppic) threadstop=stoppic;
          					int threadrange=threadstop-threadstart;
          					if (threadrange<1) threadrange=1;
          					int[] imagestopaint=new int[threadrange];
          					int ii=threadrange-1;
          					for (int j=threadstart;j<threadstop;j++)
          					{
          						imagestopaint[ii]=j;
          						ii--;
          					}
          					workers[i]=new Worker(i,imagestopaint,g.create(),thumbdescoff,cpus-1-i,mythreads);
          					threads[i]=new Thread(workers[i]);
          					mythreads[cpus-1-i]=threads[i];
          					threads[i].start();
          					if (last) break;
          				}
        				}
        				// The paint call returns only when every worker has finished.
        				try
        				{
        					for (int i1=0;i1<cpus;i1++)
        					{
        						if (threads[i1]!=null) threads[i1].join();
        					}
        				}
        				catch (Exception e1)
        				{
        					RxLogWriter.LOG.catching(e1);
        				}
        			}
        		}
		}
      paintDone=true;

	          return;
      }

      if (mode == 0) // Category overview
      {
        // Tile size fits five tiles and six gaps across the width, capped by the height, and the
        // visible tiles are centered. Example: w 1000, gap 40, h 600 give tiles of (1000-240)/5 =
        // 152, and with 3 visible, xoff = (1000-80-536)/2+40 = 232.
        int visibleCats=0;
        if ((m_Parent.m_ShowCats&1)>0) visibleCats++;
        if ((m_Parent.m_ShowCats&2)>0) visibleCats++;
        if ((m_Parent.m_ShowCats&4)>0) visibleCats++;
        if ((m_Parent.m_ShowCats&8)>0) visibleCats++;
        if ((m_Parent.m_ShowCats&16)>0) visibleCats++;
        int cd=m_Parent.m_isDR?20:40;			// Spacing between the categories
        int cw=(w-6*cd)/5;
        if (cw>h-cd*2) cw=h-cd*2;
        int xoff=(w-2*cd-(cw*visibleCats+(visibleCats-1)*cd))/2+cd;
        int yoff=(h-cw)/2-20;

        Rectangle selRec=null;

		  int visibleCount=-1;
		  for (int i=0;i<5;i++)
		  {
			    if ((m_Parent.m_ShowCats&(1<<i))==0) continue;
			    visibleCount++;

        catrects[i]=new Rectangle(xoff+visibleCount*cw+visibleCount*cd,yoff,cw,cw);
        // The image is drawn into a square 6 pixels larger than the tile on every side.
        Rectangle inner=new Rectangle(xoff+visibleCount*cw+visibleCount*cd-6,yoff-6,cw+12,cw+12);

        if (pics[i]==null || pics[i].isEmpty())
        {
          g2.setColor(Color.BLACK);
          g2.setStroke(new BasicStroke(5));
          g2.drawRoundRect(xoff+visibleCount*cw+visibleCount*cd-4,yoff-4,cw+8,cw+8,30,30);
        }
        else
        {
	      // Cursors are clamped here as the list may be shorter than at the last hover.
	      if (catcurs[i]>=pics[i].size()) catcurs[i]=pics[i].size()-1;
    	  if (catcurspre[i]>=pics[i].size()) catcurspre[i]=pics[i].size()-1;

    	  // During a blend the tile draws the previous image and lays the new one over it at
    	  // catcurscroll·10% opacity.
    	  int centerIndex = (catcurscroll>=0 && hasmouse[i])?
    			  			catcurspre [i] :
    			  			catcurs [i];

       	  BufferedImage bi=pics[i].get(centerIndex).getImageThumbnail();
          if (bi==null) bi=pics[i].get(catcurs[i]).getDisplayImage(true);
          if (bi!=null)
          {
        	int jumpoffset=0;
			if (catcurscroll>=0 && hasmouse[i])
			{
				int steph=(inner.height+10)/10;
				if (catcurs[i] > catcurspre[i])
				{
					jumpoffset=-(steph*catcurscroll);
				}
				else
				{
					jumpoffset=steph*catcurscroll;
				}
			}

          bi=pics[i].get(centerIndex).getImageThumbnail();
          if (bi==null) bi=pics[i].get(centerIndex).getDisplayImage(true);
          if (bi!=null)
          {
            int pw=bi.getWidth(null);
            int ph=bi.getHeight(null);
            int xoff2=0;
            int yoff2=0;
            int w2=pw;
            int h2=ph;
            // Crop the centered square of the image
            if (pw<=ph)
            {
              xoff2=0; h2=pw; yoff2=(ph-pw)/2;
            }
            else
            {
              yoff2=0; w2=ph; xoff2=(pw-ph)/2;
            }
				g2.drawImage(bi,inner.x,inner.y,inner.x+inner.width+1,inner.y+inner.height+1,
		                xoff2,yoff2,xoff2+w2,yoff2+h2,null);

            drawPatches(new Rectangle(
        	xoff+visibleCount*cw+visibleCount*cd-10+10,
        	yoff-10+10,
        	cw+20,
        	cw+20),g2,pics[i].get(centerIndex));

            if (catcurscroll>0 && hasmouse[i])
            {
          		Composite oldc=g2.getComposite();
          		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.1f*catcurscroll));
                bi=pics[i].get(catcurs[i]).getImageThumbnail();
                if (bi==null) bi=pics[i].get(catcurs[i]).getDisplayImage(true);
                if (bi!=null)
                {
	              pw=bi.getWidth(null);
	              ph=bi.getHeight(null);
	              xoff2=0;
	              yoff2=0;
	              w2=pw;
	              h2=ph;
	              if (pw<=ph)
	              {
	                xoff2=0; h2=pw; yoff2=(ph-pw)/2;
	              }
	              else
	              {
	                yoff2=0; w2=ph; xoff2=(pw-ph)/2;
	              }
	              g2.drawImage(bi,inner.x,inner.y,inner.x+inner.width+1,inner.y+inner.height+1,
	                  xoff2,yoff2,xoff2+w2,yoff2+h2,null);

	             drawPatches(new Rectangle(
	          	xoff+visibleCount*cw+visibleCount*cd-10+10,
	          	yoff-10+10,
	          	cw+20,
	          	cw+20),g2,pics[i].get(catcurs[i]));
                }
       		  g2.setComposite(oldc);
            }
          }
          // The hovered tile's bounds are kept and its blue frame drawn after all tiles, so no
          // later tile paints over it.
          if (hasmouse[i])
          {
            g2.setColor(getBackground());
            g2.setStroke(new BasicStroke(8));
            g2.drawRoundRect(xoff+visibleCount*cw+visibleCount*cd-10,yoff-10,cw+20,cw+20,34,34);
            selRec=new Rectangle(xoff+visibleCount*cw+visibleCount*cd-10,yoff-10,cw+20,cw+20);
          }
          else
          {
            g2.setColor(getBackground());
            g2.setStroke(new BasicStroke(8));
            g2.drawRoundRect(xoff+visibleCount*cw+visibleCount*cd-10,yoff-10,cw+20,cw+20,34,34);
          }
          g2.setStroke(new BasicStroke(3));

          GradientPaint gp=new GradientPaint(xoff+visibleCount*cw+visibleCount*cd,yoff,new Color(255,255,255,64),
              xoff+visibleCount*cw+visibleCount*cd,yoff+cw/2,new Color(0,0,0,64));
          Paint oldp=g2.getPaint();
          g2.setPaint(gp);
          g2.drawRoundRect(xoff+visibleCount*cw+visibleCount*cd-6,yoff-6,cw+12,cw+12,30,30);
          g2.setPaint(oldp);
          }
        }
        // Translucent caption plate under the tile, then the category name drawn twice, black 1
        // pixel lower right, as a shadow behind the white text.
        g2.setColor(new Color(0,0,0,64));
        g2.fillRoundRect(inner.x,inner.y+inner.height+11,inner.width+1,38,28,28);

        g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD,14f));
        int fw=g2.getFontMetrics().stringWidth(catnames[i]);
        g2.setColor(Color.BLACK);
        g2.drawString(catnames[i],xoff+visibleCount*cw+visibleCount*cd+(cw-fw)/2+1,yoff+cw+31+1);
        g2.setColor(Color.WHITE);
        g2.drawString(catnames[i],xoff+visibleCount*cw+visibleCount*cd+(cw-fw)/2,yoff+cw+31);

        g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
        g2.setColor(Color.LIGHT_GRAY);
	        if (empties[i])
	        {
       		String noi=ResImg.L_BROWSER_NO_IMAGES;
        	fw=g2.getFontMetrics().stringWidth(noi);
	        	g2.drawString(noi,xoff+visibleCount*cw+visibleCount*cd+(cw-fw)/2,yoff+cw+50);
	        }
	        else
	        {
					String nums=""+pics[i].size();
					fw=g2.getFontMetrics().stringWidth(nums);
	        	g2.drawString(nums,xoff+visibleCount*cw+visibleCount*cd+cw-fw-10,yoff+cw+50);

					int fw2=g2.getFontMetrics().stringWidth(minmaxdates[i]);
					// The date range is shown only if it fits next to the count with 24 pixels to
					// spare; otherwise only the text before the first "-".
					if (fw2+fw+24<cw)
	      	 		g2.drawString(minmaxdates[i],xoff+visibleCount*cw+visibleCount*cd+10,yoff+cw+50);
        	else
          {
          	String[] stripped=minmaxdates[i].split("-");
  	      	g2.drawString(stripped[0],xoff+visibleCount*cw+visibleCount*cd+10,yoff+cw+50);
          }
	        }
		  }
      if (selRec!=null)
      {
      g2.setColor(new Color(196,207,230));
      g2.setStroke(new BasicStroke(5));
      g2.drawRoundRect(selRec.x,selRec.y,selRec.width,selRec.height,34,34);
      }
    } // End of category overview
      // List, grid and strip painting; the carousel prerender also goes through here.
      if (mode>=1)
      {
        for (int cat=0;cat<maxcats;cat++)
        {
        if ((intramode || mode<2 || cat==currentcat) && pics[cat]!=null && !pics[cat].isEmpty() && imagerects[cat]!=null)
        {
			boolean expanded=true;
			if (mode==1 || (mode==2 && intramode))
			{
				expanded=expandedcats[cat];
			}
    		if (mode==1 || intramode)
    		{
	    		// Heading band top: 108 pixels above the first row, or 47 above it with small
	    		// headings.
	    		int catyoff=imagerects[cat][0].y-100-8;
	    		if (showSmallHeadings) catyoff+=61;
	        Color headerc=getBackground();
	        // Background lightened by 10 per channel, a channel above 255 becoming 245.
	        int hr=headerc.getRed()+10;if (hr>255) hr=245;
	        int hg=headerc.getGreen()+10;if (hg>255) hg=245;
	        int hb=headerc.getBlue()+10;if (hb>255) hb=245;
	        headerc=new Color(hr,hg,hb);
	        g2.setColor(headerc);
	   		  if (showSmallHeadings)
	   		  {
	   			g2.drawLine(0,catyoff+7,getWidth(),catyoff+2);
	   		  }
	   		  else
	   		  {
	    	        g2.fillRect(0,catyoff+8,getWidth(),80);
	   		  }
	        {
          	Color linec=getBackground();
          	linec=new Color(linec.getRed()-10,linec.getGreen()-10,linec.getBlue()-10);
          	g2.setColor(linec);
          	g2.setStroke(new BasicStroke(1));

        		  BufferedImage bi=pics[cat].get(0).getImageThumbnail();
        		  if (bi==null) bi=pics[cat].get(0).getDisplayImage(true);

        		  if (!showSmallHeadings)
						{
              if (bi!=null)
              {
                int pw=bi.getWidth(null);
                int ph=bi.getHeight(null);
                int xoff2=0;
                int yoff2=0;
                int w2=pw;
                int h2=ph;
                if (pw<=ph)
                {
                  xoff2=0; h2=pw; yoff2=(ph-pw)/2;
                }
                else
                {
                  yoff2=0; w2=ph; xoff2=(pw-ph)/2;
                }
								// The cached heading icon is rebuilt when the first image's
								// hashCode differs from the stored one.
								BufferedImage cached=catthumbcache.get(pics[cat].get(0).getImageID());
          				if (cached!=null && !m_CatThumbHashCache.get(pics[cat].get(0).getImageID()).equals(bi.hashCode()))
          				{
          					cached=null;
          				}
                if (cached==null)
                {
									cached =(BufferedImage)createImage(55,55);
                  Graphics2D cg=cached.createGraphics();
                  cg.setRenderingHint(
                    RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                  cg.drawImage(bi,0,0,
                      55,
                      55,
                      xoff2,yoff2,xoff2+w2,yoff2+h2,null);
                  cg.dispose();
									catthumbcache.put(new Integer(pics[cat].get(0).getImageID()),cached);
									m_CatThumbHashCache.put(new Integer(pics[cat].get(0).getImageID()),bi.hashCode());

                }

                g2.drawImage(cached,18,19+catyoff,null);
              }

  	          g2.setColor(headerc);
  	          g2.setStroke(new BasicStroke(8));
            	g2.drawRoundRect(16,17+catyoff,60,60,20,20);
            	if (oncatheader[cat])
            	{
  	            g2.setColor(new Color(255,255,255,20));
  	            g2.setStroke(new BasicStroke(6));
  	            g2.drawRoundRect(16,17+catyoff,60,60,20,20);
  	            g2.setColor(new Color(255,255,255,40));
	              g2.setStroke(new BasicStroke(4));
  	            g2.drawRoundRect(17,17+catyoff+1,58,58,20,20);
            	}
	            g2.setStroke(new BasicStroke(3));
	            Paint oldp=g2.getPaint();
	            // Expanded and collapsed headings draw the icon's inner frame with opposite
	            // gradient directions and fill shades.
	            if (expanded)
	            {
	            	g2.setColor(new Color(0,0,0,20));
	            	g2.fillRoundRect(22,23+catyoff,48,48,16,16);
	            	GradientPaint gp=new GradientPaint(20,21+catyoff,new Color(0,0,0,86),
            			72,21+catyoff+52,new Color(255,255,255,86));
	            	g2.setPaint(gp);
            		g2.drawRoundRect(20,21+catyoff,52,52,16,16);
	            }
	            else
	            {
	            	g2.setColor(new Color(255,255,255,20));
	            	g2.fillRoundRect(22,23+catyoff,48,48,16,16);
	            	GradientPaint gp=new GradientPaint(20,21+catyoff,new Color(255,255,255,86),
	            			72,21+catyoff+52,new Color(0,0,0,86));
	            	g2.setPaint(gp);
	            	g2.drawRoundRect(20,21+catyoff,52,52,16,16);
	            }
        			g2.setPaint(oldp);
					  }

	        g2.setFont(RomexisLookAndFeel.getMediumFont());
	        if (m_Dark)
	        	g2.setColor(Color.WHITE);
	        else
	        	g2.setColor(Color.BLACK);
        		  g2.drawString(catnames[cat],showSmallHeadings?20:90,(showSmallHeadings?35:45)+catyoff-3);
	        int chw=g2.getFontMetrics().stringWidth(catnames[cat]);
		    if (m_Dark)
		    	g2.setColor(Color.LIGHT_GRAY);
		    else
		    	g2.setColor(Color.DARK_GRAY);

			String nums=""+pics[cat].size();

			g2.drawString(minmaxdates[cat]+", "+nums+" "+(pics[cat].size()>1?ResImg.L_BROWSER_COUNT_IMAGES:ResImg.L_BROWSER_COUNT_IMAGE),
		        (showSmallHeadings?chw+40:90),(showSmallHeadings?35:65)+catyoff-3);
	        }
    		}

	       	if (expanded && imagerects!=null && imagerects[cat]!=null)
	       	{
          g2.setStroke(new BasicStroke(5));
			  int c=0;
			  for (Rectangle rec:imagerects[cat])
			  {
				  if (rec==null) break;

                  if (UITools.isMac())
                  {
                      float fsize=RomexisLookAndFeel.getFont().getSize2D();
                      g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD,fsize-4));
                  }
                  else
                  {
                      g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
                  }
				  // Stops when there are more rectangles than images in the list.
				  if (pics[cat].size()<=c) break;
				  CDecodedImage cdi=pics[cat].get(c);
       		Color bgl=getBackground();

       		int nred=cdi.isSelected()? bgl.getRed()+5:bgl.getRed()+10;
       		int ngreen=cdi.isSelected()? bgl.getGreen()+7: bgl.getGreen()+10;
       		int nblue=cdi.isSelected()? bgl.getBlue()+9 :bgl.getBlue()+10;

       		if (nred>255) nred=255;
       		if (ngreen>255) ngreen=255;
       		if (nblue>255) nblue=255;

       		Color nbgl=new Color(nred,ngreen,nblue);
       		g2.setColor(nbgl);

				  Image bi=cdi.getImageThumbnail();
        if (bi==null) bi=cdi.getDisplayImage(true);
        // Missing preview: in viewer installations a preview is built from the raw image and kept
        // as the thumbnail; otherwise, or if that gives nothing, the no-preview icon is used.
        if (bi==null)
        {
        if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)&&cdi.getRawImage()!=null)
        {
        	bi=ImageTools.createPreviewImage(cdi.getCImage());
        	{
        		cdi.setImageThumbnail((BufferedImage)bi);
        	}
        }

        if (bi==null)
        	bi=getNoPreviewImage(cdi);
        }
        if (bi==null) {c++;continue;}
                {
                    int pw=bi.getWidth(null);
                    int ph=bi.getHeight(null);

                    // Scale the thumbnail to fit the rectangle, keeping the aspect ratio
                    int sxoff=0,syoff=0;
                    int sw=pw;
                    int sh=ph;

                    if (pw<=ph)
                    {
                    sh=rec.height+1;
                    double redux=(double)sh/ph;
                    sw=(int)(pw*redux+0.5);

                    syoff=0; sxoff=(rec.width-sw)/2;
                    }
                    else
                    {
                    sw=rec.width+1;
                    double redux=(double)sw/pw;
                    sh=(int)(ph*redux+0.5);
                    if (sh>rec.height+1)
                    {
                    	sh=rec.height+1;
                    	redux=(double)sh/ph;
                    	sw=(int)(pw*redux+0.5);

                      syoff=0; sxoff=(rec.width-sw)/2;
                    }
                      else
                      {
                    sxoff=0; syoff=(rec.height-sh)/2;
                      }
                    }

   					BufferedImage cached=thumbcache.get(cdi.getImageID());
   					BufferedImage zcached=thumbzoomcache.get(cdi.getImageID());
    					{
          				// A cached thumbnail is rebuilt when the source image's hashCode differs
          				// from the stored one or its size no longer fits; the image type icons are
          				// drawn into both sizes.
          				if (cached!=null && !m_ThumbHashCache.get((cdi.getImageID())).equals(bi.hashCode()))
          				{
          					cached=null;
          				}

            			if (cached==null || cached.getWidth()!=sw || cached.getHeight()!=sh)
              			if (sw>0 && sh>0)
              			{
          				cached=new BufferedImage(sw,sh,BufferedImage.TYPE_INT_ARGB);
                  Graphics2D cg=cached.createGraphics();
                  cg.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                  cg.drawImage(bi,0,0,sw,sh,null);
                  cg.dispose();
                  ImageTools.createImageTypeIconsToThumbnails(cdi,sw,sh,cached,cdi.getCImage(),true);
          			  thumbcache.put(new Integer(cdi.getImageID()),cached);
          				m_ThumbHashCache.put(new Integer(cdi.getImageID()),bi.hashCode());

          				// A 110% copy for the hovered thumbnail.
          				zcached=new BufferedImage((int)(sw*1.1),(int)(sh*1.1),BufferedImage.TYPE_INT_ARGB);
          				cg=zcached.createGraphics();
          				cg.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
          				cg.drawImage(bi,0,0,(int)(sw*1.1),(int)(sh*1.1),null);
          				cg.dispose();
          				ImageTools.createImageTypeIconsToThumbnails(cdi,(int)(sw*1.1),(int)(sh*1.1),zcached,cdi.getCImage(),true);
          				thumbzoomcache.put(new Integer(cdi.getImageID()),zcached);
              			}
    					}
                						// The hovered image, and every image during the prerender,
                						// uses the enlarged copy centered over the normal
                						// position; a 216-wide thumbnail moves 10 pixels left.
                						if (!prerend && (c!=currentedit || cat!=currenteditcat))
                						{
                							g2.drawImage(cached,rec.x+sxoff,rec.y+syoff, null);
                						}
                						else
                						{
                							// Zoomed thumbnail for the one under editing
                							int offx=(int)((sw*1.1-sw)/2);
                							int offy=(int)((sh*1.1-sh)/2);
                      	g2.drawImage(zcached,rec.x+sxoff-offx,rec.y+syoff-offy,null);
                						}

                    	g2.setStroke(new BasicStroke(1));
						// Selection frame: 3 pixels around the thumbnail in basic mode; in
						// advanced mode 5 pixels around it including the text band.
						if (cdi.isSelected())
						{
       		g2.setColor(LAFConstants.CTA_BLUE);
       		if (m_BasicMode)
       		{
       			g2.drawRoundRect(rec.x-3, rec.y-3, rec.width+6, rec.height+6,4,4);
				}
       		else
       		{
       			g2.drawRoundRect(rec.x-5, rec.y-5, rec.width+9, rec.height+thumbdescoff+9,4,4);
       		}

						}
						else
						{
       		if (m_BasicMode)
			{
           		g2.setColor(Color.GRAY);
				if (!prerend && c==currentedit && cat==currenteditcat)
				{
				// Edit box disabled
				}
           	}

			else
           	{
    	   		g2.setStroke(new BasicStroke(1));
    	   		g2.setColor(new Color(74,74,74));
				if (!prerend && c==currentedit && cat==currenteditcat)
				{
				// Edit box disabled
				}
           	}
						}

						String date=cdi.getImageDateTime();

						int descoff=0;
						// With any date shown the comment moves 16 pixels down to make room for
						// it.
						if (showUpdateDate || showImageDate) descoff+=16;

						if (m_Dark)
							g2.setColor(Color.LIGHT_GRAY);
						else
							g2.setColor(Color.DARK_GRAY);

       	        String updated=cdi.getCImage().getUpdatedDateTime();
       	        // A blank updated date counts as absent.
       	        if (updated!=null && updated.trim().length()<1)
       	        {
       	        	updated=null;
       	        }

       	        float fsize=RomexisLookAndFeel.getFont().getSize2D();
				g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD,fsize-3));
       	        int fw2=g2.getFontMetrics().stringWidth(date);
       	        // Both dates at the two ends when they fit side by side, otherwise only the image
       	        // date centered; only the updated date, centered, when the image date is off.
       	        if (updated!=null && showUpdateDate)
       	        {
	       	        if (showImageDate)
	       	        {
	                    int fw=g2.getFontMetrics().stringWidth(updated);
	    	            if (fw+fw2<rec.width)
	    	            {
							g2.drawString(date,rec.x,rec.y+rec.height+16);
							g2.drawString(updated,rec.x+rec.width-fw,rec.y+rec.height+16);
	    	            }
	    	            else
	    	            {
	                        int xoff=(rec.width-fw2)/2;
	       	             	g2.drawString(date,rec.x+xoff,rec.y+rec.height+16);
	    	            }
	       	        }
	       	        else
	       	        {
	                    int fw=g2.getFontMetrics().stringWidth(updated);
	                    int xoff=(rec.width-fw)/2;
	                    g2.drawString(updated,rec.x+xoff,rec.y+rec.height+16);
	       	        }
       	        }
       	        else if (showImageDate)
       	        {
                    int xoff=(rec.width-fw2)/2;
       	             	g2.drawString(date,rec.x+xoff,rec.y+rec.height+16);
       	        }

       	        if (showEvaluation)
       	        {
       	        // Evaluation text goes top-left on a translucent plate; the tooth sites go
       	        // top-right the same way.
       	        String eval=cdi.getEvaluationText();
       			if (eval!=null && eval.trim().length()>0)
       			{
       				g2.getFontMetrics().stringWidth(eval);
       				Rectangle2D rec2d=g2.getFontMetrics().getStringBounds(eval,g2);

      				Composite old=g2.getComposite();
      				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.5f));
       				g2.setColor(Color.DARK_GRAY);
       				g2.fillRoundRect(rec.x-3, rec.y-2-1,(int)rec2d.getWidth()+6, (int)rec2d.getHeight()+1,10,10);
       		        g2.setComposite(old);

       				g2.setColor(Color.LIGHT_GRAY);
       		        g2.drawString(eval,rec.x,rec.y+9);
       			}
       	        }

       	        if (showToothSites)
       	        {
       	        	ToothMask tm;
       	        	// Tooth string built with the tooth numbering setting, default 2 in veterinary
       	        	// installations and 0 otherwise, which also use the child tooth mask.
       	        	if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET))
       	        	{
   						tm=new ToothMask(cdi.getCImage().getImageInfo().getToothMask(),
   								cdi.getCImage().getImageInfo().getToothMaskChild());
   					}
   					else
   					{
   						tm=new ToothMask(cdi.getCImage().getImageInfo().getToothMask());
   					}

       		String qstr = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)
            				? tm.makeQuadString(RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM,2))
            			    : tm.makeQuadString(RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM,0));
       		if (qstr!=null && qstr.trim().length()>0)
       		{
       			int fw=g2.getFontMetrics().stringWidth(qstr);
       			Rectangle2D rec2d=g2.getFontMetrics().getStringBounds(qstr,g2);

            		Composite old=g2.getComposite();
   					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.5f));
   		   			if (m_Dark)
   		   				g2.setColor(Color.DARK_GRAY);
   		   			else
   		   				g2.setColor(Color.BLACK);
       				g2.fillRoundRect(rec.x+rec.width-fw-3, rec.y-2-1,(int)rec2d.getWidth()+6, (int)rec2d.getHeight()+1,10,10);
   		        	g2.setComposite(old);

  					g2.setColor(Color.LIGHT_GRAY);
       				g2.drawString(qstr,rec.x+rec.width-fw,rec.y+9);
  				}
       	        }

       	        String comment=cdi.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS);

       	        if (m_Dark)
       	        	g2.setColor(Color.WHITE);
       	        else
       	        	g2.setColor(Color.BLACK);
       	        if (showComment)
       	        {
       	        if (comment!=null)
       	        {
       	        	g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));

       	        	int fw=g2.getFontMetrics().stringWidth(comment);
       	        	int offx=(rec.width-fw)/2;
       	        	// A too long comment is drawn from the left edge and only when the current
       	        	// clip overlaps its area.
       	        	if (offx<0)
       	        	{
       	        		offx=0;

       	        		Shape oldc=g2.getClip();
       	          	  Rectangle newclip=new Rectangle(rec.x,rec.y,rec.width,rec.height+22+descoff);
       	          	  if (oldc!=null && oldc.intersects(newclip))
       	          	  {
    	          		  g2.setClip(newclip); // Too long comment is cut at the thumbnail's width
       	          		  g2.drawString(comment,rec.x+offx,rec.y+rec.height+18+descoff);
       	          		  g2.setClip(oldc);
       	          	  }
       	        	}
       	        	else
       	        	{
       	        		g2.drawString(comment,rec.x+offx,rec.y+rec.height+18+descoff);
       	        	}
       	        }
       	        else if (!prerend && c==currentedit && cat==currenteditcat)
        {		// Draw a "add comment" -text if its under editing
            		g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));

            		String s = ResImg.L_BROWSER_ADD_COMMENT;

            		Color c1=getBackground();
            		int hr=c1.getRed()+10;if (hr>255) hr=245;
            		int hg=c1.getGreen()+10;if (hg>255) hg=245;
            		int hb=c1.getBlue()+10;if (hb>255) hb=245;
            		c1=new Color(hr,hg,hb);

                    // Fade from the header color towards white
                    Color c2=Color.WHITE;
                    int max=10;
                    // Step n of 10 mixes (10-n)/10 of the header color with n/10 white: at step 5
                    // a header value of 60 gives (5·60 + 5·255)/10 = 157.
                    int f1=max-m_AddCommentFadeCount;
                    int f2=m_AddCommentFadeCount;

                    int red=(f1*c1.getRed()+f2*c2.getRed())/max;
                    int green=(f1*c1.getGreen()+f2*c2.getGreen())/max;
                    int blue=(f1*c1.getBlue()+f2*c2.getBlue())/max;

                    if (red>255) red=255;
                    if (green>255) green=255;
                    if (blue>255) blue=255;

                    Color fade=new Color(red,green,blue);

            		g2.setColor(fade);

            		int fw=g2.getFontMetrics().stringWidth(s);
            		int offx=(rec.width-fw)/2;
            		g2.drawString(s,rec.x+offx,rec.y+rec.height+18+descoff);
            }
       	        }

          	c++;
          	}
			}
	      }
        }
        }
      }
  }

	// Draws the small marker badges (stack, archived, study, diagnosis, subtype, jaw, scan and tooth
	// indicators) stacked down the top-left corner of an image thumbnail.
	private void drawPatches(Rectangle rec, Graphics2D g2, CDecodedImage cdi) {
		// Each badge drawn moves the next one 24 pixels down; the stack, archive and study badges
		// do not need the CImage, the remaining ones return early without it.
		if (!showPatches)
			return;
		int patchoffsety = rec.y + 2;
		int patchoffsetx = rec.x + 2;
		g2.setStroke(new BasicStroke(2));
		// stack-image
		if (cdi.getShowStackFigure()) {
			g2.setColor(new Color(128, 128, 128, 148));
			g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
			g2.setColor(new Color(0, 0, 0, 148));
			g2.drawOval(patchoffsetx, patchoffsety, 20, 20);
			g2.drawLine(patchoffsetx + 5, patchoffsety + 0 + 6, patchoffsetx
					+ 5 + 10, patchoffsety + 0 + 6);
			g2.drawLine(patchoffsetx + 5, patchoffsety + 4 + 6, patchoffsetx
					+ 5 + 10, patchoffsety + 4 + 6);
			g2.drawLine(patchoffsetx + 5, patchoffsety + 8 + 6, patchoffsetx
					+ 5 + 10, patchoffsety + 8 + 6);
			patchoffsety += 24;
		}
		// archive image
		if (cdi.isArchived()) {
			g2.setColor(new Color(128, 128, 128, 148));
			g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
			g2.setColor(new Color(0, 0, 0, 148));
			g2.drawOval(patchoffsetx, patchoffsety, 20, 20);
			g2.drawLine(patchoffsetx + 5, patchoffsety + 8, patchoffsetx + 5,
					patchoffsety + 5 + 7);
			g2.drawLine(patchoffsetx + 5 + 10, patchoffsety + 8, patchoffsetx
					+ 5 + 10, patchoffsety + 5 + 7);
			g2.drawOval(patchoffsetx + 5, patchoffsety + 4, 10, 4);
			g2.drawOval(patchoffsetx + 5, patchoffsety + 2 + 10, 10, 4);
			patchoffsety += 24;
		}
		// study image
		if (cdi.getIsInStudy()) {
			g2.setColor(new Color(128, 128, 128, 148));
			g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
			g2.setColor(new Color(0, 0, 0, 148));
			g2.drawOval(patchoffsetx, patchoffsety, 20, 20);
			g2.drawRect(patchoffsetx + 5, patchoffsety + 5, 4, 4);
			g2.drawRect(patchoffsetx + 5 + 6, patchoffsety + 5, 4, 4);
			g2.drawRect(patchoffsetx + 5, patchoffsety + 6 + 5, 4, 4);
			g2.drawRect(patchoffsetx + 5 + 6, patchoffsety + 6 + 5, 4, 4);
			patchoffsety += 24;
		}
		// diagnose
		CImage cimage = cdi.getCImage();
		if (cimage == null )
			return;
		if (cimage.getDiagnose() != null && cimage.getDiagnose().trim().length()>0) {
			g2.setColor(new Color(128, 128, 128, 148));
			g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
			g2.setColor(new Color(0, 0, 0, 148));
			g2.drawOval(patchoffsetx, patchoffsety, 20, 20);
			Font oldf = g2.getFont();
			g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD,
					11.0f));
			g2.setColor(new Color(0, 0, 0, 120));
			g2.drawString("AB", patchoffsetx + 3, patchoffsety + 14);
			g2.drawString("AB", patchoffsetx + 4, patchoffsety + 14);
			g2.setFont(oldf);
			patchoffsety += 24;
		}
		// teeth image
		if (cimage.getImageSubType() == 120) {
			g2.setColor(new Color(128, 128, 128, 148));
			g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
			g2.setColor(new Color(0, 0, 0, 148));
			g2.drawOval(patchoffsetx, patchoffsety, 20, 20);
			Font oldf = g2.getFont();
			g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD,
					11.0f));
			g2.setColor(new Color(0, 0, 0, 120));
			g2.drawString("T", patchoffsetx + 7, patchoffsety + 14);
			g2.drawString("T", patchoffsetx + 8, patchoffsety + 14);
			g2.setFont(oldf);
			patchoffsety += 24;
		}
		// jaws segmentation
		if (cimage.hasSegmentedJaws()) {
			g2.setColor(new Color(128, 128, 128, 148));
			g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
			g2.setColor(new Color(0, 0, 0, 148));
			g2.drawOval(patchoffsetx, patchoffsety, 20, 20);
			Font oldf = g2.getFont();
			g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD,
					11.0f));
			g2.setColor(new Color(0, 0, 0, 120));
			g2.drawString("4D", patchoffsetx + 3, patchoffsety + 14);
			g2.drawString("4D", patchoffsetx + 4, patchoffsety + 14);
			g2.setFont(oldf);
			patchoffsety += 24;
		}
		// intra oral scans
		if (cimage.hasIOScans()) {
			g2.setColor(new Color(128, 128, 128, 148));
			g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
			g2.setColor(new Color(0, 0, 0, 148));
			g2.drawOval(patchoffsetx, patchoffsety, 20, 20);
			Font oldf = g2.getFont();
			g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD,
					11.0f));
			g2.setColor(new Color(0, 0, 0, 120));
			g2.drawString("IO", patchoffsetx + 5, patchoffsety + 14);
			g2.drawString("IO", patchoffsetx + 6, patchoffsety + 14);
			g2.setFont(oldf);
			patchoffsety += 24;
		}
		// teeth segmentation
		if (cimage.hasSegmentedTooth()) {
			g2.setColor(new Color(128, 128, 128, 148));
			g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
			g2.setColor(new Color(0, 0, 0, 148));
			g2.drawOval(patchoffsetx, patchoffsety, 20, 20);
			Font oldf = g2.getFont();
			g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD,
					11.0f));
			g2.setColor(new Color(0, 0, 0, 80));
			ImageIcon icon = ResImg.loadIcon("small_tooth.png");
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
			g2.drawImage(icon.getImage(), patchoffsetx + 4, patchoffsety+4, null);
			g2.setFont(oldf);
			patchoffsety += 24;
		}
	}

	/**
	 * Only stores the flag; heading sizes change at the next setMode.
	 */
	public void showSmallHeadings(boolean val) {
		this.showSmallHeadings = val;
	}

}
