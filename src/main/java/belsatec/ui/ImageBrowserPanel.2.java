package belsatec.ui;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.RxDialog;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.iclient.IImagingServices;
import sellemex.types.CDecodedImage;

/**
 * Scrollable panel that browses a patient's images by category. Display flags and the current
 * selection live here, while sort mode, visible categories and default view are kept on m_Parent.
 * The options popup reads from both.
 */
public class ImageBrowserPanel extends JPanel implements Scrollable {

    IImgOverviewListener m_ImgOverviewListener;
    IRxApplication m_App;
    ImgOverviewPanel2 m_Parent;

    /**
     * Order matters. Entries 0-4 match bits 1, 2, 4, 8 and 16 of m_ShowCats and default-view modes
     * 6-10. Only those first five appear in the menus below.
     */
    public static String[] catnames1 = new String[] {
        RxText.L_PANORAMIC, RxText.L_CBCT + " 2D",
        RxText.L_CEPHALOMETRIC, RxText.L_PHOTO, RxText.L_INTRAORAL, "3D Volumes",
        "CAD/CAM Cases", "Attachments", "3D Surfaces"
    };

    /**
     * Normal popup menu
     */
    protected void showBrowserOptionsOld(Component invoker, int x, int y, boolean onimage) {
        // The popup is rebuilt on every call, so each item starts from the current state of this
        // panel and m_Parent.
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
        // A sort mode outside 0-3 leaves no sort item selected.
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
        // These items share no ButtonGroup, so clicking the selected one deselects it. The
        // isSelected guard makes that click leave the sort mode unchanged.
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
        // Each checkbox shows one bit of m_ShowCats, e.g. a value of 5 (1 + 4) ticks sc1 and sc3.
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
        // Rebuilds the whole mask from the five boxes, e.g. sc2 and sc5 ticked gives 2 + 16 = 18.
        // Bits above 16 in the old value are not carried into the new one.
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
        // Radio order d1-d11 matches m_DefaultMode 0-10. d7-d11 are the per-category grid views
        // for catnames1[0..4].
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
        // A default mode outside 0-10 leaves no item selected.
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
        // Unlike sorting, the default view is written straight to the field with no setter.
        // Nothing is refreshed now; the value only matters when the default view is next applied.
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
        // d5 and d6 are left out in DR mode. If m_DefaultMode is 4 or 5 there, the selected item
        // is simply not shown.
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
        // Menu order differs from the s-numbering: evaluation (s8) is listed before the intraoral
        // navigator (s5).
        show.add(s8);
        show.add(s5);
        show.add(s9);
        options.add(show);
        options.add(s6);
        options.add(s10);
        // In DR mode these three options are hidden but keep their current values.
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
        // Each display flag is followed by setMode with the unchanged mode so the view is rebuilt
        // with the new flag.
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
        s5.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                showIntraNavigator = s5.isSelected();
                setMode(mode);
                // The navigator changes the layout, so setMode runs once now and again after
                // events already queued on the event thread. invalidate then marks the panel for
                // the next layout pass.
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
        // Only the flag is stored. This option does not change what is drawn, so no setMode call
        // follows.
        s12.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                keepOpenWhenCapturing = s12.isSelected();
            }
        });
        // In DR mode the image is handed to the imaging services instead of the overview listener.
        final JMenuItem viewi = new JMenuItem(m_Parent.m_isDR?"View in 2D Imaging Module":ResImg.L_BROWSER_VIEW);
        viewi.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                try {
                    ArrayList<CDecodedImage>[] pics = getPics();
                    // currenteditcat selects the category list and currentedit the index within
                    // it. Any exception here, including -1 or an index out of range, makes the
                    // action do nothing.
                    CDecodedImage cdimage = (CDecodedImage) pics[currenteditcat].get(currentedit);
                    // Taken before the hand-off and kept final so the deferred cache removal below
                    // can use it.
                    final Integer id = new Integer(cdimage.getImageID());
                    if (m_ImgOverviewListener != null && cdimage != null) {
                        // For image type 1, currentedit also indexes panImagesStacked. When it is
                        // in range, the stacked entry is opened instead of cdimage.
                        if (cdimage.getImageType() == 1) {
                            if (currentedit < panImagesStacked.size()) {
                                if (m_Parent.m_isDR) {
                                    IImagingServices is = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
                                    is.setSelectedWithImage((CDecodedImage) panImagesStacked.get(currentedit),true);
                                } else {
                                    m_ImgOverviewListener.imageDblClicked(panImagesStacked.get(currentedit));
                                }
                            } else {
                                if (m_Parent.m_isDR) {
                                    IImagingServices is = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
                                    is.setSelectedWithImage((CDecodedImage) cdimage,true);
                                } else {
                                    m_ImgOverviewListener.imageDblClicked(cdimage);
                                }
                            }
                        } else {
                            if (m_Parent.m_isDR) {
                                IImagingServices is = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
                                is.setSelectedWithImage((CDecodedImage) cdimage,true);
                            } else {
                                m_ImgOverviewListener.imageDblClicked(cdimage);
                            }
                        }
                        // Removing the thumbnail from the cache is deferred until after the open
                        // request has been dispatched.
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                removeThumbCache(id);
                            }
                        });
                        // Runs the same follow-up as a double click on the image.
                        onDoubleClick();
                    }
                } catch (Exception e) {
                }
            }
        });
        // The label shows the action that the next click will take.
        final JMenuItem showp = new JMenuItem(showProperties ? ResImg.L_BROWSER_HIDE_PROPERTIES : ResImg.L_BROWSER_SHOW_PROPERTIES);
        showp.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                // Only hiding does work here: the dialog's position is saved in
                // m_ManPopX/m_ManPopY before it is disposed. Showing just sets the flag and opens
                // nothing.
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

        // Both indices start at -1 and stay there until an image is picked. Without a selection
        // the two image actions are greyed out.
        if ((currentedit >= 0) && (currenteditcat >= 0)) {
            viewi.setEnabled(true);
            showp.setEnabled(true);

        } else {
            viewi.setEnabled(false);
            showp.setEnabled(false);

        }

		// Image actions are added only when the click was on an image and mode is not 0. In that
		// case they are the first group in the menu.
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
        // Reset is always offered, whatever was clicked.
        JMenuItem defaults = new JMenuItem(ResImg.L_BROWSER_RESET_TO_DEFAULTS);
        defaults.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                resetToDefaults();
            }
        });
        menu.add(defaults);
        menu.show(invoker, x, y);
    }

    /**
     * Non-null only while the properties dialog is open. It is cleared when hidden from the popup.
     */
    RxDialog m_PropertiesDialog;

    /**
     * Last on-screen position of the properties dialog, saved when it is hidden.
     */
    public int m_ManPopX, m_ManPopY;

    /**
     * Passed back unchanged to setMode by the option toggles so that only the display flags
     * change.
     */
    int mode = 1;
    /**
     * Index into the category list chosen by currenteditcat; -1 means no image selected.
     */
    int currentedit = -1;
    int currenteditcat = -1;

    boolean showToothSites = true;
    boolean showImageDate = true;
    boolean showEvaluation = true;
    boolean showPatches = true;
    boolean showSmallHeadings = true;
    boolean showUpdateDate = true;
    boolean showComment = true;
    boolean showIntraNavigator = false;
    boolean showIntraCategories = true;
    boolean closeOnDoubleClick = true;
    boolean showZoomAnimation = true;
    boolean keepOpenWhenCapturing = true;
    /**
     * Toggled by the popup. When it is false, an open properties dialog is closed there.
     */
    boolean showProperties = true;

    /**
     * Entries for image type 1, indexed by currentedit when opened from the popup.
     */
    ArrayList<Object> panImagesStacked = new ArrayList<Object>();
}
