package renvitec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JPanel;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.STLSplitter;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.ui.IntraNavigatorState;
import belsatec.uikit.RxDialog;
import renvitec.module.XRayModule;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;

import evronia.iclient.IDentalRecordServices;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CTemplate;
import sellemex.types.ImgContext;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

/**
 * Print editor dialog: arranges images, header and footer objects on pages
 * and keeps the page thumbnails up to date while the layout changes.
 */
public final class ImgPrintEditor 
	extends RxDialog 
	implements IImgOverviewListener, IFontChangeListener, IPrintImage {

    private Frame m_Owner;
    private Device m_ClientWS;
    private IBaseProxy m_BaseProxy;
    private IImagingProxy m_ImagingProxy;
    private IDentalRecordServices m_DentalRecordServices;
    private IntraNavigatorState m_IntraNavigatorState;
    private IRxApplication m_App;
    private ImgOverviewPanel2 m_OverviewPopup;
    private ImgContext m_ImgContext;
    private MainImageFrame m_MainImageFrame;
    private XRayModule m_Module;
    private CPatient m_CPatient;
    private CUser m_CUser;
    private AbstractButton m_ButtonShowOverview;


    protected double m_PageWidth = 297;
    protected double m_PageHeight = 210;
    private int m_PageSize = 2;
    private int m_Orientation = 1;
    protected double m_TopMargin = 10; // mm
    protected double m_BottomMargin = 10; // mm
    protected double m_LeftMargin = 10; // mm
    protected double m_RightMargin = 10; // mm
    protected double m_HeaderHeight = 25.4; // mm
    protected double m_FooterHeight = 25.4; // mm
    protected boolean m_ShowHeader = true;
    protected boolean m_ShowFooter = true;
    private boolean m_EditableHeader = false;
    private boolean m_EditableFooter = false;
    protected boolean m_DICOMMode;

    protected LinkedList<LayoutObject> m_Layout = new LinkedList<LayoutObject>();

    JPanel m_PagesPanel;

    protected EditorPane editorPane;

    public LayoutObject header1;
    public LayoutObject header2;
    public LayoutObject header3;
    public LayoutObject footer1;
    public LayoutObject footer2;
    public LayoutObject footer3;
    private STLSplitter m_STLSplitter;
    private boolean m_SmileDesign;

    /**
     * Builds the editor and seeds the layout from one of three sources: the explicit cdimages list
     * if it is non-empty, an empty layout with the overview shown if the main frame has no images,
     * or otherwise the images currently shown in the main frame. Header and footer objects are
     * always added afterwards, and the thumbnail poller and page-key dispatcher are started last.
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

        // DICOM mode uses a 254x355.6 mm page with 10 mm header and footer heights and no footer.
        // Otherwise A4 landscape is used with 25.4 mm header and footer heights. These values
        // override the field initialisers.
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

        // The overview strip takes its height from m_MinimumSize, prefers a width of 1000 and may
        // stretch to 2000.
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
        m_OverviewPopup.clearImages();

        createGUI();

        Dimension scrd = m_Owner.getSize();
        Rectangle scrb = new Rectangle(0, 0, scrd.width, scrd.height);

        m_ImagesArranged = false;

        if (m_ImgContext != null) {
            if (m_ImgContext.imagesLoaded()) {
                m_OverviewPopup.setImages(m_ImgContext, true);
            }
        }


        if (cdimages != null && !cdimages.isEmpty()) {
            int inc = 0;
            for (CDecodedImage cdi : cdimages) {
                LayoutObject lo = new LayoutObject(cdi, this);
                lo.m_ShowAnnotations = m_MainImageFrame.isShowAnnotations();
                lo.m_ShowMeasurements = m_MainImageFrame.isShowMesurements();
                // Each incoming image is offset by 30 more than the previous one in both
                // directions (0, 30, 60, ...), in the same units as the margins, so the images do
                // not lie exactly on top of each other.
                lo.m_X += inc;
                lo.m_Y += inc;
                // The crop defaults to the whole image and is replaced only when cropping is
                // enabled and a crop rectangle exists.
                lo.m_CropRec = new Rectangle2D.Double(0, 0, cdi.getWidth(), cdi.getHeight());
                if (cdi.imageCropEnabled()) {
                    Rectangle rect = cdi.getImageCrop();
                    if (rect != null) {
                        lo.m_CropRec = new Rectangle2D.Double(rect.x, rect.y, rect.getWidth(), rect.getHeight());
                    }
                }
                // Position is checked against the objects already placed, before this object is
                // added.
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

            Dimension dim = m_MainImageFrame.m_ImagePanel.getSize();
            // Printable area ratio times panel height/width. For A4 with the defaults,
            // (297-20)/(210-50.8) = 277/159.2 ≈ 1.74. A 1000x500 panel gives 1.74*0.5 ≈ 0.87. In
            // study mode the template default is used instead.
            double aspectRatio = ((double) (m_PageWidth - m_LeftMargin - m_RightMargin))
                    / ((double) (m_PageHeight - m_FooterHeight - m_HeaderHeight))
                    * ((double) dim.height / (double) dim.width);
            if (m_MainImageFrame.isInStudyMode())
                aspectRatio = CTemplate.getDefaultAspectRatio();

            LinkedList<CDecodedImage> images = new LinkedList<CDecodedImage>();
            for (CDecodedImage cdi : m_MainImageFrame.getImageList()) {
                if (cdi != null)
                    images.add(cdi);
            }

            int numImageTypes = CDecodedImage.getNumImageTypes(images);
            double maxPixelSize = m_MainImageFrame.getMaxPixelSize_mm();
            // When more than one image type is present, -1 is passed instead of a common pixel
            // size.
            if (numImageTypes > 1)
                maxPixelSize = -1;

            boolean hidden = false;
            ImageControl maximized = null;
            // maximized ends up as the last control that is showing, and hidden records whether
            // any control was not showing.
            for (ImageControl ctrl : m_MainImageFrame.m_ImageControls) {
                if (!ctrl.isShowing()) {
                    hidden = true;
                    continue;
                }
                maximized = ctrl;
            }


            // Only when every control is showing is the whole frame arranged and m_ImagesArranged
            // set. Otherwise only the last visible image is handled as if double-clicked. If no
            // control is showing, nothing is placed.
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

        // The subtraction removes the three header and three footer objects added just above, so
        // the count covers only the other layout objects present before readLayouts runs.
        RxLogWriter.LOG.debug("ImgPrintEditor:incoming images:" + (m_Layout.size() - 6));

        readLayouts();

        // Background poller with a 2 s period that compares the layout against a cloned snapshot.
        // It runs only while not printing and while the pages panel is showing, and it exits only
        // through an exception, normally an interrupt.
        thumbUpdater = new Thread(new Runnable() {
            public void run() {
                boolean diff;
                try {
                    while (true) {
                        if (!m_IsPrinting && m_PagesPanel.isShowing()) {
                            if (lastlist == null) {
                                lastlist = new LinkedList<LayoutObject>();
                                for (LayoutObject lo : m_Layout) {
                                    lastlist.add((LayoutObject) lo.clone());
                                }
                            }

                            diff = checkForLayoutChanges();

                            // A change seen during a drop or after cancellation is taken into the
                            // snapshot without scheduling a thumbnail update, and any pending
                            // waiter is interrupted.
                            if (diff && (editorPane.m_Dropping || cancelUpdateFlag)) {
                                if (updateWaiter != null) updateWaiter.interrupt();
                                updateWaiter = null;
                                diff = false;
                                lastlist = new LinkedList<LayoutObject>();
                                for (LayoutObject lo : m_Layout) {
                                    lastlist.add((LayoutObject) lo.clone());
                                }
                            }

                            // The snapshot is refreshed on every detected change, so the next poll
                            // reports a difference only if the layout changed again.
                            if (diff) {
                                lastlist = new LinkedList<LayoutObject>();
                                for (LayoutObject lo : m_Layout) {
                                    lastlist.add((LayoutObject) lo.clone());
                                }

                                waitingToUpdateFlag = true;

                                // At most one waiter runs at a time. Further changes only keep
                                // waitingToUpdateFlag set, which postpones the existing waiter.
                                if (updateWaiter == null) {
                                    updateWaiter = new Thread(new Runnable() {
                                        public void run() {
                                            try {
                                                // Wait until the layout stops changing, unless cancelled
                                                while (true) {
                                                    if (cancelUpdateFlag) {
                                                        updateWaiter = null;
                                                        return;
                                                    }
                                                    // The flag is cleared by a poll that finds no
                                                    // change, so the thumbnail is redrawn only after the
                                                    // layout has stayed unchanged for a full 2 s poll.
                                                    if (!waitingToUpdateFlag) {
                                                        break;
                                                    }
                                                    Thread.sleep(1000);
                                                }
                                                try {
                                                    updateCurrentThumbnail();
                                                } catch (Exception exx) {
                                                    RxLogWriter.LOG.error(exx);
                                                    // m_Painting is reset so a failed update does not
                                                    // leave the editor pane marked as painting.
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
                                // A poll that finds no change releases a waiting updateWaiter.
                                waitingToUpdateFlag = false;
                            }
                        }
                        Thread.sleep(2000L);
                    }

                } catch (Exception e) {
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

			// The loop runs over a copy, so text objects added to m_Layout during the loop do not
			// disturb the iteration and are never visited themselves.
			LinkedList<LayoutObject> curObjects = 
				new LinkedList<LayoutObject>(m_Layout);
			for (LayoutObject origObj : curObjects) {
				CDecodedImage cdimage = origObj.m_Image;

				if (cdimage != null) {
					CImage cimage = cdimage.getCImage();
					String diag = getRadiologicalFindings(cimage);
					
					// Whitespace-only findings are skipped.
					if (diag != null && diag.trim().length() > 0) {
						LayoutObject textObj = 
							addCustomTextLayoutObject(diag);

						// The text box is centred horizontally on the image. For an image at x=10
						// with width 100 and a text box of width 40, the box gets 10+50-20 = 40.
						textObj.m_X = (origObj.m_X 
								+ (origObj.m_Width / 2.0)
								- (textObj.m_Width / 2.0));
						// The text box sits one fifth of the image height below the image's top
						// edge.
						textObj.m_Y = (origObj.m_Y 
								+ origObj.m_Height / 5.0);
					}
				}
			}
		} catch (Exception e) {
			// An exception stops the loop, so images later in the layout get no findings box.
			RxLogWriter.LOG.error(
					"ImgPrintEditor: addRadiologicalFindingsToLayout: "
							+ "exception: ", e);
			RxLogWriter.LOG.catching(e);
		}
    }
    
    boolean m_ImagesArranged = false;


    Thread thumbUpdater;

    /**
     * These flags are shared between the dialog, the poller and the waiter threads, so they are
     * volatile.
     */
    volatile boolean waitingToUpdateFlag = false;
    volatile boolean cancelUpdateFlag = false;
    Thread updateWaiter;

    /**
     * Deep snapshot of m_Layout made with clone(), so later edits to the live objects show up as
     * differences.
     */
    LinkedList<LayoutObject> lastlist;

    /**
     * Compares the layout with the snapshot by position using LayoutObject.equals. A different
     * size, or a reordering of otherwise equal objects, counts as a change. Before the first
     * snapshot exists the result is always false.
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
     * Read by the poller thread, which pauses thumbnail checks while this is set.
     */
    public volatile boolean m_IsPrinting = false;



    /**
     * Replaces the three header objects. Old ones are removed from m_Layout first, so repeated
     * calls never leave duplicates. The new ones are appended at the end of m_Layout. Afterwards
     * header1..3 are never null.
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

            header1 = new LayoutObject(null, this);
            header2 = new LayoutObject(null, this);
            header3 = new LayoutObject(null, this);

            m_Layout.add(header1);
            m_Layout.add(header2);
            m_Layout.add(header3);

            //Header 1
            header1.m_TextBoxContents = new int[]{11, 0, 13, 0, 12};
            header1.m_CustomTexts = new String[]{",", "", "", "ID", ""};
            header1.m_TextBoxLineBreaks = new boolean[]{false, false, true, false, false};
            header1.m_TextBoxPos = new int[]{2, 2, 2, 2, 2};
            header1.m_Font = header1.m_Font.deriveFont(Font.PLAIN, 10f);
            header1.m_Background = null;
            header1.m_Foreground = Color.WHITE;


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
            header1.m_TextBoxPos = new int[]{2};

            //Header 2
            header2.m_TextBoxContents = new int[]{11, 0, 13, 0, 12};
            header2.m_CustomTexts = new String[]{"", "DOB:", "", "ID:", " "};
            header2.m_TextBoxLineBreaks = new boolean[]{true, false, true, false, false};
            header2.m_TextBoxPos = new int[]{12, 12, 12, 12, 12};
            header2.m_Font = header2.m_Font.deriveFont(Font.BOLD, 16f);
            header2.m_Background = null;

            //Header 3
            header3.m_TextBoxContents[0] = 14;
            header3.m_TextBoxPos = new int[]{4};

            header1.m_Editable = m_EditableHeader;
            header2.m_Editable = m_EditableHeader;
            header3.m_Editable = m_EditableHeader;
        }

        // Slot numbers 1..3 are assigned in both modes and map to the left, middle and right
        // thirds used by resizeHeaderAndFooter.
        header1.m_HeaderPos = 1;
        header2.m_HeaderPos = 2;
        header3.m_HeaderPos = 3;
    }

    /**
     * Like resetHeader, this always recreates footer1..3 and appends them to m_Layout, even in
     * DICOM mode, where m_ShowFooter is set to false.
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

            footer1.m_TextBoxContents[0] = 16;

            footer1.m_Editable = m_EditableFooter;
            footer2.m_Editable = m_EditableFooter;
            footer3.m_Editable = m_EditableFooter;
        }

        footer1.m_FooterPos = 1;
        footer2.m_FooterPos = 2;
        footer3.m_FooterPos = 3;

    }

    /**
     * Splits the printable width into three equal slots for headers and footers. For A4 each slot
     * is (297-10-10)/3 ≈ 92.33 mm wide. For the DICOM page it is (254-20)/3 = 78 mm.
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
            // Footers sit directly above the bottom margin. On A4 this is 210-10-25.4 = 174.6 mm
            // from the top. On the DICOM page it is 355.6-10-10 = 335.6 mm.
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


}
