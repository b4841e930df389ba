package belsatec.ui;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.JPanel;
import javax.swing.Scrollable;

import belsatec.imodule.IRxApplication;
import ralradex.tools.RxLogWriter;
import sellemex.types.CDecodedImage;
import sellemex.types.ImgContext;

import solmetra.types.CPatient;

/**
 * Shows the patient's images sorted into categories.
 * <p> The visible images can be filtered by image date.
 */
public class ImageBrowserPanel extends JPanel implements Scrollable {


    int mode = 1;
    Rectangle[][] imagerects = new Rectangle[9][];
    int thumbheight = 152;//pixels
    int thumbdist = 31;//pixels
    int thumbdesc = 36;//pixels
    int currentcat = -1;
    /** Basic mode: the volume, case and attachment categories are not built */
    boolean m_BasicMode = true;

    IRxApplication m_App;
    Dimension m_MinimumSize;


    ImgContext m_ImgContext;

    /* main categories (currentcat)
     *  0 = Panoramic
     *  1 = CBCT
     *  2 = Cephalometric
     *  3 = Photo
     *  4 = IntraOral
     *  5 = Volume   only used in advanced mode
     *  6 = Case     only used in advanced mode
     *  7 = Attachments   only used in advanced mode
     */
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

    // intraoral sub-category lists
    ArrayList<CDecodedImage> intraOtherImages;
    ArrayList<CDecodedImage> intraPeriapicalImages;
    ArrayList<CDecodedImage> intraBitewingImages;


    Dimension largesize = null;

    boolean prerend = false;
    boolean cardir = false;


    /**
     * Volatile so that a write from one thread is seen by readers on other threads.
     */
    volatile boolean paintDone = true;
    int curCarouselImage = 0;//current carousel Pos
    int prevCarouselImage = 0;

    double jello = 0.0;
    /**
     * Computed once from the defaults, 152 + 31 + 36 = 219. It does not follow later changes to
     * these fields.
     */
    int maxUnitIncrement = thumbheight + thumbdist + thumbdesc;


    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation,
                                          int direction) {
        return 20;
    }


    @Override
    public Dimension getPreferredSize() {
        // Until largesize is set, a 999 x 999 placeholder is reported.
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
     * The width follows the viewport, so only vertical scrolling occurs.
     */
    @Override
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // m_MinimumSize must be set before the first page scroll. For example, a height of 600
        // scrolls by 300.
        return m_MinimumSize.height / 2;
    }


    /**
     * When a filter exists, filterImages rebuilds the lists a second time and then filters them.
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
     * Stacked versions of the pan and CBCT lists, needed for navigating through the stacked images.
     * */
    ArrayList<Object> panImagesStacked = new ArrayList<Object>();
    private ArrayList<Object> m_cbctImagesStacked = new ArrayList<Object>();
    LinkedList<Integer> m_DateFilter;

    /**
     * Basic mode leaves the volume, case and attachment lists untouched, so they can still be
     * null.
     */
    private void createImageLists(ImgContext imgContext) {
        panImages = new ArrayList<CDecodedImage>();
        panImages.addAll(imgContext.getImages(1));

        //Stack Smart Pano Images in Arraylist
        panImagesStacked = new ArrayList<Object>();
        ArrayList<CDecodedImage> panImagesOnlyStackMiddle = new ArrayList<CDecodedImage>();

        // After this step panImages keeps only the middle image of each stack, while
        // panImagesStacked holds the full stacks for navigation.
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
                // Type 9 images of subtype 130 are cases and all others are attachments. Type 12
                // images are also added to the cases.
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


        // These sub-category lists are created empty on every rebuild.
        intraOtherImages = new ArrayList<CDecodedImage>();
        intraPeriapicalImages = new ArrayList<CDecodedImage>();
        intraBitewingImages = new ArrayList<CDecodedImage>();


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

    public void updateIntraNavigatorSelection(LinkedList<CDecodedImage> intraSel) {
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
     * The date list must not be null. Each call rebuilds every list from m_ImgContext before
     * filtering, so filters replace each other instead of narrowing the previous result. An empty
     * list removes every image.
     */
    public ArrayList<CDecodedImage>[] filterImages(LinkedList<Integer> okdates) {
        createImageLists(m_ImgContext);
        ArrayList<CDecodedImage>[] pics;

        // Indices here differ from currentcat: 5 to 7 are the intraoral sub-categories, and
        // volume, case and attachments move to 8 to 10, which exist only in advanced mode.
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
            // for-each over the same list would throw ConcurrentModificationException.
            ArrayList<CDecodedImage> remove = new ArrayList<CDecodedImage>();
            if (pics[i] != null && !pics[i].isEmpty()) {
                for (CDecodedImage cdi : pics[i]) {
                    Integer cdidate = new Integer(cdi.getImageInfo().getImageDate());
                    if (!okdates.contains(cdidate)) remove.add(cdi);
                }
                // Removal is in place, so the panel's own category lists are filtered too. The
                // stacked pan and CBCT lists are left untouched.
                for (CDecodedImage cdi : remove)
                    pics[i].remove(cdi);
            }
        }


        // Old thumbnail rectangles are dropped so that setMode lays out only the filtered images.
        imagerects = new Rectangle[9][];
        setMode(mode);


        // Stored only after filtering, so setImages can re-apply it when new images arrive.
        m_DateFilter = okdates;
        return pics;
    }


}
