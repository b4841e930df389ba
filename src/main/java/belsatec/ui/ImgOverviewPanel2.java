/*
 * Builds and drives a patient image browser: a button bar, a thumbnail browser or a sortable
 * table, an intraoral navigator, a tooth-range filter and a date filter column, with extra cards
 * for studies, radiology and attachments. setImages takes an ImgContext, splits its images by type
 * code and stacks related pan and CBCT slices. It then rebuilds the date checkboxes, refreshes the
 * table, category counts and side panels, and reapplies the date filter. Selection is kept as a
 * flag on each CDecodedImage, mirrored between table, thumbnail panel and navigator, and reported
 * to the IImgOverviewListener. View settings are packed into a hex bit string saved as a per-user
 * global setting, and create_GUI must run first because it builds every component the other
 * methods use.
 */
package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.tools.UsageTrackingTools;
import belsatec.types.ImgLoader;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;
import belsatec.uikit.UITools;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;

import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.tools.ReslicerSliceComparator;
import sellemex.tools.SmartPanLayerComparator;
import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.Study;

import solmetra.iclient.IPatientModule;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Person;

/**
 * Tooth-range selections come back here through IIntraNavigatorListener, because create_GUI
 * registers this instance with the tooth panel; navigatorSelectionChanged then narrows the table
 * and thumbnails to the chosen images.
 */
public class ImgOverviewPanel2 extends RxPanel implements IIntraNavigatorListener{
	/**
	 * Tab positions used as card numbers: setImages writes the image and study counts into the
	 * first two tab titles, and the Overview and Studies buttons pass these values to cardShow.
	 */
	private static final int IDX_OVERVIEW = 0;
	private static final int IDX_STUDY = IDX_OVERVIEW+1;
	private static final int IDX_RADIOLOGY = IDX_STUDY+1;
	private final Frame m_Parent;
	private final ArrayList<CDecodedImage> m_EmptyList = new ArrayList<CDecodedImage>();
	private JPanel m_IntraPanel; 
	private IntraNavigatorPanel m_IntraNavigatorPanel;
	/**
	 * Handed to the intra navigator when the lazy placeholder in create_GUI first builds it;
	 * showPopupMenu shows nothing while it is null.
	 */
	private IntraNavigatorState m_IntraNavigatorState;
	private ImgContext m_ImgContext;
	private JPanel m_StudyButtonPanel;

	private StudySelectionPanel m_StudyPanel;
	private ImgComparePanel m_ImgComparePanel;
	private JPanel m_IntraBorder;
	private JPanel m_TabButtonPanel;
	private JPanel m_OverviewPanel;

	JToggleButton m_ButtonBrowse;
	JToggleButton m_ButtonStudies;
	JToggleButton m_ButtonRadiology;
	JToggleButton m_ButtonAttachments;
	private JComponent m_PanPanel;
	private JComponent m_CBCTPanel;
	private JComponent m_CephPanel;
	private JComponent m_PhotoPanel;
	private JComponent m_OtherPanel;

	private ButtonGroup m_CatGroup;
	private JToggleButton m_ButtonCatVolumes;
	private JToggleButton m_ButtonCatStudies;
	private JToggleButton m_ButtonPan;
	private JToggleButton m_ButtonCBCT;
	private JToggleButton m_ButtonCeph;
	private JToggleButton m_ButtonPhoto;
	private JToggleButton m_ButtonOther;
	private JToggleButton m_ButtonIntra;
	private JToggleButton m_ButtonCategories;
	private JToggleButton m_ButtonAllImages;
	private JToggleButton m_ButtonGrid;
	private JToggleButton m_ButtonFilmstrip;
	private JToggleButton m_ButtonCarousel;
	private JToggleButton m_ButtonTable;
	private JToggleButton m_ButtonTeeth;
	private JToggleButton m_ButtonDates;
	private JToggleButton m_ButtonSettings;
	private JToggleButton m_ButtonPrev;
	private JToggleButton m_ButtonNext;

	private JButton m_ButtonViewSelected;
	private JButton m_ButtonViewStudy;
	private JButton m_ButtonDeleteStudy;
	private JButton m_ButtonClear;
	private JButton m_ButtonRefresh;
	private JButton m_ButtonExpand;
	
	private JButton m_ButtonViewCategories;

	private ImageBrowserPanel m_ImagePanel;
	private RxTable m_ImageTable;
	public IAttachmentPanel m_AttachmentPanel;
	JScrollPane m_ImageTableScroll;
	private JPanel m_MainPanel;
	private JScrollPane m_ImagePanelScroll;
	private JSlider m_SliderScale;
	private	ChangeListener m_SliderChangeListener;
	private JLabel m_LabelCategory;
	private JTabbedPane m_TabbedPane;
	private CardLayout m_CardLayout;
	private JPanel m_CardPanel;
	private JLabel m_SelectedLabel;
	private JLabel m_SelectedLabelStudy;
	protected JPanel m_DatePanel;
	protected JPanel m_ToothPanel;
	protected ToothRangePanel m_ToothRangePanel;
	private JPanel m_DatesPanel;
	private JPanel m_ButtonPanel;
	/**
	 * Checkboxes of the date column, both year rows and date rows but not the all-dates box; it is
	 * null until the first updateDates, and getDateCheckPanel appends to it.
	 */
	private LinkedList<JCheckBox> m_DateChecks;
	/**
	 * Shared by reference with ImageBrowserPanel; create_GUI sets its height to 206 or 306, and
	 * getMinimumSize only ever raises it.
	 */
	protected final Dimension m_MinimumSize = new Dimension();
	/**
	 * Receives selection, double click, export, move, delete and refresh requests; several table
	 * handlers call it without a null check, so those paths need it set.
	 */
	private IImgOverviewListener m_ImgOverviewListener; 
	private IRxApplication m_App;
	private IImagingProxy m_ImagingProxy;

	private int m_LastWidth = -1;

	/**
	 * Fixed width of the date column; create_GUI uses it for the column's minimum, preferred and
	 * maximum width so the box layout never stretches it.
	 */
	public static int m_DatePanelWidth = 90;

	/**
	 * Sort code 0 to 3: codes 0 and 1 sort by model column 1 (exposure date), 2 and 3 by column 2
	 * (updated date); even codes sort ascending and odd codes descending. Saved in bits 16 to 19
	 * of the settings word.
	 */
	public int m_SortMode = 1;
	/**
	 * Bitmask of visible category buttons as setShowCats reads it: 1 pan, 2 CBCT 2D, 4 ceph, 8
	 * photo, 0x10 intra, so 0x1f shows all five. Saved in bits 20 to 26.
	 */
	public int m_ShowCats = 0x1f;
	/**
	 * Default browser mode: 0 categories, 1 table, 2 all images, 4 filmstrip, 5 carousel, and any
	 * other value grid. From 6 upward it also picks category m_DefaultMode-6 after a reset. Saved
	 * from bit 27 upward.
	 */
	int m_DefaultMode = 1;

	protected boolean m_isPrintEditor = false;

	protected boolean m_isDR = false;

	/**
	 * Set by clearImages so that the next setImages picks a starting category once and then clears
	 * the flag.
	 */
	public boolean m_Resetted = false;

	/**
	 * With category buttons on, the Pan, CBCT, Ceph, Photo and Intra toggles are shown and
	 * prev/next hidden; with them off it is the other way round, and wider spacers are used.
	 */
	public boolean m_CatButtons = true;

	/**
	 * Default order inside smart pan stacks; it is static because the static stacking helpers use
	 * it.
	 */
	static SmartPanLayerComparator m_SmartPanLayerComparator =
		new SmartPanLayerComparator();

	ArrayList<CDecodedImage> panImages;
	ArrayList<CDecodedImage> cbctImages;
	/**
	 * Holds the type 3 list from the last setImages; the navigator receives it, and the viewer
	 * branch of the reset category choice reads it.
	 */
	ArrayList<CDecodedImage> intraImages;
	ArrayList<CDecodedImage> otherImages;
	ArrayList<CDecodedImage> cephImages;
	ArrayList<CDecodedImage> photoImages;
	ArrayList<CDecodedImage> intraOtherImages; 
	ArrayList<CDecodedImage> intraPeriapicalImages;
	ArrayList<CDecodedImage> intraBitewingImages;

	/**
	 * Same as the full constructor, but with no attachment panel and smile-design mode off.
	 */
	public ImgOverviewPanel2(
			IRxApplication app,
			IntraNavigatorState intraNavigatorState,
			IImgOverviewListener imgOverviewListener,
			JPanel radiologyModule,
			boolean isXrayModule, boolean isPrintEditor) {
		this(app, intraNavigatorState, imgOverviewListener, radiologyModule, null, isXrayModule, isPrintEditor, false);
	}

	/**
	 * m_App, the proxy and the listener are set before create_GUI because it reads them. The print
	 * editor and viewer overrides run after it because they write into the m_ImagePanel it
	 * creates. isXrayModule false means DR mode, which gets a compare panel but no filmstrip,
	 * carousel, tooth, date or expand buttons.
	 */
	public ImgOverviewPanel2(
			IRxApplication app,
			IntraNavigatorState intraNavigatorState,
			IImgOverviewListener imgOverviewListener,
			JPanel radiologyModule,
			IAttachmentPanel attachmentPanel,
			boolean isXrayModule, boolean isPrintEditor, boolean isSmileDesign) {
		super(0, null);
		m_App = app;
		m_ImagingProxy = m_App.getImagingProxy();
		m_Parent = m_App.getMainFrame();
		m_ImgOverviewListener = imgOverviewListener;
		m_isPrintEditor = isPrintEditor;
		m_isDR = !isXrayModule;
		m_AttachmentPanel = attachmentPanel;
		create_GUI(intraNavigatorState, isXrayModule, isPrintEditor, radiologyModule);
		// The print editor starts in all-images mode (2), keeps the browser open on double click
		// and hides the intra navigator and intra categories.
		if (isPrintEditor) {
			m_DefaultMode = 2;
			m_ImagePanel.mode = m_DefaultMode;
			m_ButtonFilmstrip.setSelected(false);
			m_ImagePanel.closeOnDoubleClick = false;
			m_ImagePanel.showIntraNavigator = false;
			m_ImagePanel.showIntraCategories = false;
		}
		// Smile design shows only the photo category (mask 8); selecting photo and calling onShow
		// are deferred to the event queue so they run after construction has returned.
		if (isSmileDesign) {
			setShowCats(8);
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					m_ButtonPhoto.setSelected(true);
					onShow(null);
				}});
		}
		// DR resets the default mode to table (1), even after the print editor branch set 2; the
		// thumbnail panel's current mode is not changed here.
		if (m_isDR) {
			m_DefaultMode = 1;
		}
		// Viewer builds hide the navigator, intra categories, the properties popup and the zoom
		// animation, whatever the saved settings say.
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
			m_ImagePanel.showIntraNavigator = false;
			m_ImagePanel.showIntraCategories = false;
			m_ImagePanel.showProperties = false;
			m_ImagePanel.showZoomAnimation = false;
		}
	}

	/**
	 * Order of the date checkboxes; clicking the header of the date column flips it and rebuilds
	 * the list through updateDates.
	 */
	private boolean m_DatesPanelOrderDescending = true;
	
	public void previewImages(ImgContext imgContext) {
		
	}

	public void setVisible(boolean flag) {
		super.setVisible(flag);
	}

	/**
	 * Passes the list to the attachment panel and writes its size into the title of the first tab
	 * that holds an IAttachmentPanel. Nothing happens when no attachment panel was given;
	 * otherwise list.size() is read, so the list must not be null.
	 */
	public void setAttachments(ArrayList<CDecodedImage> list) {
		if (m_AttachmentPanel != null) {
			m_AttachmentPanel.setAttachments(list);
			String title = "Attachments (" + list.size() + ")";
			Component[] comps = m_TabbedPane.getComponents();
			for (Component c: comps) {
				if (c instanceof IAttachmentPanel) {
					int ind = m_TabbedPane.indexOfComponent(c);
					m_TabbedPane.setTitleAt(ind, title);
					return;
				}
			}
		}

	}

	/**
	 * Selects the fourth tab (index 3) only when the pane has more than three tabs, then asks the
	 * attachment panel to highlight the given image.
	 */
	public void selectAttachment(CDecodedImage list) {
		if (m_AttachmentPanel != null) {
			if (m_TabbedPane.getTabCount() > 3) {
				m_TabbedPane.setSelectedIndex(3);
			}
			m_AttachmentPanel.selectAttachment(list);
		}
	}
	
	/**
	 * Called with each new context. The order matters: updateDates needs m_ImgContext already set,
	 * the table needs the sort mode applied first, and the date filter block at the end needs the
	 * checkboxes updateDates just rebuilt. With setDefaultState false, the user's date ticks and
	 * the navigator's saved state are reapplied to the new images.
	 */
	public void setImages(ImgContext imgContext, boolean setDefaultState) {
		m_ImgContext = imgContext;

		// Drops any navigator or date subset, so study folder toggles reload the table from the
		// full context.
		m_ImageSelection = null;
		
		// Table thumbnails are cached by image id, so bitmaps from the previous context must not
		// be reused for the new one.
		m_MiniImageCache.clear();
		
		
		// The type codes match the labels in the thumbnail column renderer: 1 pano, 2 ceph, 3
		// intra, 4 photo, 5 CBCT and 7 other. Type 9 goes to the attachment panel and 99 is
		// counted as volumes.
		ArrayList<CDecodedImage> panImages = m_ImgContext.getImages(1);
		ArrayList<Object> panImagesStacked = new ArrayList<Object>();
		ArrayList<CDecodedImage> panImagesOnlyStackMiddle = new ArrayList<CDecodedImage>();
		stackSmartPanImages (panImages, panImagesStacked);
		getListWithOnlyStackMiddle(panImagesStacked, panImagesOnlyStackMiddle);
		intraImages = m_ImgContext.getImages(3);

		// Must run before the date filter block at the end of this method, which reads the
		// m_DateChecks rebuilt here.
		updateDates();


		m_ImagePanel.setImages(imgContext);
		ArrayList<CStudy> cstudies = imgContext.getCStudies();
		int studyCount = cstudies != null ? cstudies.size() : 0;
		int imageCount = imgContext.getImageCount();
		
		// setTitleAt throws for an index that does not exist, so each title is written only when
		// the pane has that many tabs; for example, 12 images gives the overview label followed by
		// (12).
		if (m_TabbedPane.getTabCount() > 0) {
			m_TabbedPane.setTitleAt(IDX_OVERVIEW, ResImg.L_OVERVIEW + " (" + imageCount + ")");
		}
		// The study title depends on feature 20, the same licence check cardShow uses to number
		// the study card.
		if (m_TabbedPane.getTabCount() > 1 && m_App.isFeatureLicensed(20)) {
			m_TabbedPane.setTitleAt(IDX_STUDY, ResImg.L_STUDY + " (" + studyCount + ")");
		}
		
		ArrayList<CDecodedImage> cbctImages = m_ImgContext.getImages(5);
		ArrayList<Object> cbctImagesStacked = new ArrayList<Object>();
		ArrayList<CDecodedImage> cbctImagesOnlyStackMiddle = new ArrayList<CDecodedImage>();
		stackReslicerSlices (cbctImages, cbctImagesStacked);
		getListWithOnlyStackMiddle(cbctImagesStacked, cbctImagesOnlyStackMiddle);
		
		ArrayList<CDecodedImage> otherImages = m_ImgContext.getImages(7);
		ArrayList<CDecodedImage> cephImages = m_ImgContext.getImages(2);
		ArrayList<CDecodedImage> photoImages = m_ImgContext.getImages(4);  

		if (m_ImgComparePanel != null) {
			m_ImgComparePanel.setImages(panImages, cbctImages,	cephImages, intraImages, otherImages, photoImages);
		}


		// After clearImages, default modes 3 and up choose a starting category. From 6 up the
		// category is the mode minus 6, so mode 8 gives 2 (ceph). Below 6, the first non-empty of
		// pan, CBCT, ceph and photo wins, and intra is the fallback. Example: no pans but two CBCT
		// images gives category 1.
		if (m_Resetted) {
			m_Resetted = false;
			if (m_DefaultMode >= 3) {
				if (m_DefaultMode >= 6) {
					m_ImagePanel.currentcat = m_DefaultMode - 6;
				} else {
					if (!panImages.isEmpty()) {
						m_ImagePanel.currentcat = 0;
					} else if (!cbctImages.isEmpty()) {
						m_ImagePanel.currentcat = 1;
					} else if (!cephImages.isEmpty()) {
						m_ImagePanel.currentcat = 2;
					} else if (!photoImages.isEmpty()) {
						m_ImagePanel.currentcat = 3;
					} else if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
						if (!intraImages.isEmpty()) {
							m_ImagePanel.currentcat = 4;
						} else {
							m_ImagePanel.currentcat = 1;
						}
					} else {
						m_ImagePanel.currentcat = 4;
					}
				}
				setCategoryButtonSelected(m_ImagePanel.currentcat);
				this.onShow(null);
			}
		}
		// Re-sorts the new context and reloads the thumbnail panel, then reapplies the category
		// mask so button visibility matches the new data.
		setSortMode(m_SortMode);
		setShowCats(m_ShowCats);
		
		// File mode lists every image in the table; otherwise the table lists only the 2D images.
		if (m_InFileMode) {
			((TableModelImages) m_ImageTable.getModel()).setData(m_ImgContext.getImages());
		} else {
			((TableModelImages) m_ImageTable.getModel()).setData(m_ImgContext.get2DImages());
		}
		((TableModelImages) m_ImageTable.getModel()).fireTableDataChanged();

		// The navigator exists only after the lazy placeholder has built it, so it may still be
		// null. Without default state, its saved selection is restored onto the new images.
		if (m_IntraNavigatorPanel != null) {
			m_IntraNavigatorPanel.setImages(intraImages, setDefaultState);
			if (!setDefaultState) {
				m_IntraNavigatorPanel.restoreState();
			}
		}

		if (m_ToothRangePanel != null) {
			m_ToothRangePanel.setImages(m_ImgContext.get2DImages(), setDefaultState);
			RxLogWriter.LOG.debug("ImgOverviewPanel2:setImages:setting images to tooth range panel:" + m_ImgContext.get2DImages().size());
		}

		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
			}});
		

		repaint();
		// Each category button shows its count and is disabled when empty. The Intra count adds
		// the intraoral and other lists together, e.g. 4 intra plus 1 other shows (5).
		int studies = m_ImgContext.getCStudies() != null ? m_ImgContext.getCStudies().size() : 0;
		int volumes = m_ImgContext.getImages(99) != null ?
				m_ImgContext.getImages(99).size() : 0;

		setButtonTitle(m_ButtonCatVolumes, RxText.L_VOLUMES, volumes);
		setButtonTitle(m_ButtonCatStudies, ResImg.L_STUDIES, studies);
		setButtonTitle(m_ButtonPan, RxText.L_PANO, panImages != null ? panImages.size() : 0);
		setButtonTitle(m_ButtonCBCT, RxText.L_CBCT + " 2D", cbctImages != null ? cbctImages.size() : 0);
		setButtonTitle(m_ButtonCeph, RxText.L_CEPH, cephImages != null ? cephImages.size() : 0);
		setButtonTitle(m_ButtonPhoto, RxText.L_PHOTO, photoImages != null ? photoImages.size() : 0);
		int intracount = 0;
		if (intraImages != null) {
			intracount += intraImages.size();
		}
		if (otherImages != null ) {
			intracount += otherImages.size();
		}
		setButtonTitle(m_ButtonIntra, RxText.L_INTRA, intracount);

		// Images of type 9 go to the attachment panel on every refresh; setAttachments does
		// nothing when no attachment panel was given.
		setAttachments(m_ImgContext.getImages(9));

		// Keeps the user's date filter across refreshes. The values of the ticked boxes are
		// collected, the all-dates box is set to whether every box is ticked, and the thumbnail
		// and tooth panels are filtered to those values.
		if (!setDefaultState) {
			// make a list with the selected dates
			LinkedList<Integer> okdates = new LinkedList<Integer>();
			boolean allselected = true;
			for (JCheckBox cb: m_DateChecks) {
				if (cb.isSelected()) {
					// Each box stores its value as a client property: year rows store the bare
					// year and date rows the full date number, and both kinds land in okdates.
					Integer cdn = (Integer) cb.getClientProperty("ROMEXIS.DATE.CHECK");
					okdates.add(cdn);
				} else {
					allselected = false;
				}
			}
			// uncheck when not all selected
			if (m_AllDatesCheckBox != null) {
				m_AllDatesCheckBox.setSelected(allselected);
			}
			
			// filterImages returns one list per category; the tooth panel gets their union so it
			// only offers images that pass the date filter.
			ArrayList<CDecodedImage>[] pics = m_ImagePanel.filterImages(okdates);
			if (m_ToothRangePanel != null) {
				ArrayList<CDecodedImage> filtered_images =  new ArrayList<CDecodedImage>();
				for (ArrayList<CDecodedImage> pic: pics) {
					filtered_images.addAll(pic);
				}
				m_ToothRangePanel.setImages(filtered_images, false);
			}

			if (m_ToothRangePanel != null) {
				m_ToothRangePanel.filterImages();
			}
		}
		
		
	}

	/**
	 * The count is appended only when positive, and an empty category is disabled. Example: 3 pans
	 * give the pano label with (3); 0 gives the plain label, disabled.
	 */
	private void setButtonTitle(JToggleButton button, String title, int imgCnt) {
		if (imgCnt > 0) {
			title += " (" + imgCnt + ")";
		}
		button.setText(title);
		button.setEnabled(imgCnt > 0);
	}

	/**
	 * Shows the category buttons whose bits are set and sets the look-and-feel client properties
	 * so the visible ones form one segmented control: the first visible gets LEFT, later ones
	 * CENTER, and the last gets RIGHT. A mask of 0 is ignored, keeping the previous mask and
	 * visibility. Example: 0x0c shows ceph as LEFT and photo as RIGHT.
	 */
	public void setShowCats(int mode) {
		if (mode == 0) {
			return;
		}
		m_ShowCats = mode;
		boolean first = false;
		JToggleButton last = null;
		if ((m_ShowCats & 1) > 0) {
			m_ButtonPan.setVisible(true);
			if(!first) {
				m_ButtonPan.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
				m_ButtonCBCT.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.FALSE);
				first = true;
			}
			last = m_ButtonPan;
		} else {
			m_ButtonPan.setVisible(false);
		}

		if ((m_ShowCats & 2) > 0) {
			m_ButtonCBCT.setVisible(true);
			if(!first) {
				m_ButtonCBCT.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
				m_ButtonCBCT.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.FALSE);
				first = true;
			} else {
				m_ButtonCBCT.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.FALSE);
				m_ButtonCBCT.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
			}
			last = m_ButtonCBCT;
		} else {
			m_ButtonCBCT.setVisible(false);
		}

		if ((m_ShowCats & 4) > 0) {
			m_ButtonCeph.setVisible(true);
			if(!first) {
				m_ButtonCeph.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
				m_ButtonCeph.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.FALSE);
				first = true;
			} else {
				m_ButtonCeph.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.FALSE);
				m_ButtonCeph.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
			}
			last = m_ButtonCeph;
		} else {
			m_ButtonCeph.setVisible(false);
		}

		if ((m_ShowCats & 8) > 0) {
			m_ButtonPhoto.setVisible(true);
			// Photo alone (mask 8) gets no position marks here; the block after the loop then
			// clears all three marks, so it is drawn as a single button.
			if (m_ShowCats != 8) {
				if(!first) {
					m_ButtonPhoto.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
					m_ButtonPhoto.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.FALSE);
					first = true;
				} else {
					m_ButtonPhoto.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.FALSE);
					m_ButtonPhoto.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
				}
			}
			last = m_ButtonPhoto;
		} else {
			m_ButtonPhoto.setVisible(false);
		}

		// Intra never takes the LEFT mark here; it only joins the group as its last, right-hand
		// button.
		if ((m_ShowCats & 0x10) > 0) {
			m_ButtonIntra.setVisible(true);
			last = m_ButtonIntra;
		} else {
			m_ButtonIntra.setVisible(false);
		}

		// If nothing was marked first (only photo or only intra visible), every position mark is
		// cleared; otherwise the last visible button closes the group on the right.
		if (last != null) {
			if(!first) {
				last.putClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT", Boolean.FALSE);
				last.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.FALSE);
				last.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.FALSE);
			} else {
				last.putClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT", Boolean.TRUE);
				last.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.FALSE);
				last.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.FALSE);
			}
		}


	}
	
	/**
	 * Turns the sort code into a table column and direction, refreshes the header icons, re-sorts
	 * the rows, and then applies the same code to the context and the thumbnail panel. Example:
	 * code 3 sorts column 2 (updated date) descending. Codes outside 0 to 3 change neither column
	 * nor direction, but are still stored and passed on.
	 */
	public void setSortMode(int mode) {
		m_SortMode = mode;
		if (m_SortMode == 0 || 
				m_SortMode == 1) {
			((TableModelImages) m_ImageTable.getModel()).setSortCol(1);
		}
		if (m_SortMode == 2 || 
				m_SortMode == 3) {
			((TableModelImages) m_ImageTable.getModel()).setSortCol(2);
		}
		if (m_SortMode == 0 || 
				m_SortMode == 2) {
			((TableModelImages) m_ImageTable.getModel()).setSortAsc(true);
		}
		if (m_SortMode == 1 || 
				m_SortMode == 3) {
			((TableModelImages) m_ImageTable.getModel()).setSortAsc(false);
		}
		// Every header renderer is cast to JLabel, so each column must already have a JLabel
		// header renderer; the icon reflects the model's sort column and direction.
		for (int i = 0; i < ((TableModelImages) m_ImageTable.getModel()).getColumnCount(); i++) {
			TableColumn column = m_ImageTable.getColumnModel().getColumn(i);
			int index = column.getModelIndex();
			JLabel renderer = (JLabel) column.getHeaderRenderer();
			renderer.setIcon(((TableModelImages) m_ImageTable.getModel()).getColumnIcon(index));
		}
		m_ImageTable.getTableHeader().repaint();
		((TableModelImages) m_ImageTable.getModel()).sortData();

		// A full table-changed event makes the table rebuild its rows after sortData reordered the
		// model's data.
		m_ImageTable.tableChanged(new TableModelEvent((TableModelImages) m_ImageTable.getModel()));
		m_ImageTable.repaint();


		// There is no context before the first setImages. The mode is only reapplied when there
		// are images to lay out.
		if (m_ImgContext != null) {
			m_ImgContext.setSortMode(m_SortMode);
			m_ImgContext.sortData();
			m_ImagePanel.setImages(m_ImgContext);
			if (m_ImgContext.getImageCount() > 0) {
				m_ImagePanel.setMode(m_ImagePanel.mode);
			}
		}
	}

	/**
	 * Groups by attribute 171, or by 194 when 171 is absent. Each group is ordered with the
	 * reslicer comparator when the first image is type 5 (CBCT), otherwise with the smart pan
	 * comparator.
	 */
	public static void stackSmartPanAndReslicerImages (ArrayList<CDecodedImage> imageArray, ArrayList<Object> stackedImages) {
		int[] attrIds = new int[] {171, 194};
		
		Comparator comp = m_SmartPanLayerComparator;
		if (imageArray.size() > 0 && imageArray.get(0) != null && 
				imageArray.get(0).getCImage() != null &&
				imageArray.get(0).getCImage().getImageType() == 5) {
			comp = new ReslicerSliceComparator();
		}
		stackImages(imageArray, stackedImages, attrIds, comp);
	}
	
	/**
	 * Groups images that share a value of attribute 171 and orders each group with the smart pan
	 * layer comparator.
	 */
	public static void stackSmartPanImages (ArrayList<CDecodedImage> imageArray, ArrayList<Object> stackedImages) {
		int[] attrIds = new int[] {171};
		stackImages(imageArray, stackedImages, attrIds, m_SmartPanLayerComparator);
	}
	
	/**
	 * Groups images that share a value of attribute 194 and orders each group with a new reslicer
	 * slice comparator.
	 */
	public static void stackReslicerSlices (ArrayList<CDecodedImage> imageArray, ArrayList<Object> stackedImages) {
		ReslicerSliceComparator comp = new ReslicerSliceComparator();
		int[] attrIds = new int[] {194};
		stackImages(imageArray, stackedImages, attrIds, comp);
	}

	
	/**
	 * Fills stackedImages with single CDecodedImage entries and ArrayList stacks, in the order
	 * each image or stack first appears. Example: A (key x), B (no key), C (key x) give [[A, C],
	 * B]. Every image must have a non-null CImage.
	 */
	private static void stackImages (ArrayList<CDecodedImage> imageArray, 
			ArrayList<Object> stackedImages, int[] attrIds, Comparator comp) {
		HashMap<String, ArrayList<CDecodedImage>> stacks = new HashMap<String, ArrayList<CDecodedImage>>();
		boolean stackImage = false;
		for (CDecodedImage cdimage: imageArray) {
			stackImage = false;
			for (int attrId: attrIds) {
				// Attribute ids are tried in the given order, and the first one with a non-null
				// string value becomes the stack key. Only stacked images are flagged to draw the
				// stack figure.
				ImageAttrib uIDAttrib = cdimage.getCImage().getAttrib(attrId);
				if (uIDAttrib != null && uIDAttrib.getStringValue() != null) {
					cdimage.setShowStackFigure(true);
					String uID = uIDAttrib.getStringValue();
					if (stacks.containsKey(uID)) {
						ArrayList<CDecodedImage> cdimages = stacks.get(uID);
						cdimages.add(cdimage);
					} else {
						ArrayList<CDecodedImage> cdimages = new ArrayList<CDecodedImage>();
						cdimages.add(cdimage);
						stackedImages.add(cdimages);
						stacks.put(uID, cdimages);
					}
					stackImage = true;
					break;
				}
			}
			if (!stackImage) {
				stackedImages.add(cdimage);
			}
		}
		// Stacks are sorted only after all images are placed. The same list objects are already
		// inside stackedImages, so sorting them in place reorders the caller's result.
		Collection c = stacks.values();
		Iterator it = c.iterator();
		while(it.hasNext()){
			Object o = it.next();
			if (o instanceof List) {
				List list = (List) o;
				Collections.sort(list, comp);
			}
		}
		stacks.clear();
		stacks = null;
	}
	
	
	/**
	 * Reduces each stack to its element at index size/2 and passes single images through
	 * unchanged; empty stacks are dropped. Example: a stack of 5 gives index 2, and a stack of 4
	 * also gives index 2.
	 */
	public static void getListWithOnlyStackMiddle( ArrayList<Object> stackedImageArray, ArrayList<CDecodedImage> newList) {
		for (Object o: stackedImageArray) {
			if (o instanceof CDecodedImage) {
				newList.add((CDecodedImage) o);
			} else if (o instanceof Collection) {
				ArrayList<CDecodedImage> cdimageStack = (ArrayList<CDecodedImage>) o;
				if (cdimageStack != null && !cdimageStack.isEmpty()) {
					newList.add(cdimageStack.get(cdimageStack.size()/2));
				}
			}
		}
	}

	/**
	 * Rebuilds the date column from the 2D images: distinct dates are sorted, a bold year checkbox
	 * precedes the first date of each year, and each date gets its own box. Date values keep the
	 * year above the last four digits, so date/10000 is the year, e.g. 20230415 gives 2023. Boxes
	 * unticked before the rebuild are unticked again afterwards.
	 */
	private void updateDates() {
		m_ImagePanel.m_DateFilter = null;
		m_DatesPanel.removeAll();

		ArrayList<String> unselectedDates = new ArrayList<String>();
		if (m_DateChecks != null) {
			for (JCheckBox b: m_DateChecks) {
				if (!b.isSelected()) {
					unselectedDates.add(b.getText());
				}
			}
		}
		// The all-dates box is not in m_DateChecks, so its unticked state is remembered under a
		// separate marker string.
		if (m_AllDatesCheckBox != null && !m_AllDatesCheckBox.isSelected()) {
			unselectedDates.add("AllDatesCheckBox");
		}

		// Must be a fresh list before the loop, because getDateCheckPanel appends every box it
		// creates to m_DateChecks.
		m_DateChecks = new LinkedList<JCheckBox>();
		// The all-dates box is ticked here and unticked again at the end only if it was unticked
		// before; it must already exist, which create_GUI ensures.
		m_AllDatesCheckBox.setSelected(true);
		ArrayList<CDecodedImage> images = m_ImgContext.get2DImages();
		LinkedList<Integer> dates = new LinkedList<Integer>();
		for (CDecodedImage image : images) {
			Integer date = new Integer(image.getImageInfo().getImageDate());
			if (!dates.contains(date)) {
				dates.add(date);
			}
		}
		if (!dates.isEmpty()) {
			if (m_DatesPanelOrderDescending) {
				RxLogWriter.LOG.debug("Dates Descending order");
				Collections.sort(dates, Collections.reverseOrder());
			} else {
				RxLogWriter.LOG.debug("Dates Ascending order");
				Collections.sort(dates);			
			}
			// Tracks which years already have a header row, so each year appears once in the
			// sorted order.
			LinkedList<Integer> years = new LinkedList<Integer>();
			for (Integer date : dates) {
				Integer year = new Integer(date.intValue() / 10000);
				if (!years.contains(year)) {
					years.add(year);
					// A blank label separates the year groups.
					m_DatesPanel.add(new JLabel(" "));
					m_DatesPanel.add(getDateCheckPanel(year.toString(), false, false, year.intValue()));
				}
				String datestring = RxTimeTools.formatDateWithoutYear(date);
				m_DatesPanel.add(getDateCheckPanel(datestring, true, false, date.intValue()));
				m_DatesPanel.add(Box.createVerticalStrut(2));
			}
		}
		// Ticks are matched by label text; year rows use the year as text, and date rows use the
		// date without its year.
		for (JCheckBox b: m_DateChecks ) {
			if (b.isSelected()) {
				String date = b.getText();
				if (unselectedDates.contains(date)) {
					b.setSelected(false);
				}
			}
		}
		if (m_AllDatesCheckBox != null && m_AllDatesCheckBox.isSelected()) {
			if (unselectedDates.contains("AllDatesCheckBox")) {
				m_AllDatesCheckBox.setSelected(false);
			}
		}
		unselectedDates.clear();
		m_DatesPanel.revalidate();
		m_DatesPanel.repaint();
	}
	
	public void saveNavigatorState() {
		if (m_IntraNavigatorPanel != null) {
			m_IntraNavigatorPanel.saveState();
		}
	}
	
	public void restoreNavigatorState() {
		if (m_IntraNavigatorPanel != null) {
			m_IntraNavigatorPanel.restoreState();
		}
	}

	public int getSelectedTabIndex() {
		return m_TabbedPane.getSelectedIndex();
	}

	public ImgComparePanel getImageComparePanel() {
		return m_ImgComparePanel;
	}

	public JPanel getImagePanel() {
		return m_ImagePanel;
	}

	/**
	 * Saves the view settings, then loads an empty context built from a blank patient, so every
	 * list, count and filter drops to zero through the normal setImages path. m_Resetted is set
	 * after setImages, so the starting category is chosen on the next real load and not on this
	 * empty one.
	 */
	public void clearImages() {
		saveToGlobalSettings();
		Person dummyPerson = new Person();
		CPatient cpatient = new CPatient(dummyPerson,
				null);
		ImgContext imgContext = new ImgLoader(cpatient);
		m_ImagePanel.reset();
		setImages(imgContext, false);
		setModeToggleButtons();
		recalcFixedHeights(false);
		m_Resetted  = true;
		if (m_ToothRangePanel != null) {
			m_ToothRangePanel.clearSelection();
		}
	}

	/**
	 * Selects the button matching m_DefaultMode and shows either the thumbnail scroll or the table
	 * scroll; it does not change the thumbnail panel's mode. Mode 3 and unknown values fall to the
	 * grid button.
	 */
	public void setModeToggleButtons() {
		m_ButtonCategories.setSelected(false);
		m_ButtonTable.setSelected(false);
		m_ButtonAllImages.setSelected(false);
		m_ButtonGrid.setSelected(false);
		m_ButtonFilmstrip.setSelected(false);
		m_ButtonCarousel.setSelected(false);
		
		switch (m_DefaultMode) {
		case 0: {
			m_ButtonCategories.setSelected(true);
			m_ImagePanelScroll.setVisible(true);
			m_ImageTableScroll.setVisible(false);
			break;
		}
		case 1: {
			m_ButtonTable.setSelected(true);
			m_ImagePanelScroll.setVisible(false);
			m_ImageTableScroll.setVisible(true);
			break;
		}
		case 2: {
			m_ButtonAllImages.setSelected(true);
			m_ImagePanelScroll.setVisible(true);
			m_ImageTableScroll.setVisible(false);
			break;
		}
		case 4: {
			m_ButtonFilmstrip.setSelected(true);
			m_ImagePanelScroll.setVisible(true);
			m_ImageTableScroll.setVisible(false);
			break;
		}
		case 5: {
			m_ButtonCarousel.setSelected(true);
			m_ImagePanelScroll.setVisible(true);
			m_ImageTableScroll.setVisible(false);
			break;
		}
		default: {
			m_ButtonGrid.setSelected(true);
			m_ImagePanelScroll.setVisible(true);
			m_ImageTableScroll.setVisible(false);
			break;
		}
		}
	}

	/**
	 * Asks the listener to reload the image list and drop the old one.
	 */
	private void refreshImageList() {
		if (m_ImgOverviewListener != null) {
			boolean flushOldImageList = true;
			m_ImgOverviewListener.refreshImageList(flushOldImageList);
		}
	}

	public void clearSelection() {
		clearSelection(false);
	}

	public void clearDRSelection() {
		clearSelection(true);
	}
	
	/**
	 * Clears the selected flag on every image in the context, then refreshes each view:
	 * thumbnails, compare panel, navigator, study panel and count label.
	 */
	public void clearSelection(boolean fromDR) {
		
		if (m_ImgContext != null) {
			for (CDecodedImage cdi: m_ImgContext.getImages()) {
				cdi.setSelected(false);
			}
		}
		// The carousel (mode 4) is laid out again through setMode; other modes only need a
		// repaint.
		if (m_ImagePanel.mode == 4) {
			m_ImagePanel.setMode(m_ImagePanel.mode);
		} else {
			m_ImagePanel.repaint();
		}

		if(m_ImgComparePanel!=null)
		  m_ImgComparePanel.clearSelection();
		
		if (m_IntraNavigatorPanel != null) {
			m_IntraNavigatorPanel.clearSelection(false);
		}
		m_StudyPanel.clearSelection();
		updateSelectedLabel();
		// The table is cleared later on the event queue. Its selection listener then unflags every
		// row and notifies the listener again.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				m_ImageTable.clearSelection();
			}});
	}

	public void setDRTab (int origtab) {
	}


	/**
	 * Returns the shared m_MinimumSize itself, not a copy, so callers that change it change this
	 * panel's minimum. It never shrinks, and it stays at least 245 high in the print editor (205
	 * plus 40) and 345 otherwise (305 plus 40).
	 */
	public Dimension getMinimumSize() {
		Dimension d = super.getMinimumSize();
		m_MinimumSize.width = Math.max(m_MinimumSize.width, d.width);
		m_MinimumSize.height = Math.max(m_MinimumSize.height, d.height);
		if (m_isPrintEditor) {
			if (m_MinimumSize.height < 205 + 40) {
				m_MinimumSize.height = 205 + 40;
			}	
		} else {
			if (m_MinimumSize.height < 305 + 40) {
				m_MinimumSize.height = 305 + 40;
			}	
		}
		return m_MinimumSize;
	}

	/**
	 * Only turning the mode on does anything: full-size images are requested first, then the
	 * compare tab is selected if the pane holds it, and the compare panel is shown.
	 */
	public void setCompareMode(boolean on) {
		if (on) {
			if (m_ImgComparePanel != null) {
				if (m_ImgOverviewListener != null) {
					m_ImgOverviewListener.getSelectedAsFullSized();
				}
				if (m_TabbedPane.indexOfComponent(m_ImgComparePanel) >= 0) {
					m_TabbedPane.setSelectedComponent(m_ImgComparePanel);
				}
				m_ImgComparePanel.setVisible(true);
			}
		}
	}


	/**
	 * Switches the card directly, without cardShow, so the tab and expand buttons stay where they
	 * are.
	 */
	public void selectStudy(int studyID) {
		m_StudyPanel.setSelectedStudy(studyID);
		m_CardShown = "STUDY";
		m_CardLayout.show(m_CardPanel, "STUDY");
	}

	/**
	 * Builds the components in a fixed order: the lazy intra placeholder, the study and compare
	 * panels, the button panel, the thumbnail panel, the table with its renderers and listeners,
	 * the tooth and date columns, and the card panel. createButtonPanel must run after the study
	 * panel exists, because it adds rows to it. It must also run before the ImageBrowserPanel
	 * constructor, which receives the slider, category label and grid button it creates.
	 */
	private void create_GUI(IntraNavigatorState intraNavigatorState,
			boolean isXrayModule, boolean isPrintEditor,
			JPanel radiologyModule) {
		// Stands in for the intra navigator until lazyInit runs. lazyInit builds the navigator
		// from the thumbnail panel's intra images and uses a black background in carousel mode,
		// the thumbnail panel's background otherwise. The fixed 358x299 size is both its minimum
		// and its preferred size.
		final PanelFactory.LazyJPanel intraPlaceHolder = new PanelFactory.LazyJPanel(0) {
			Dimension m_MinimumSize = new Dimension(358, 299);

			@Override
			public void lazyInit() {
				m_IntraNavigatorPanel = new IntraNavigatorPanel(ImgOverviewPanel2.this, m_IntraNavigatorState, null, m_ImgOverviewListener);
				m_IntraNavigatorPanel.setBorder(BorderFactory.createEmptyBorder(0,4,0,0));
				m_IntraNavigatorPanel.setToolTipText(ResImg.TIP_INTRA_NAVIGATOR);
				ArrayList<CDecodedImage> intras = new ArrayList<CDecodedImage>();
				// The navigator gets its own copy of the thumbnail panel's list.
				intras.addAll(m_ImagePanel.intraImages);
				m_IntraNavigatorPanel.setImages(intras, false);
				if (m_ImagePanel.getMode() == 4) {
					m_IntraNavigatorPanel.setBackground(Color.BLACK);
					setBackground(Color.BLACK);
				} else {
					m_IntraNavigatorPanel.setBackground(m_ImagePanel.getBackground());
					setBackground(m_ImagePanel.getBackground());
				}
				revalidate();
			}

			public Dimension getMinimumSize() {
				return m_MinimumSize;
			}

			public Dimension getPreferredSize() {
				return m_MinimumSize;
			}
		};

		m_IntraNavigatorState = intraNavigatorState;
		// Sets the shared minimum height before the study, compare and thumbnail panels, which
		// take it, are built.
		if (m_isPrintEditor) {
			m_MinimumSize.height = 206;
		} else {
			m_MinimumSize.height = 306;
		}
		m_StudyPanel = new StudySelectionPanel(m_Parent, true, m_MinimumSize.height, m_ImgOverviewListener);

		// Only DR mode (isXrayModule false) gets a compare panel; every use of m_ImgComparePanel
		// checks for null.
		if(!isXrayModule){
			m_ImgComparePanel = new ImgComparePanel(m_Parent, m_ImagingProxy, m_MinimumSize.height, 
					m_ImgOverviewListener, m_App);
		}
		JPanel buttonPanel = createButtonPanel(isXrayModule, isPrintEditor);

		m_StudyPanel.setVisible(false);
		if (m_ImgComparePanel != null) {
			m_ImgComparePanel.setVisible(false);
		}

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

		m_OverviewPanel = new JPanel() {
			public void paint(Graphics g) {
				super.paint(g);
			}
		};
		m_OverviewPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_OverviewPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		m_OverviewPanel.setLayout(new BoxLayout(m_OverviewPanel, BoxLayout.X_AXIS));

		// The thumbnail scroll pane scrolls vertically only.
		JScrollPane scroller2 = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroller2.setAlignmentX(Component.LEFT_ALIGNMENT);
		scroller2.setAlignmentY(Component.TOP_ALIGNMENT);

		scroller2.setBorder(null);
		scroller2.setOpaque(false);

		m_IntraBorder = PanelFactory.createEmptyPanel(1);
		m_ImagePanelScroll = scroller2;
		m_ImagePanelScroll.getViewport().setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
		scroller2.getVerticalScrollBar().putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);

		JPanel scroller2container = new JPanel();
		scroller2container.setLayout(new BoxLayout(scroller2container, BoxLayout.Y_AXIS));
		scroller2container.setAlignmentX(Component.LEFT_ALIGNMENT);
		scroller2container.setAlignmentY(Component.TOP_ALIGNMENT);
		scroller2container.setOpaque(false);
		scroller2container.add(scroller2);

		/* Creation of the Thumbnail Panel */
		m_ImagePanel = new ImageBrowserPanel(
				m_App,
				m_ImgOverviewListener,
				intraPlaceHolder, 
				m_ImagePanelScroll, 
				m_SliderScale,
				m_LabelCategory, 
				m_IntraBorder,
				m_MinimumSize,
				m_ButtonGrid,
				scroller2container,
				this);
		JPanel imagePanel = m_ImagePanel;

		imagePanel.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);

		m_ImagePanel.calculateDefaultHeights();
		scroller2.setViewportView(m_ImagePanel);

		// DR tables leave out the image information column and show evaluation instead of
		// diagnosis; in both layouts, model columns 1 and 2 stay exposure and updated date, which
		// setSortMode relies on.
		String[] columnHeaders;
		columnHeaders = new String[] {
				ResImg.L_BROWSER_COL_THUMBNAIL,
				ResImg.L_BROWSER_COL_EXPOSURE_DATE,
				ResImg.L_BROWSER_COL_UPDATED_DATE,
				ResImg.L_IMPORT_IMAGE_INFORMATION,
				ResImg.L_BROWSER_COL_COMMENT,
				ResImg.L_BROWSER_COL_TOOTH_SITES,
				ResImg.L_BROWSER_COL_DIAGNOSIS};
		if (m_isDR) {
			columnHeaders = new String[] {
					ResImg.L_BROWSER_COL_THUMBNAIL,
					ResImg.L_BROWSER_COL_EXPOSURE_DATE,
					ResImg.L_BROWSER_COL_UPDATED_DATE,
					ResImg.L_BROWSER_COL_COMMENT,
					ResImg.L_BROWSER_COL_TOOTH_SITES,
					ResImg.L_BROWSER_COL_EVALUATION};
		} 
		TableModelImages tableModel = new TableModelImages(columnHeaders, null);
		m_ImageTable = new RxTable<CDecodedImage>(tableModel);
		m_ImageTable.m_Black = true;
		m_ImageTableScroll = new JScrollPane(m_ImageTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		m_ImageTableScroll.getVerticalScrollBar().putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);

		m_ImageTable.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		m_ImageTableScroll.setVisible(false);
		m_ImageTableScroll.setBorder(null);
		m_ImageTable.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		m_ImageTableScroll.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		m_ImageTableScroll.setBorder(BorderFactory.createLineBorder(LAFConstants.GREY4, 1, true));
		m_ImageTableScroll.getViewport().setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

		m_ImageTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Mirrors the table selection onto the images: the image at row n of the model data is
		// selected exactly when n is among the selected rows. Images outside the table's current
		// data keep their flag. Example: rows {0, 2} out of four select the first and third image
		// and unselect the other two.
		m_ImageTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent lse) {
				int count = 0;
				AbstractList<CDecodedImage> images = ((TableModelImages) m_ImageTable.getModel()).getData();
				for (CDecodedImage cdi: images) {
					boolean set = false;
					for (int row: m_ImageTable.getSelectedRows()) {
						if (row == count) {
							cdi.setSelected(true);
							set = true;
						}
					}
					if (!set) {
						cdi.setSelected(false);
					}
					count++;
				}
				m_ImgOverviewListener.selectionChanged();
			}
		});
		// Popup triggers arrive on press on some platforms and on release on others, so every
		// handler checks isPopupTrigger. DR tables show no popup.
		m_ImageTable.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mousePressed(java.awt.event.MouseEvent me) {
				if (me.isPopupTrigger()) {
					popup(me);
				}
			}
			public void mouseReleased(java.awt.event.MouseEvent me) {
				if (me.isPopupTrigger()) {
					popup(me);
				}
			}
			private void popup(java.awt.event.MouseEvent me) {
				if (m_isDR) return;
				showPopupMenu(me, false);
			}

			public void mouseClicked(MouseEvent me) {
				if (me.isPopupTrigger()) {
					popup(me);
					return;
				}
				// A single click in the leftmost 32 pixels of a study row (type 9999) opens or
				// closes its folder. The row's cached thumbnail is dropped so the arrow is
				// redrawn, and the table is reloaded from the current subset or from the full
				// list.
				if (me.getClickCount() == 1) {
					if (me.getX() < 32) {
						int row = m_ImageTable.rowAtPoint(me.getPoint());
						if (row >= 0) {
							CDecodedImage cdi = ((TableModelImages) m_ImageTable.getModel()).getData().get(row);
							if (cdi.getImageType() == 9999) {
								cdi.setFolderOpened(!cdi.getFolderOpened());
								m_MiniImageCache.remove(new Integer(cdi.getImageID()));
								if (m_InFileMode) {
									((TableModelImages) m_ImageTable.getModel()).setData(
											m_ImageSelection == null ?
													m_ImgContext.getImages() : m_ImageSelection);
								} else {
									((TableModelImages) m_ImageTable.getModel()).setData(
											m_ImageSelection == null ? 
													m_ImgContext.get2DImages() : m_ImageSelection);
								}
								((TableModelImages) m_ImageTable.getModel()).fireTableDataChanged();
								ImgOverviewPanel2.this.repaint();
								// The data change clears the table selection, so the clicked row
								// is selected again on the event queue.
								SwingUtilities.invokeLater(() -> m_ImageTable.getSelectionModel().setSelectionInterval(row, row));
								
							}
						}
					}
				}
				// A double click leaves only that image selected, passes it to the listener, and
				// lets the thumbnail panel react as it does to its own double click.
				if (me.getClickCount() > 1) {
					int row = m_ImageTable.rowAtPoint(me.getPoint());
					if (row >= 0) {
						clearSelection();
						CDecodedImage cdi = ((TableModelImages) m_ImageTable.getModel()).getData().get(row);
						cdi.setSelected(true);
						m_ImgOverviewListener.imageDblClicked(cdi);
						m_ImagePanel.onDoubleClick();
						repaint();
					}
				}
			}
		});

		// Column 0 shows a small thumbnail strip, cached per image id in m_MiniImageCache. The
		// bitmap is two row heights wide, or three for images in a study; the image is fit into a
		// row-high square placed one row height in, two for study images.
		m_ImageTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {
				Component c = super.getTableCellRendererComponent(table, value, isSelected,
						hasFocus, row, column);
				if (c instanceof JLabel) {
					if (value instanceof CDecodedImage) {
						BufferedImage bi = m_MiniImageCache.get(new Integer(((CDecodedImage)value).getImageID()));
						if (bi == null) {
							int rh = m_ImageTable.getRowHeight();
							int rw = rh;
							
							boolean isInStudy = ((CDecodedImage)value).getIsInStudy();
							
							if (isInStudy) {
								rw = rh*3;
							} else {
								rw = rh*2;
							}

							bi = new BufferedImage(rw, rh, BufferedImage.TYPE_INT_ARGB);
							Graphics2D g2 = bi.createGraphics();
							BufferedImage source = ((CDecodedImage)value).getImageThumbnail();
							// Falls back to the full display image when there is no thumbnail; if
							// neither exists, the blank bitmap is shown and is not cached, so it
							// is built again on every paint.
							if (source == null) {
								source = ((CDecodedImage)value).getDisplayImage(true);
							}
							if (source != null) {
								g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
										RenderingHints.VALUE_INTERPOLATION_BILINEAR);
								g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
										RenderingHints.VALUE_ANTIALIAS_ON);

								int sw = source.getWidth();
								int sh = source.getHeight();
								int dw = rh;
								int dh = rh;
								int xoff = 0;
								int yoff = 0;
								// Keeps the aspect ratio inside the square and centres the short
								// side. Example: row height 40 and a 400x200 source draw 40x20 at
								// y offset 10.
								if (sw > sh) {
									dh = (int) ((double) sh / sw * rh);
									yoff = (rh - dh) / 2;
								}
								if (sh > sw) {
									dw = (int) ((double) sw / sh * rh);
									xoff = (rh - dw) / 2;
								}


								if (isInStudy) {
									xoff += rh;
								}
								g2.drawImage(source, xoff+rh, yoff, dw, dh, null);


								// With DstAtop the result takes the source's alpha, so the nearly
								// transparent white fill and the stroke leave the pixels they
								// cover almost fully transparent.
								g2.setComposite(AlphaComposite.DstAtop);
								g2.setColor(new Color(255, 255, 255, 1));
								g2.fillRect(rh-2, rh-2, 3, 3);
								g2.setStroke(new BasicStroke(2.0f));

								g2.drawRoundRect(-1, -1, rh, rh, 6, 6);
								
								// Study rows (type 9999) show a down arrow when their folder is
								// open and a right arrow when it is closed; the click handler
								// above toggles between the two.
								if (((CDecodedImage)value).getImageType() == 9999)
								if (((CDecodedImage)value).getFolderOpened()) {
									ImageIcon img = ResUI.loadIcon("i_arrow_down_primary.png");
									int iw = img.getIconWidth();
									int ih = img.getIconHeight();
									g2.drawImage(img.getImage(),0, (rh-12)/2-4, 12, ih, null);
								} else {
									ImageIcon img = ResUI.loadIcon("i_arrow_right_primary.png");
									int iw = img.getIconWidth();
									int ih = img.getIconHeight();
									g2.drawImage(img.getImage(),0, (rh-12)/2, iw, 12, null);
								}

								g2.dispose();
								m_MiniImageCache.put(new Integer(((CDecodedImage)value).getImageID()), bi);
							}
						}
						ImageIcon ii = new ImageIcon(bi);

						((JLabel)c).setIcon(ii);
						// Labels are indexed by image type code. Type 9999 shows the study label,
						// and any other code beyond the array shows "?:" with the code. CBCT (type
						// 5) adds 3D or 2D from its subtype, and subtype 120 adds the ceph tracing
						// label.
						String[] types = { 
								" ",
								RxText.L_PANORAMIC,
								RxText.L_CEPHALOMETRIC,
								RxText.L_INTRAORAL,
								RxText.L_PHOTO,
								RxText.L_CBCT,
								"CR",
								"OTHER", 
								"Surface",
								"Binary",
								"Calibration"};
						String imageRefText;
						if (((CDecodedImage)value).getImageType() < types.length) {
							imageRefText = types[((CDecodedImage)value).getImageType()];
						} else if (((CDecodedImage)value).getImageType() == 9999) {
							imageRefText = ResImg.L_STUDY;
						} else {
							imageRefText = "?:"
									+ ((CDecodedImage)value).getImageType();
						}

						if (((CDecodedImage)value).getImageType() == 5) {
							if (((CDecodedImage)value).getImageInfo()
									.getImageSubType() == 1) {
								imageRefText = imageRefText + " 3D";
							} else if (((CDecodedImage)value).getImageInfo()
									.getImageSubType() == 2) {
								imageRefText = imageRefText + " 2D";
							} else {
								imageRefText = imageRefText + " ?";
							}
						}

						boolean subTypeCephTracing = 
								((CDecodedImage)value).getImageInfo().getImageSubType() == 120;
						imageRefText = subTypeCephTracing ? 
								imageRefText + " " + RxText.L_CEPH_TRACING 
								: imageRefText;

						((JLabel)c).setText(" " + imageRefText);
						RxTable.setLabelStyle(table, (JLabel) c, isSelected, hasFocus, row, column, true);

					}
				}
				return c;
			}
		});

		// Column 1 shows the image date and time. When image locking is enabled (setting value 1),
		// every row gets an icon slot, either the lock icon or a transparent bitmap of the same
		// size, so the texts line up; the blank icon is built once per renderer.
		m_ImageTable.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer() {
			ImageIcon empty = null;
			
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {
				Component c = super.getTableCellRendererComponent(table, value, isSelected,
						hasFocus, row, column);
				if (c instanceof JLabel && value instanceof CDecodedImage) {
					CDecodedImage cdi = (CDecodedImage) value;
					if (RxSettings.getGN(RxSettings.KEY_GN_IMAGE_LOCKING_ENABLED, 0)==1) {
						ImageIcon ii = ResUI.loadIcon("i_locked_primary.png");
						if (cdi.isLocked()) {
							((JLabel) c).setIcon(ii);
						} else {
							if (empty == null) { 
								BufferedImage emp = new BufferedImage(ii.getIconWidth(), ii.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
								empty = new ImageIcon(emp);
							}
							((JLabel) c).setIcon(empty);
						}
					}
					((JLabel) c).setText(cdi.getImageDateTime());
					RxTable.setLabelStyle(table, (JLabel) c, isSelected, hasFocus, row, column, true);
				}
				return c;
			}
		});


		// Removes the scroll pane's own wheel listeners, so the mouse wheel no longer scrolls the
		// thumbnail view through them.
		MouseWheelListener[] mwls = scroller2.getMouseWheelListeners();
		for (MouseWheelListener mwl: mwls) {
			scroller2.removeMouseWheelListener(mwl);
		}


		JPanel datePanel = PanelFactory.createEmptyPanel(1);
		JPanel dates = PanelFactory.createEmptyPanel(1);
		dates.setOpaque(false);

		m_DatesPanel = dates;
		m_DatePanel = datePanel;

		m_ToothRangePanel = new ToothRangePanel(0, 0, false, true, false, true);
		m_ToothRangePanel.setOpaque(false);

		// Tooth selections arrive through navigatorSelectionChanged.
		m_ToothRangePanel.addSelectionListener(this);


		// Caps the tooth chart at its minimum size so the vertical box layout does not stretch it.
		Dimension dim = m_ToothRangePanel.getMinimumSize();
		m_ToothRangePanel.setMaximumSize(dim);


		m_ToothPanel = PanelFactory.createEmptyPanel(1);
		m_ToothPanel.setOpaque(false);
		m_ToothPanel.add(Box.createVerticalGlue());
		m_ToothPanel.add(m_ToothRangePanel);
		m_ToothPanel.add(Box.createVerticalGlue());
		m_ToothPanel.setBackground(Color.BLACK);

		JScrollPane scroller = new JScrollPane(dates, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroller.setOpaque(false);
		scroller.getViewport().setOpaque(false);
		scroller.getViewport().setBorder(null);
		scroller.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
		scroller.getVerticalScrollBar().putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);
		datePanel.setBackground(Color.BLACK);
		datePanel.setBorder(BorderFactory.createLineBorder(LAFConstants.TOOLBAR_BORDER_DARK, 1, true));


		mainPanel.setOpaque(false);
		JPanel datesLabelPanel = RomexisToolBar.getLabelPanel(ResImg.L_BROWSER_DATES, false, null);
		final JLabel labelDatesSort = (JLabel)datesLabelPanel.getComponent(1);
		// Clicking the date header flips the date order, swaps the arrow icon and rebuilds the
		// checkboxes; updateDates keeps the ticks by matching label text.
		datesLabelPanel.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				m_DatesPanelOrderDescending = !m_DatesPanelOrderDescending;
				if (m_DatesPanelOrderDescending) {
					labelDatesSort.setIcon(RomexisToolBar.COLUMN_DOWN);
				} else {
					labelDatesSort.setIcon(RomexisToolBar.COLUMN_UP);
				}
				labelDatesSort.repaint();
				updateDates();
			}
		});
		labelDatesSort.setIcon(RomexisToolBar.COLUMN_UP);

		datePanel.add(scroller);
		scroller.setAlignmentX(Component.LEFT_ALIGNMENT);
		scroller.setAlignmentY(Component.TOP_ALIGNMENT);

		// The all-dates box is created with -1 as its value, so getDateCheckPanel stores it in
		// m_AllDatesCheckBox. m_DateChecks is still null at this point, so the box is not added to
		// that list.
		datePanel.add(getDateCheckPanel(ResImg.L_ALL_DATES, true, true, -1));
		datePanel.setMinimumSize(new Dimension(m_DatePanelWidth, 40));
		datePanel.setPreferredSize(new Dimension(m_DatePanelWidth, m_MinimumSize.height));
		datePanel.setMaximumSize(new Dimension(m_DatePanelWidth, 9999));
		imagePanel.setMaximumSize(new Dimension(9999, m_MinimumSize.height));
		m_OverviewPanel.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
		m_OverviewPanel.add(scroller2container);
		// The table scroll shares the container with the thumbnail scroll; the mode buttons keep
		// only one of the two visible.
		scroller2container.add(m_ImageTableScroll);
		m_IntraBorder.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
		m_IntraBorder.add(intraPlaceHolder);
		m_IntraBorder.add(Box.createVerticalGlue());
		m_OverviewPanel.add(m_IntraBorder);
		m_IntraBorder.setVisible(false);
		// The tooth column starts hidden; the teeth toggle shows it.
		m_ToothPanel.setVisible(false);
		m_OverviewPanel.add(m_ToothPanel);
		m_OverviewPanel.add(datePanel);
		buttonPanel.setOpaque(true);
		buttonPanel.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
		mainPanel.add(Box.createVerticalStrut(2));
		mainPanel.add(buttonPanel);
		mainPanel.add(Box.createVerticalStrut(2));
		mainPanel.add(m_OverviewPanel);
		m_MainPanel = mainPanel;
		m_ButtonPanel = buttonPanel;
		// The button row may stretch in width only and keeps its preferred height.
		Dimension bp = buttonPanel.getPreferredSize();
		bp.width = 9999;
		buttonPanel.setMaximumSize(bp);

		m_TabbedPane = new JTabbedPane(JTabbedPane.LEFT);
		m_CardPanel = new JPanel();
		m_CardPanel.setOpaque(false);
		m_CardLayout = new CardLayout();
		m_CardPanel.setLayout(m_CardLayout);
		// Cards are keyed MAIN, STUDY, RAD and ATT; cardShow and selectStudy switch by these keys.
		// The optional cards exist only when their panels were given.
		m_CardPanel.add("MAIN", mainPanel);
		if (m_StudyPanel != null)
			m_CardPanel.add("STUDY", m_StudyPanel);
		if (radiologyModule != null)
			m_CardPanel.add("RAD", radiologyModule);
		if (m_AttachmentPanel != null)
			m_CardPanel.add("ATT", (Component) m_AttachmentPanel);
		add(m_CardPanel);

		setOpaque(false);

		// Switching to the compare tab asks the listener for full-sized versions of the selected
		// images.
		m_TabbedPane.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				if (m_TabbedPane.getSelectedComponent() == m_ImgComparePanel) {
					if (m_ImgOverviewListener != null) {
						m_ImgOverviewListener.getSelectedAsFullSized();
					}
				}
			}
		});

		// Work that depends on layout runs on the event queue after show and resize: showing lays
		// out the current mode again, and resizing recomputes the filmstrip and carousel heights.
		addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent ce) {
				SwingUtilities.invokeLater(new Runnable(){
					public void run() {
						m_ImagePanel.setMode(m_ImagePanel.mode);
					}});
			}
			public void componentResized(ComponentEvent ce) {
				SwingUtilities.invokeLater(new Runnable(){
					public void run() {
						recalcFixedHeights(true);
					}});
			}
		});
	}

	/**
	 * Builds the context menu for the thumbnail panel's selection (modifySelection true) or for
	 * the table's selected rows. Items that act on a selection are disabled when it is empty and
	 * check again when fired. Nothing is shown without a navigator state or in the print editor.
	 * Unlock needs image locking enabled; refresh and inactivate are left out in viewer builds.
	 */
	public void showPopupMenu(java.awt.event.MouseEvent me, boolean modifySelection) {
		if (m_IntraNavigatorState == null || m_isPrintEditor) {
			return;
		}
		final ArrayList<CDecodedImage> image_selection = modifySelection ? 
				m_ImagePanel.getSelectedImages() : new ArrayList<CDecodedImage>();
		if (!modifySelection) {
			int[] selectedRows = m_ImageTable.getSelectedRows();
			// View row numbers are used directly as indexes into the model's data list.
			for (Integer row: selectedRows) {
				CDecodedImage cdi = ((TableModelImages) m_ImageTable.getModel()).getData().get(row);
				image_selection.add(cdi);
			}
		}


		final boolean enableSelectionItems = 
				image_selection.size() > 0;

		JPopupMenu pm = new JPopupMenu();
		JMenuItem expItem = new JMenuItem(ResImg.L_EXPORT_SELECTED_IMAGES);
		expItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (image_selection.size() < 1) return;
				m_ImgOverviewListener.exportImages(image_selection);
			}
		});
		expItem.setEnabled(enableSelectionItems);

		JMenuItem expAllItem = new JMenuItem(ResImg.L_EXPORT_ALL_IMAGES);
		expAllItem.addActionListener(getExportAllImagesActionListener());
		
		JMenuItem mi = new JMenuItem(ResImg.L_MOVE_IMAGE);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (image_selection.size() < 1) return;
				m_ImgOverviewListener.moveImage(ImgOverviewPanel2.this, image_selection);
			}
		});
		mi.setEnabled(enableSelectionItems);

		JMenuItem ui = new JMenuItem(ResBase.L_UNLOCK_IMAGE);
		// Unlocking first needs permission 81 through an authorisation dialog. It then unlocks
		// each image and, for study rows, the linked study and the matching study in the context,
		// regenerates the thumbnails and drops them from the panel cache so they are redrawn.
		ui.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (image_selection.size() < 1) return;
				if (!m_App.getPermissionService().checkAnyPermissionWithAuthDlg(81)) {
					return;
				}
				for (CDecodedImage cdi: image_selection) {
					cdi.setIsLocked(false);
					if (cdi.getImageType() == 9999) {
						cdi. getThumbnailLinkedStudy().setIsLocked(false);
						for (CStudy study: m_ImgContext.getCStudies()) {
							if (study.getStudyID() == cdi.getThumbnailLinkedStudy().getStudyID()) {
								study.setIsLocked(false);
							}
						}
					}
					ImageTools.generateImageThumbnail(null, cdi,  cdi.getThumbnailLinkedStudy(),
							(Hashtable)m_App.getCurrentPatient().getCDImageHashtableCopy());
					m_ImagePanel.removeThumbCache(cdi.getImageID());
				}
				repaint();
			}
		});
		ui.setEnabled(enableSelectionItems);

		Icon deleteicon = ResImg.loadIcon("icon_delete.png");
		JMenuItem ii = new JMenuItem(RxText.L_INACTIVATE, deleteicon);
		// Plain images are inactivated in one listener call; study rows (type 9999) are deleted
		// one study at a time.
		ii.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (image_selection.size() < 1) return;
				ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>();	
				ArrayList<CStudy> studies = new ArrayList<CStudy>();
				for (CDecodedImage cdi: image_selection) {
					if (cdi.getImageType() != 9999) {
						cdimageStack.add(cdi);
					} else {
						studies.add(cdi.getThumbnailLinkedStudy());
					}
				}
				if (!cdimageStack.isEmpty()) {
					m_ImgOverviewListener.inactivateImage(m_ImageTable, cdimageStack);
				}
				for (CStudy study: studies) {
					m_ImgOverviewListener.deleteStudy(study);
				}
			}
		});
		ii.setEnabled(enableSelectionItems);

		pm.add(expItem);
		pm.add(expAllItem);
		pm.add(mi);
		if (RxSettings.getGN(RxSettings.KEY_GN_IMAGE_LOCKING_ENABLED, 0)==1) {
			pm.add(ui);
		}
		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
			JMenuItem rf = new JMenuItem(RxText.L_REFRESH);
			// Reloads the patient's image list through the patient module and then has the
			// listener refresh without flushing, showing a wait cursor meanwhile.
			rf.addActionListener((ae)->	 {
					this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					IPatientModule pmodule = m_App.getServiceProvider(IPatientModule.class);
					pmodule.refreshImageList();
					m_ImgOverviewListener.refreshImageList(false);
					this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				});	
			pm.add(rf);
			pm.addSeparator();
			pm.add(ii);
		}
		pm.show((Component)me.getSource(), me.getX(), me.getY());
	}

	/**
	 * Key of the card now shown; cardShow and showTabButtons use it to decide which button row
	 * holds the tab and expand buttons.
	 */
	String m_CardShown = "MAIN";

	/**
	 * Maps a tab number to a card; the numbering depends on licences. Overview is 0, studies take
	 * the next number when feature 20 is licensed, radiology the next when 125 is, and attachments
	 * the one after. Example: with only 125 licensed, 1 shows radiology and 2 attachments.
	 * Afterwards the tab and expand buttons move into the button row of the card now shown.
	 */
	public void cardShow(int c) {
		int index = 0;
		int mainindex = index;
		int studyindex = -1; 
		if (m_App.isFeatureLicensed(20)) {
			index++;
			studyindex = index;
		}
		int radioindex = -1;
		if (m_App.isFeatureLicensed(125)) {
			index++;
			radioindex = index;
		}
		index++;
		int attindex = index;
		if (c == mainindex) {
			m_CardShown = "MAIN";
			m_CardLayout.show(m_CardPanel, "MAIN");
			if (m_ButtonBrowse != null) {
				m_ButtonBrowse.setSelected(true);
			}
		} else if (c == studyindex) {
			m_CardShown = "STUDY";
			m_CardLayout.show(m_CardPanel, "STUDY");
			if (m_ButtonStudies != null) {
				m_ButtonStudies.setSelected(true);
			}
		} else if (c == radioindex) {
			m_CardShown = "RAD";
			m_CardLayout.show(m_CardPanel, "RAD");
			if (m_ButtonRadiology != null) {
				m_ButtonRadiology.setSelected(true);
			}
		} else if (c == attindex) {
			m_CardShown = "ATT";
			m_CardLayout.show(m_CardPanel, "ATT");
			if (m_ButtonAttachments != null) {
				m_ButtonAttachments.setSelected(true);
			}
		}
		if (m_CardShown.equals("MAIN")) {
			if (m_ButtonExpand != null && m_ButtonExpand.getParent() != m_ButtonPanel) {
				m_ButtonExpand.getParent().remove(m_ButtonExpand);
				m_ButtonPanel.add(m_ButtonExpand);
			}
			if (m_TabButtonPanel.getParent() != m_ButtonPanel) {
				if (m_TabButtonPanel.getParent() != null) {
					m_TabButtonPanel.getParent().remove(m_TabButtonPanel);
				}
				// Inserted before the last component, so the row's final item stays at the end.
				m_ButtonPanel.add(m_TabButtonPanel, m_ButtonPanel.getComponentCount() - 1);
			}
		}
		if (m_CardShown.equals("STUDY")) { 
			if (m_TabButtonPanel.getParent() == m_ButtonPanel) {
				m_TabButtonPanel.getParent().remove(m_ButtonPanel);
				m_StudyButtonPanel.add(m_TabButtonPanel);
			}
			if (m_ButtonExpand != null && m_ButtonExpand.getParent() == m_ButtonPanel) {
				m_ButtonExpand.getParent().remove(m_ButtonExpand);
				m_StudyButtonPanel.add(m_ButtonExpand);
			}
		}
	}

	public void closeProperties(){
		if (m_ImagePanel.m_PropertiesDialog != null && m_ImagePanel.m_PropertiesDialog.isShowing()) {
			m_ImagePanel.m_PropertiesDialog.dispose();
		}
	}

	Thread m_FaderThread;
	/**
	 * Fades out the properties popup when the mouse, above this panel, stays outside it for a
	 * second. At most one fader thread is kept in m_FaderThread. Entering the popup interrupts it,
	 * leaving the popup starts one if none is running, and moving down to this panel interrupts it
	 * and restores 0.85 opacity.
	 */
	public void trackMouse(Point mp) {
		if (m_ImagePanel.m_PropertiesDialog != null && m_ImagePanel.m_PropertiesDialog.isShowing()) {
			Point ip = getLocationOnScreen();
			if (mp.y < ip.y) {
				Point p = m_ImagePanel.m_PropertiesDialog.getLocationOnScreen();
				Rectangle r = new Rectangle(p.x, p.y, m_ImagePanel.m_PropertiesDialog.getWidth(), m_ImagePanel.m_PropertiesDialog.getHeight());
				if (r.contains(mp)) {
					if (m_FaderThread != null) {
						try {
							m_FaderThread.interrupt();
						} catch (Exception e) {
						}
					}
					m_FaderThread = null;
				} else {
					if (m_FaderThread == null) {
						// fade the properties dialog out after a second outside of it
						m_FaderThread = new Thread(new Runnable(){

							public void run() {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									return;
								}
								try {
									if (m_ImagePanel.m_PropertiesDialog != null && m_ImagePanel.m_PropertiesDialog.isShowing()) {
										// Opacity falls from 0.85 in steps of 0.1 every 10 ms,
										// about nine steps, and then the dialog is disposed.
										for (float alpha = 0.85f; alpha >= 0; alpha -= 0.1f) {
											m_ImagePanel.m_PropertiesDialog.setTransparency(alpha);
											try {
												Thread.sleep(10);
											} catch (InterruptedException e) {
											}
										}
										// The popup's last position is kept so it reopens at the
										// same place; saveToGlobalSettings also stores it.
										if (m_ImagePanel.m_PropertiesDialog.isShowing()) {
											m_ImagePanel.m_ManPopX = m_ImagePanel.m_PropertiesDialog.getLocation().x;
											m_ImagePanel.m_ManPopY = m_ImagePanel.m_PropertiesDialog.getLocation().y;
										}
										m_ImagePanel.m_PropertiesDialog.dispose();
									}
								} catch (Exception e) {
								} 
								m_FaderThread = null;
							}});
						m_FaderThread.start();
					}
				}
			} else {
				if (m_FaderThread != null) {
					try {
						m_FaderThread.interrupt();
					} catch (Exception e) {
					}
					m_FaderThread = null;
					if (m_ImagePanel.m_PropertiesDialog != null) {
						m_ImagePanel.m_PropertiesDialog.setTransparency(0.85f);
					}
				}
			}
		}
	}

	/**
	 * The filmstrip height is the scroll pane height minus a 16 pixel scroll bar allowance, the
	 * thumbnail description and twice the edge distance, capped at 230. The carousel gets two
	 * thirds of the uncapped value, kept between 100 and 230. Example: height 400, description 20,
	 * edge distance 5 give 354, so the filmstrip is capped to 230, and 236 for the carousel, also
	 * capped to 230.
	 */
	private void recalcFixedHeights(boolean refresh) {
		int scrollh = 16;
		if (m_ImagePanelScroll.getHorizontalScrollBar() != null) {
			m_ImagePanelScroll.getHorizontalScrollBar().getHeight();
			if (!m_ImagePanelScroll.getHorizontalScrollBar().isShowing()) {
				scrollh = 16;
			}
		} 
		m_ImagePanel.m_CategoryFilmstripHeight = m_ImagePanelScroll.getHeight() - 
				scrollh - 
				m_ImagePanel.thumbdesc - 
				2*m_ImagePanel.thumbedgedist;
		m_ImagePanel.m_CategoryCarouselHeight = m_ImagePanel.m_CategoryFilmstripHeight * 2 / 3;
		if (m_ImagePanel.m_CategoryFilmstripHeight > 230) {
			m_ImagePanel.m_CategoryFilmstripHeight = 230;
		}
		if (m_ImagePanel.m_CategoryCarouselHeight > 230) {
			m_ImagePanel.m_CategoryCarouselHeight = 230;
		}
		if (m_ImagePanel.m_CategoryCarouselHeight < 100) {
			m_ImagePanel.m_CategoryCarouselHeight = 100;
		}
		if (refresh) {
			m_ImagePanel.setMode(m_ImagePanel.mode);
		}
	}

	/**
	 * Table thumbnail cache keyed by image id; setImages clears it, and a study folder toggle
	 * removes that row's entry.
	 */
	Hashtable<Integer, BufferedImage> m_MiniImageCache = new Hashtable<Integer, BufferedImage> ();

	public JPanel getButtonPanel() {
		return m_ButtonPanel;
	}

	/**
	 * The inverse of the thumbnail panel's keep-open flag.
	 */
	public boolean getCloseWhenCapturing() {
		return !m_ImagePanel.keepOpenWhenCapturing;
	}

	public void resize() {
		m_ImagePanel.setMode(m_ImagePanel.mode);
	}

	public void showControls(boolean show) {
		m_ButtonPanel.setVisible(show);
	}

	/**
	 * Besides showing or hiding the date column, switches the thumbnail area to a transparent look
	 * with 0.3 transparency and no properties popup, whatever value is passed.
	 */
	public void showDateFilters(boolean show) {
		m_DatePanel.setVisible(show);
		m_DatesPanel.setVisible(show);
		m_OverviewPanel.setBorder(null);
		m_ImagePanel.m_BasicMode = false;
		m_ImagePanel.showProperties = false;
		m_ImagePanel.m_Transparency = 0.3f;

		m_ImagePanel.setOpaque(false);
		m_ImagePanelScroll.getViewport().setOpaque(false);
		m_ImagePanelScroll.setOpaque(false);
		m_OverviewPanel.setOpaque(false);
	}
	
	/**
	 * Light variant of the browser: controls and date filters hidden, white backgrounds, the dark
	 * style off, all-images mode (1) and small headings.
	 */
	public void setCloudBrowserMode() {
		boolean show = false;
		showControls(false);
		m_ImagePanelScroll.getVerticalScrollBar().putClientProperty("Romexis.ScrollBarBlack", Boolean.FALSE);
		m_ImagePanel.reset();
		m_ImagePanel.setBackground(Color.white);
		m_ImagePanelScroll.getViewport().setBackground(Color.white);
		m_OverviewPanel.setBackground(Color.white);
		m_DatePanel.setVisible(show);
		m_DatesPanel.setVisible(show);
		m_OverviewPanel.setBorder(null);
		m_ImagePanel.m_BasicMode = false;
		m_ImagePanel.m_Dark = false;
		m_ImagePanel.showProperties = false;

		m_ImagePanel.setOpaque(false);
		setBrowserMode(1);
		setBorder(null);
		m_ImagePanel.showSmallHeadings(true);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (m_SliderScale != null) {
					// 66 is the slider's minimum; through the slider listener this gives
					// thumbnails 66 high and 99 wide.
					m_SliderScale.setValue(66);
				}
			}
		});
	}

	/**
	 * Set by setFileBrowserMode; the table then lists all images instead of only the 2D ones.
	 */
	boolean m_InFileMode = false;
	/**
	 * The box created with value -1; getDateCheckPanel assigns it.
	 */
	JCheckBox m_AllDatesCheckBox;
	/**
	 * The last settings string loaded or saved; saveToGlobalSettings writes nothing when the new
	 * string equals it.
	 */
	String m_GlobalSettingsString;
	CUser m_LastUser;

	public void setFileBrowserMode() {
		m_ImagePanel.m_BasicMode = false;
		m_ImagePanel.showProperties = false;
		m_ImagePanel.setOpaque(false);
		m_ImagePanelScroll.getViewport().setOpaque(false);
		m_ImagePanelScroll.setOpaque(false);
		m_OverviewPanel.setOpaque(false);
		m_ButtonCatVolumes.setVisible(true);
		m_ButtonCatStudies.setVisible(false);
		setBorder(null);
		m_InFileMode = true;
	}
	
	/**
	 * Creates one row of the date column: a checkbox holding its value as a client property,
	 * ticked at first. Rows with front false (years) use bold 15 point text placed before the box.
	 * Ticking or unticking any box reapplies the whole date filter.
	 */
	public JPanel getDateCheckPanel(String date, boolean front, boolean center, int daten) {
		JPanel alldates = new JPanel();
		alldates.setAlignmentX(Component.LEFT_ALIGNMENT);
		alldates.setAlignmentY(Component.TOP_ALIGNMENT);
		alldates.setLayout(new BoxLayout(alldates, BoxLayout.X_AXIS));
		alldates.setOpaque(false);
		final JCheckBox allcheck = new JCheckBox(date);
		if (m_DateChecks != null) m_DateChecks.add(allcheck);
		allcheck.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);

		allcheck.putClientProperty("ROMEXIS.DATE.CHECK", new Integer(daten));
		allcheck.setSelected(true);
		allcheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				Integer dn = (Integer) allcheck.getClientProperty("ROMEXIS.DATE.CHECK");
				// Values below 100000 are years or the all-dates value -1, and these boxes pass
				// their state on. A year sets every date of that year, and the all-dates box sets
				// every box. Example: ticking 2023 ticks 20230415, since 20230415/10000 is 2023.
				if (dn.intValue() < 100000) {
					for (JCheckBox cb: m_DateChecks) {
						Integer cdn = (Integer) cb.getClientProperty("ROMEXIS.DATE.CHECK");
						if (dn.intValue() > 0) {
							if (cdn.intValue() > 100000) {
								int year = cdn.intValue() / 10000;
								if (year == dn.intValue()) {
									cb.setSelected(allcheck.isSelected());
								}
							}
						} else {
							cb.setSelected(allcheck.isSelected());
						}
					}
				}

				// make a list with the selected dates
				LinkedList<Integer> okdates = new LinkedList<Integer>();
				boolean allselected = true;
				for (JCheckBox cb: m_DateChecks) {
					if (cb.isSelected()) {
						Integer cdn = (Integer) cb.getClientProperty("ROMEXIS.DATE.CHECK");
						okdates.add(cdn);
					} else {
						allselected = false;
					}
				}
				// uncheck when not all selected
				if (m_AllDatesCheckBox != null) {
					m_AllDatesCheckBox.setSelected(allselected);
				}
				// okdates holds the values of all ticked boxes, years and -1 included. The
				// thumbnail panel filters by it and returns per-category lists, which also feed
				// the navigator and the tooth panel.
				ArrayList<CDecodedImage>[] pics = m_ImagePanel.filterImages(okdates);

				if (m_IntraNavigatorPanel != null) {
					ArrayList<CDecodedImage> intras = new ArrayList<CDecodedImage>();
					intras.addAll(m_ImagePanel.intraImages);
					m_IntraNavigatorPanel.setImages(intras, false);
				}

				if (m_ToothRangePanel != null) {
					ArrayList<CDecodedImage> filtered_images =  new ArrayList<CDecodedImage>();
					for (ArrayList<CDecodedImage> pic: pics) {
						filtered_images.addAll(pic);
					}
					m_ToothRangePanel.setImages(filtered_images, false);
				}


				// The table keeps the 2D images whose exact date is in okdates. This subset
				// becomes m_ImageSelection, so study folder toggles reload from it and not from
				// the full list.
				ArrayList<CDecodedImage> tableImages = new ArrayList<CDecodedImage>();
				tableImages.addAll(m_ImgContext.get2DImages());
				ArrayList<CDecodedImage> remove = new ArrayList<CDecodedImage>();
				if (!tableImages.isEmpty()) {
					for (CDecodedImage cdi : tableImages) {
						Integer cdidate = new Integer(cdi.getImageInfo().getImageDate());
						if (!okdates.contains(cdidate)) {
							remove.add(cdi);
						}
					}
					for (CDecodedImage cdi : remove) {
						tableImages.remove(cdi);
					}
				}

				m_ImageSelection = tableImages;
				((TableModelImages) m_ImageTable.getModel()).setData(tableImages);
				((TableModelImages) m_ImageTable.getModel()).fireTableDataChanged();
				if (m_ToothRangePanel != null) {
					m_ToothRangePanel.filterImages();
				}
			}});

		JLabel alllabel = new JLabel(date);
		allcheck.setForeground(Color.WHITE);

		if (!front) {
			allcheck.setFont(alllabel.getFont().deriveFont(Font.BOLD, 15.0f));
		}
		alldates.add(Box.createHorizontalGlue());
		if (!front) {
			allcheck.setHorizontalTextPosition(SwingConstants.LEADING);
		}

		alldates.add(allcheck);
		// Each row is 90 wide, like m_DatePanelWidth's default, and two pixels taller than a plain
		// label.
		Dimension p = new Dimension(90, alllabel.getPreferredSize().height + 2);
		alldates.setMaximumSize(p);
		if (!center) {
			allcheck.setMaximumSize(p);
			allcheck.setPreferredSize(p);
		}
		// Only the all-dates box is created with a negative value.
		if (daten < 0) {
			m_AllDatesCheckBox = allcheck;
		}
		return alldates;
	}

	/**
	 * Viewer setup: hides refresh and disables the first tab that holds a StudySelectionPanel, if
	 * there is one.
	 */
	public void initComponentForRxViewer() {

		m_ButtonRefresh.setVisible(false);
		int tabCount = m_TabbedPane.getTabCount();
		int studyTabIndex = -1;
		for (int i = 0; i < tabCount; i++) {
			Component comp = m_TabbedPane.getComponentAt(i);
			if (comp instanceof StudySelectionPanel) {
				studyTabIndex  = i;
				break;
			}
		}
		if (studyTabIndex != -1) {
			m_TabbedPane.setEnabledAt(studyTabIndex, false);
		}	
	}


	public boolean isRadiologyTabSelected() {
		Component comp = m_TabbedPane.getSelectedComponent();
		if (comp != null) {
			return comp.getClass().getName().startsWith("RadiologyPanel");
		}
		return false;
	}

	/**
	 * A null user keeps the last one. The cached settings string is emptied, so the next save is
	 * not skipped as unchanged, and then the user's stored settings are loaded.
	 */
	public void setUser(CUser cuser) {
		if (cuser != null) m_LastUser = cuser;
		if (m_LastUser != null) {
			m_GlobalSettingsString = new String("");
			resetToGlobalSettings(m_LastUser);
		}
	}

	/**
	 * Field 4 of the settings string; a value of 0 or less is saved as an empty field.
	 */
	public int m_StoredHeight = -1;

	/**
	 * The table's current subset from the navigator or the date filter, or null for the full
	 * context.
	 */
	AbstractList<CDecodedImage> m_ImageSelection;

	/**
	 * Loads the user's settings from key 801 (print editor), 802 (DR) or 800 (otherwise), stored
	 * as hexBits;popupX;popupY;height;allImagesHeight;gridHeight. Any early return or exception
	 * leaves found false, so the finally block resets the thumbnail panel to defaults. Example: a
	 * first field of 8110000 gives mode 1, category mask 1 and sort 1.
	 */
	private void resetToGlobalSettings(CUser cuser) {
		int skey = m_isPrintEditor ? 801 : 
			m_isDR ? 802 :
				800;
		boolean found = false;
		GlobalSetting gs = RxSettings.getGlobalSetting(skey, cuser.getPersonID());
		try {
			if (gs == null) return;
			String s = gs.getStringValue();
			if (s == null) return;
			m_GlobalSettingsString = s;
			String[] ss = s.split(";");
			if (ss == null || ss.length == 0) return;
			String sss = ss[0];
			int bits = -1;
			try {
				// Integer.parseInt does not accept hex above 7fffffff; a failed parse leaves -1,
				// and all bit fields are then skipped.
				bits = Integer.parseInt(sss, 16);
			} catch (NumberFormatException e){}
			if (bits != -1) {
				m_DefaultMode = bits >>> 27;
				m_ShowCats = (bits & 0x7f00000) >> 20;
				m_SortMode = (bits & 0xf0000) >> 16;
				if (m_SortMode < 0 || 
						m_SortMode > 3) {
					m_SortMode = 1;
				}
				// A category mask of 0, or one above 0x1f, is read as a different layout: the mode
				// is taken from bit 24 upward and all categories are shown.
				if (m_ShowCats == 0 || m_ShowCats >= 0x20) {
					RxLogWriter.LOG.debug("ShowCats:" + m_ShowCats + ":bits:" + Integer.toHexString(bits) + ":shifted:" +
							Integer.toHexString((bits & 0x7f00000) >> 20));
					m_DefaultMode = bits >> 24;
					m_ShowCats = 0x1f;
				}
				// Modes above 10 are clamped to 10, which setModeToggleButtons treats as grid.
				if (m_DefaultMode > 10) {
					RxLogWriter.LOG.debug("Default Mode:" + m_DefaultMode + ":bits:" + Integer.toHexString(bits) + ":shifted:" +
							Integer.toHexString(bits >>> 27));
					m_DefaultMode = 10;
				}

				// The low 16 bits hold the display flags at the positions saveToGlobalSettings
				// writes. Most of them are then set to fixed values, so only closeOnDoubleClick
				// and keepOpenWhenCapturing keep their decoded values, and the mask is forced to
				// 0x1f.
				int opts = bits & 0xffff;
				m_ImagePanel.showToothSites = (0x8000 & opts) != 0;
				m_ImagePanel.showImageDate = (0x4000 & opts) != 0;
				m_ImagePanel.showEvaluation = (0x2000 & opts) != 0;
				m_ImagePanel.showUpdateDate = (0x1000 & opts) != 0;
				m_ImagePanel.showComment = (0x800 & opts) != 0;
				m_ImagePanel.showIntraNavigator = (0x400 & opts) != 0;
				m_ImagePanel.showIntraCategories = (0x200 & opts) != 0;
				m_ImagePanel.closeOnDoubleClick = (0x100 & opts) != 0;
				m_ImagePanel.showProperties = (0x80 & opts) != 0;
				m_ImagePanel.showPatches = (0x40 & opts) != 0;
				m_ImagePanel.showSmallHeadings = (0x20 & opts) != 0;
				m_ImagePanel.showZoomAnimation = (0x10 & opts) != 0;
				m_ImagePanel.keepOpenWhenCapturing = (0x8 & opts) != 0;

				m_ImagePanel.showToothSites = true;
				m_ImagePanel.showImageDate = true;
				m_ImagePanel.showEvaluation = false;
				m_ImagePanel.showUpdateDate = false;
				m_ImagePanel.showComment = true;
				m_ImagePanel.showIntraNavigator = false;
				m_ImagePanel.showIntraCategories = false;
				m_ImagePanel.showProperties = false;
				m_ImagePanel.showPatches = true;
				m_ImagePanel.showSmallHeadings = true;
				m_ImagePanel.showZoomAnimation = false;
				m_ShowCats = 0x1f;
			}
			if (ss.length > 1) {
				try {
					m_ImagePanel.m_ManPopX = Integer.parseInt(ss[1]);
				} catch (NumberFormatException e) {}
			}
			if (ss.length > 2) {
				try {
					m_ImagePanel.m_ManPopY = Integer.parseInt(ss[2]);
				} catch (NumberFormatException e) {}
			}
			if (ss.length > 3) {
				try {
					m_StoredHeight = Integer.parseInt(ss[3]);
				} catch (NumberFormatException e) {}
			}
			if (ss.length > 4) {
				try {
					m_ImagePanel.m_AllImagesHeight = Integer.parseInt(ss[4]);
					// Stored heights below 20 fall back to 124 for all images and to 79 for the
					// category grid.
					if (m_ImagePanel.m_AllImagesHeight < 20) {
						m_ImagePanel.m_AllImagesHeight = 124;
					}
				} catch (NumberFormatException e) {}
			}
			if (ss.length > 5) {
				try {
					m_ImagePanel.m_CategoryGridHeight = Integer.parseInt(ss[5]);
					if (m_ImagePanel.m_CategoryGridHeight < 20) {
						m_ImagePanel.m_CategoryGridHeight = 79;
					}
				} catch (NumberFormatException e) {}
			}
			found = true;
		} finally {
			if (!found) {
				m_ImagePanel.resetToDefaults();
			}
		}
	}

	


	/**
	 * Packs the view state into the format resetToGlobalSettings reads and writes it only when it
	 * differs from the last string and a user is known. An existing setting is replaced, otherwise
	 * a new one is inserted, both on the server proxy and in the local RxSettings cache. Example:
	 * mode 1, mask 0x1f, sort 1 and only tooth sites on give 9f18000.
	 */
	private void saveToGlobalSettings() {
		// mode in bits 27+, categories in bits 20-26, sort mode in bits 16-19, display flags below
		int bits = 0;
		bits |= m_DefaultMode << 27;
		bits |= m_ShowCats << 20;
		bits |= m_SortMode << 16;
		if (	m_ImagePanel.showToothSites )				bits |= 0x8000;
		if (	m_ImagePanel.showImageDate )				bits |= 0x4000;
		if (	m_ImagePanel.showEvaluation )				bits |= 0x2000;
		if (	m_ImagePanel.showUpdateDate )				bits |= 0x1000;
		if (	m_ImagePanel.showComment )					bits |= 0x800;
		if (	m_ImagePanel.showIntraNavigator )			bits |= 0x400;
		if (	m_ImagePanel.showIntraCategories )			bits |= 0x200;
		if (	m_ImagePanel.closeOnDoubleClick )			bits |= 0x100;
		if (	m_ImagePanel.showProperties )				bits |= 0x80;
		if (	m_ImagePanel.showPatches )					bits |= 0x40;
		if (	m_ImagePanel.showSmallHeadings )			bits |= 0x20;
		if (	m_ImagePanel.showZoomAnimation )			bits |= 0x10;
		if (	m_ImagePanel.keepOpenWhenCapturing )		bits |= 0x08;
		// No stored height gives an empty field; on the next load it fails to parse and
		// m_StoredHeight keeps its value.
		String saveString = Integer.toHexString(bits) + ";" + m_ImagePanel.m_ManPopX + ";" +
				m_ImagePanel.m_ManPopY + ";" + (m_StoredHeight > 0 ? Integer.toString(m_StoredHeight) : "") + ";" +
				m_ImagePanel.m_AllImagesHeight + ";" + m_ImagePanel.m_CategoryGridHeight + ";";
		if (!saveString.equals(m_GlobalSettingsString) && m_LastUser != null) {
			int skey = m_isPrintEditor ? 801 : 
				m_isDR ? 802 :
					800;
			GlobalSetting oldsetting = RxSettings.getGlobalSetting(skey, m_LastUser.getPersonID());
			// Updated before the write, so after a failed write the same state is not written
			// again until something changes.
			m_GlobalSettingsString = saveString;
			RxLogWriter.LOG.debug("ImgOverviewPanel:saveChanges saving:" + saveString + 
					":" + m_LastUser.getName() + 
					":Mode:" + m_DefaultMode + 
					":Cats:" + m_ShowCats + 
					":Sort:" + m_SortMode + 
					":Bits:" + Integer.toHexString(bits));
			GlobalSetting gs = new GlobalSetting();
			gs.setSKey(skey);
			gs.setPersonID(m_LastUser.getPersonID());
			gs.setStringValue(saveString);
			gs.setUpdatedBy(m_LastUser.getPersonID());
			try {
				// An existing setting is replaced on the server and then swapped in the local
				// cache; otherwise the inserted record returned by the server is added to the
				// cache.
				if (oldsetting != null) {
					RxLogWriter.LOG.debug("ImgOverviewPanel:saveChanges replacing old setting for:" + m_LastUser.getPersonID());
					gs = m_App.getBaseProxy().replaceGlobalSettingValue(gs);
					RxSettings.replaceGlobalSetting(oldsetting, gs);
				} else {
					RxLogWriter.LOG.debug("ImgOverviewPanel:saveChanges inserting new setting for:" + m_LastUser.getPersonID());
					gs = m_App.getBaseProxy().insertGlobalSettingValue(gs);
					RxSettings.addGlobalSetting(gs);
				}
			} catch (Exception ex) {
				RxLogWriter.LOG.debug("ImgOverviewPanel:error saving changes:" + ex);
			}
		}
	}

	/**
	 * Creates a JScrollPane that shows the given image list. 
	 */
	protected JScrollPane createImageListPane(ImageList imageList, Dimension size) {
		JScrollPane sp = new JScrollPane();
		sp.getViewport().add(imageList);
		sp.setAlignmentX(Component.LEFT_ALIGNMENT);
		sp.setAlignmentY(Component.TOP_ALIGNMENT);
		sp.setMaximumSize(new Dimension(size));
		sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// The vertical bar moves 20 pixels per unit step and 100 per block; the maximum size is a
		// copy of the given dimension.
		sp.getVerticalScrollBar().setBlockIncrement(100);
		sp.getVerticalScrollBar().setUnitIncrement(20);
		return sp;
	}

	/**
	 * Called when the selection of an ImageList object changes. 
	 * 
	 */
	private void imageSelChanged(ImageList imageList) {
		// The selected entry may be a single image or a stack collection; every image in a stack
		// toggles together. The listener is notified even when nothing is selected.
		Object image = imageList.getSelectedImage();
		if (image != null) {
			if (image instanceof CDecodedImage) {
				((CDecodedImage) image).toggleSelection();
			} else if (image != null && image instanceof Collection) {
				Collection c = (Collection) image;
				Iterator it = c.iterator(); 
				while (it.hasNext()) {
					Object item = it.next();
					if (item != null && item instanceof CDecodedImage) {
						((CDecodedImage) item).toggleSelection();
					}
				}
			}
			this.repaint();
		}
		if (m_ImgOverviewListener != null) m_ImgOverviewListener.selectionChanged();
	}

	public void selectionChanged() {
		updateSelectedLabel();
	}
	/**
	 * Both labels show the number of images selected in the context; they start hidden.
	 */
	private void updateSelectedLabel() {
		int size = 0;
		if (m_ImgContext != null) {
			size = m_ImgContext.getImageSelection().size();
		}
		m_SelectedLabel.setText(ResImg.L_SELECTED + ":" + size);
		m_SelectedLabelStudy.setText(ResImg.L_SELECTED + ":" + size);
	}

	/**
	 * Create panel with buttons
	 * @return Panel that contains the buttons
	 */
	private JPanel createButtonPanel(boolean xrayModule, boolean isPrintEditor) {
		// Besides the main row, fills the study panel's button row and sets m_StudyButtonPanel. It
		// needs m_StudyPanel to exist already, and it creates the slider, category label and grid
		// button that create_GUI passes to the thumbnail panel.
		JPanel panel = PanelFactory.createEmptyPanel(0);
		panel.setOpaque(false);


		Action action = null;

		// Categories mode (0); its button is created but stays hidden.
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				deselectCategoryButtons();
				m_ImagePanelScroll.setVisible(true);
				m_ImageTableScroll.setVisible(false);
				m_ImagePanel.setMode(0);
				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						revalidate();
					}});
			}
		};
		
		m_ButtonCategories = new JToggleButton(action);

		UsageTrackingTools.register(m_ButtonCategories, "ResImg.L_BROWSER_CATEGORIES");
		m_ButtonCategories.setIcon(ResImg.loadIcon("i_browser_categories.png"));
		m_ButtonCategories.setToolTipText(ResImg.L_BROWSER_CATEGORIES);
		m_ButtonCategories.setSelected(false);
		m_ButtonCategories.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
		panel.add(Box.createHorizontalStrut(1));
		panel.add(m_ButtonCategories);
		m_ButtonCategories.setVisible(false);
		
		


		// The table view sets the thumbnail panel to mode 1 behind the visible table, so switching
		// back to thumbnails shows all images.
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				deselectCategoryButtons();
				m_ImagePanelScroll.setVisible(false);
				m_ImageTableScroll.setVisible(true);
				setBrowserMode(1);
				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						revalidate();
					}});
			}
		};
		m_ButtonTable = new JToggleButton(action);

		UsageTrackingTools.register(m_ButtonTable, "ResImg.L_BROWSER_ALL_IMAGES_TABLE_FORMAT");
		m_ButtonTable.setIcon(ResUI.loadIcon("i_browser_carousel_primary.png"));
		m_ButtonTable.setSelectedIcon(ResUI.loadIcon("i_browser_carousel_selected.png"));
		
		m_ButtonTable.setToolTipText(ResImg.L_BROWSER_ALL_IMAGES_TABLE_FORMAT);
		m_ButtonTable.setSelected(false);
		m_ButtonTable.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
		panel.add(m_ButtonTable);
		
		

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				deselectCategoryButtons();
				m_ImagePanelScroll.setVisible(true);
				m_ImageTableScroll.setVisible(false);
				setBrowserMode(1);
			}
		};
		m_ButtonAllImages = new JToggleButton(action);
		UsageTrackingTools.register(m_ButtonAllImages, "ResImg.L_BROWSER_ALL_IMAGES");
		m_ButtonAllImages.setIcon(ResUI.loadIcon("i_browser_category_primary.png"));
		m_ButtonAllImages.setSelectedIcon(ResUI.loadIcon("i_browser_category_selected.png"));
		
		

		m_ButtonAllImages.setToolTipText(ResImg.L_BROWSER_ALL_IMAGES);
		m_ButtonAllImages.setSelected(true);
		m_ButtonAllImages.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
		panel.add(m_ButtonAllImages);

		

		// Grid, filmstrip and carousel select the current category's button again and set browser
		// modes 2, 3 and 4.
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				setCategoryButtonSelected(m_ImagePanel.currentcat);
				ImgOverviewPanel2.this.m_ImagePanelScroll.setVisible(true);
				ImgOverviewPanel2.this.m_ImageTableScroll.setVisible(false);
				setBrowserMode(2);
			}
		};
		m_ButtonGrid = new JToggleButton(action);
		UsageTrackingTools.register(m_ButtonGrid, "ResImg.L_BROWSER_GRID");
		m_ButtonGrid.setIcon(ResUI.loadIcon("i_browser_grid_primary.png"));
		m_ButtonGrid.setSelectedIcon(ResUI.loadIcon("i_browser_grid_selected.png"));
		
		

		m_ButtonGrid.setToolTipText(ResImg.L_BROWSER_GRID);
		m_ButtonGrid.setSelected(false);
		if (!m_isDR) {
			m_ButtonGrid.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
		} else {
			m_ButtonGrid.putClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT", Boolean.TRUE);
		}
		panel.add(m_ButtonGrid);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				setCategoryButtonSelected(m_ImagePanel.currentcat);
				ImgOverviewPanel2.this.m_ImagePanelScroll.setVisible(true);
				ImgOverviewPanel2.this.m_ImageTableScroll.setVisible(false);
				setBrowserMode(3);
			}
		};
		m_ButtonFilmstrip = new JToggleButton(action);

		UsageTrackingTools.register(m_ButtonFilmstrip, "ResImg.L_BROWSER_FILMSTRIP");
		m_ButtonFilmstrip.setIcon(ResImg.loadIcon("i_browser_filmstrip.png"));
		m_ButtonFilmstrip.setToolTipText(ResImg.L_BROWSER_FILMSTRIP);
		m_ButtonFilmstrip.setSelected(false);
		m_ButtonFilmstrip.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
		if (!m_isDR) {
			panel.add(m_ButtonFilmstrip);
		}
		// Filmstrip and carousel start hidden, and in DR mode they are not added at all.
		m_ButtonFilmstrip.setVisible(false);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				setCategoryButtonSelected(m_ImagePanel.currentcat);
				ImgOverviewPanel2.this.m_ImagePanelScroll.setVisible(true);
				ImgOverviewPanel2.this.m_ImageTableScroll.setVisible(false);
				setBrowserMode(4);
			}
		};
		m_ButtonCarousel = new JToggleButton(action);


		UsageTrackingTools.register(m_ButtonCarousel, "ResImg.L_BROWSER_CAROUSEL");
		m_ButtonCarousel.setIcon(ResImg.loadIcon("i_browser_carousel.png"));
		m_ButtonCarousel.setToolTipText(ResImg.L_BROWSER_CAROUSEL);
		m_ButtonCarousel.setSelected(false);
		m_ButtonCarousel.putClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT", Boolean.TRUE);
		
		if (!m_isDR) {
			panel.add(m_ButtonCarousel);
		}
		m_ButtonCarousel.setVisible(false);
		
		// One group for the view mode buttons, so selecting one unselects the others.
		ButtonGroup g = new ButtonGroup();
		g.add(m_ButtonCategories);
		g.add(m_ButtonTable);
		g.add(m_ButtonAllImages);
		g.add(m_ButtonGrid);
		g.add(m_ButtonFilmstrip);
		g.add(m_ButtonCarousel);

		if (!m_CatButtons) {
			panel.add(Box.createHorizontalStrut(16));
		} else {
			panel.add(Box.createHorizontalStrut(8));
		}


		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_ImagePanel.showBrowserOptions(m_ButtonSettings, 0, m_ButtonSettings.getHeight()+2, false);
				m_ButtonSettings.setSelected(false);
			}
		};
		// Settings, previous and next behave as push buttons: each does its action and then clears
		// its own toggle state.
		m_ButtonSettings = new JToggleButton(action);

		UsageTrackingTools.register(m_ButtonSettings, "ResImg.L_BROWSER_SETTINGS");
		m_ButtonSettings.setIcon(ResUI.loadIcon("i_browser_settings_primary.png"));
		m_ButtonSettings.setSelectedIcon(ResUI.loadIcon("i_browser_settings_selected.png"));
		
		
		m_ButtonSettings.setToolTipText(ResImg.L_BROWSER_SETTINGS);
		m_ButtonSettings.setSelected(false);
		panel.add(m_ButtonSettings);
		if (!m_CatButtons) {
			panel.add(Box.createHorizontalStrut(16));
		} else {
			panel.add(Box.createHorizontalStrut(8));
		}
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_ImagePanel.previous();
				m_ButtonPrev.setSelected(false);
			}
		};
		m_ButtonPrev = new JToggleButton(action);
		m_ButtonPrev.setIcon(ResImg.loadIcon("i_browser_previous.png"));
		m_ButtonPrev.setToolTipText(ResImg.L_BROWSER_PREVIOUS);
		m_ButtonPrev.setSelected(false);
		m_ButtonPrev.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
		panel.add(m_ButtonPrev);
		
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_ImagePanel.next();
				m_ButtonNext.setSelected(false);
			}
		};
		m_ButtonNext = new JToggleButton(action);
		m_ButtonNext.setIcon(ResImg.loadIcon("i_browser_next.png"));
		m_ButtonNext.setToolTipText(ResImg.L_BROWSER_NEXT);
		m_ButtonNext.setSelected(false);
		m_ButtonNext.putClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT", Boolean.TRUE);
		panel.add(m_ButtonNext);

		
		// Every category toggle calls onShow, which finds the selected button and turns it into a
		// category number.
		action = new AbstractAction(ResImg.L_STUDIES) {
			public void actionPerformed(ActionEvent e) {
				onShow(e);	
			}
		};
		m_ButtonCatStudies = new JToggleButton(action);
		UsageTrackingTools.register(m_ButtonCatStudies, "ResImg.L_STUDIES");
		m_ButtonCatStudies.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
		panel.add(Box.createHorizontalStrut(32));
		panel.add(m_ButtonCatStudies);

		action = new AbstractAction(RxText.L_PANO) {
			public void actionPerformed(ActionEvent e) {
				onShow(e);	
			}
		};
		m_ButtonPan = new JToggleButton(action);
		UsageTrackingTools.register(m_ButtonPan, "RxText.L_PANO");
		m_ButtonPan.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
		panel.add(Box.createHorizontalStrut(8));
		panel.add(m_ButtonPan);

		action = new AbstractAction(RxText.L_CBCT + " 2D") {
			public void actionPerformed(ActionEvent e) {
				onShow(e);	
			}
		};
		m_ButtonCBCT = new JToggleButton(action);
		UsageTrackingTools.register(m_ButtonCBCT, "RxText.L_CBCT");
		m_ButtonCBCT.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
		
		panel.add(Box.createHorizontalStrut(8));
		panel.add(m_ButtonCBCT);


		action = new AbstractAction(RxText.L_CEPH) {
			public void actionPerformed(ActionEvent e) {
				onShow(e);	
			}
		};
		m_ButtonCeph = new JToggleButton(action);
		UsageTrackingTools.register(m_ButtonCeph, "RxText.L_CEPH");
		m_ButtonCeph.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
		panel.add(Box.createHorizontalStrut(8));
		panel.add(m_ButtonCeph);

		action = new AbstractAction(RxText.L_PHOTO) {
			public void actionPerformed(ActionEvent e) {
				onShow(e);	
			}
		};
		m_ButtonPhoto = new JToggleButton(action);
		UsageTrackingTools.register(m_ButtonPhoto, "RxText.L_PHOTO");
		m_ButtonPhoto.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
		panel.add(Box.createHorizontalStrut(8));
		panel.add(m_ButtonPhoto);

		action = new AbstractAction(RxText.L_INTRA) {
			public void actionPerformed(ActionEvent e) {
				onShow(e);
			}
		};
		m_ButtonIntra = new JToggleButton(action);
		UsageTrackingTools.register(m_ButtonIntra, "RxText.L_INTRA");
		m_ButtonIntra.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
		panel.add(Box.createHorizontalStrut(8));
		panel.add(m_ButtonIntra);

		action = new AbstractAction(RxText.L_VOLUMES) {
			public void actionPerformed(ActionEvent e) {
				onShow(e);	
			}
		};
		m_ButtonCatVolumes = new JToggleButton(action);
		UsageTrackingTools.register(m_ButtonCatVolumes, "RxText.L_VOLUMES");
		m_ButtonCatVolumes.putClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT", Boolean.TRUE);
		panel.add(Box.createHorizontalStrut(8));
		panel.add(m_ButtonCatVolumes);

		
		m_CatGroup = new ButtonGroup();
		m_CatGroup.add(m_ButtonCatStudies);
		m_CatGroup.add(m_ButtonPan);
		m_CatGroup.add(m_ButtonCBCT);
		m_CatGroup.add(m_ButtonCeph);
		m_CatGroup.add(m_ButtonPhoto);
		m_CatGroup.add(m_ButtonOther);
		m_CatGroup.add(m_ButtonIntra);
		m_CatGroup.add(m_ButtonCatVolumes);
		// With category buttons on, prev/next and volumes are hidden; with them off, every
		// category toggle is hidden.
		if (m_CatButtons) {
			m_ButtonPrev.setVisible(false);
			m_ButtonNext.setVisible(false);
			m_ButtonCatVolumes.setVisible(false);
		} else {
			m_ButtonPan.setVisible(false);
			m_ButtonCBCT.setVisible(false);
			m_ButtonCeph.setVisible(false);
			m_ButtonPhoto.setVisible(false);
			m_ButtonIntra.setVisible(false);
			m_ButtonCatStudies.setVisible(false);
			m_ButtonCatVolumes.setVisible(false);
		}

		panel.add(Box.createHorizontalGlue());
		if (!m_CatButtons) {
			panel.add(Box.createHorizontalStrut(16));
		} else {
			panel.add(Box.createHorizontalStrut(6));
		}
		m_LabelCategory = new JLabel("<html>&nbsp<br><small>&nbsp");
		m_LabelCategory.setVisible(true);
		m_LabelCategory.setFont(m_LabelCategory.getFont().deriveFont(Font.BOLD));
		panel.add(m_LabelCategory);
		if (!m_CatButtons) {
			panel.add(Box.createHorizontalStrut(16));
		}
		panel.add(Box.createHorizontalGlue());

		

		
		// Horizontal slider from 66 to 230, starting at 144 and hidden by default.
		m_SliderScale = new JSlider(0, 66, 230, 144);
		m_SliderScale.setVisible(false);
		// Sets the thumbnail height from the slider, a width of 3/2 of it and a spacing of
		// width/10+10; e.g. 144 gives 216 wide and 31 apart. The height is stored for the current
		// mode so it is saved with the settings. All images, and the grid in intra mode, use the
		// all-images height. Mode 0 ignores the slider.
		m_SliderChangeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
				if (m_ImagePanel != null) {
					if (m_ImagePanel.mode != 0) {
						m_ImagePanel.thumbheight = m_SliderScale.getValue();
						m_ImagePanel.thumbwidth = 3
								* m_ImagePanel.thumbheight / 2;
						m_ImagePanel.thumbdist = m_ImagePanel.thumbwidth / 10 + 10;

						if (m_ImagePanel.mode == 1
								|| (m_ImagePanel.mode == 2 && m_ImagePanel.intramode)) {
							m_ImagePanel.m_AllImagesHeight = m_ImagePanel.thumbheight;
						} else if (m_ImagePanel.mode == 2) {
							m_ImagePanel.m_CategoryGridHeight = m_ImagePanel.thumbheight;
						} else if (m_ImagePanel.mode == 3) {
							m_ImagePanel.m_CategoryFilmstripHeight = m_ImagePanel.thumbheight;
						} else if (m_ImagePanel.mode == 4) {
							m_ImagePanel.m_CategoryCarouselHeight = m_ImagePanel.thumbheight;
						}
						m_ImagePanel.setMode(m_ImagePanel.mode);
					}

				}
			}
		};
		m_SliderScale.addChangeListener(m_SliderChangeListener);

		if (!m_CatButtons) {
			panel.add(Box.createHorizontalStrut(10));
		} else {
			panel.add(Box.createHorizontalStrut(6));
		}
		// The slider is 50 wide with category buttons and 100 without.
		Dimension sd = new Dimension(m_CatButtons ? 50 : 100, 
				m_SliderScale.getPreferredSize().height);
		m_SliderScale.setMaximumSize(sd);
		m_SliderScale.setPreferredSize(sd);
		m_SliderScale.setOpaque(false);

		action = new AbstractAction(ResImg.L_VIEW_SELECTED) {
			public void actionPerformed(ActionEvent e) {
				onViewSelected();
			}
		};
		m_ButtonViewSelected = new JButton(action);

		UsageTrackingTools.register(m_ButtonViewSelected, "ResImg.L_VIEW_SELECTED");

		// The view, clear and refresh buttons take the categories toggle's height so the row lines
		// up.
		int w = m_ButtonViewSelected.getPreferredSize().width;
		int h = m_ButtonCategories.getPreferredSize().height;

		LayoutTools.setComponentSize(m_ButtonViewSelected, w, h);

		action = new AbstractAction(ResImg.L_VIEW_STUDY) {
			public void actionPerformed(ActionEvent e) {
				onViewStudy();
			}
		};
		m_ButtonViewStudy = new JButton(action);
		UsageTrackingTools.register(m_ButtonViewStudy, "ResImg.L_VIEW_STUDY");

		action = new AbstractAction(ResImg.L_DELETE_STUDY) {
			public void actionPerformed(ActionEvent e) {
				onDeleteStudy();
			}
		};
		m_ButtonDeleteStudy = new JButton(action);
		UsageTrackingTools.register(m_ButtonDeleteStudy, "ResImg.L_DELETE_STUDY");

		action = new AbstractAction(ResImg.L_VIEW_SELECTED) {
			public void actionPerformed(ActionEvent e) {
				onViewSelected();
			}
		};
		JButton buttonViewSelectedFromStudy = new JButton(action);
		UsageTrackingTools.register(buttonViewSelectedFromStudy, "ResImg.L_VIEW_SELECTED");


		action = new AbstractAction(ResImg.L_SET_COMMENT) {
			public void actionPerformed(ActionEvent e) {
				onSetStudyComment();
			}
		};
		JButton buttonSetStudyComment = new JButton(action);
		UsageTrackingTools.register(buttonSetStudyComment, "ResImg.L_SET_COMMENT");

		JPanel studyBtnPanel = PanelFactory.createEmptyPanel(0);
		studyBtnPanel.setOpaque(false);
		// Only the X-ray module puts View selected in the main row and fills the study row; the
		// print editor leaves out Set comment and Delete study there.
		if (xrayModule) {
			panel.add(m_ButtonViewSelected);
			panel.add(Box.createRigidArea(new Dimension(8, 0)));

			JComponent[] components = {m_ButtonViewStudy, m_ButtonDeleteStudy, buttonViewSelectedFromStudy};
			LayoutTools.makeSameSize(components, (short) 1);
			studyBtnPanel.add(m_ButtonViewStudy);
			studyBtnPanel.add(buttonViewSelectedFromStudy);
			studyBtnPanel.add(PanelFactory.createFillerX());
			studyBtnPanel.add(PanelFactory.createFillerX());
			if (!isPrintEditor) {
				studyBtnPanel.add(buttonSetStudyComment);
				studyBtnPanel.add(PanelFactory.createFillerX());
				studyBtnPanel.add(m_ButtonDeleteStudy);
			}
		}
		// In small screen modes the shorter Clear label is used.
		boolean smallclear = false;
		if (UITools.isInSmallYMode() || UITools.isInSmallXMode()) {
			smallclear = true;
		}
		action = new AbstractAction(smallclear ? ResImg.L_CLEAR : RxText.L_CLEAR_SELECTION) {
			public void actionPerformed(ActionEvent e) {
				clearSelection();
			}
		};
		JButton buttonClearInStudy = new JButton(action);
		UsageTrackingTools.register(buttonClearInStudy, smallclear ? 
				"ResImg.L_CLEAR" : 
					"RxText.L_CLEAR_SELECTION");
		studyBtnPanel.add(buttonClearInStudy);

		studyBtnPanel.add(Box.createRigidArea(new Dimension(12, 0)));


		action = new AbstractAction(!m_isDR && !smallclear ? RxText.L_CLEAR_SELECTION : ResImg.L_CLEAR) {
			public void actionPerformed(ActionEvent e) {
				clearSelection();
			}
		};
		m_ButtonClear = new JButton(action);
		UsageTrackingTools.register(m_ButtonClear, 
				!m_isDR && !smallclear ? 
						"RxText.L_CLEAR_SELECTION" : 
							"ResImg.L_CLEAR");
		panel.add(m_ButtonClear);
		w = m_ButtonClear.getPreferredSize().width;
		LayoutTools.setComponentSize(m_ButtonClear, w, h);

		m_StudyButtonPanel = studyBtnPanel;
		// Puts the study button row at the top of the study panel between two 2 pixel struts.
		m_StudyPanel.add(studyBtnPanel, 0);
		m_StudyPanel.add(Box.createVerticalStrut(2), 0);
		m_StudyPanel.add(Box.createVerticalStrut(2), 2);
		m_StudyPanel.setOpaque(false);
		if (!m_CatButtons) {
			panel.add(Box.createRigidArea(new Dimension(12, 0)));
		} else {
			panel.add(Box.createRigidArea(new Dimension(6, 0)));
		}
		m_SelectedLabel = new JLabel(ResImg.L_SELECTED + ":0");
		m_SelectedLabelStudy = new JLabel(ResImg.L_SELECTED + ":0");
		panel.add(m_SelectedLabel);
		studyBtnPanel.add(m_SelectedLabelStudy);
		if (!m_CatButtons) {
			panel.add(Box.createRigidArea(new Dimension(12, 0)));
		} else {
			panel.add(Box.createRigidArea(new Dimension(6, 0)));
		}
		m_SelectedLabel.setVisible(false);
		m_SelectedLabelStudy.setVisible(false);


		action = new AbstractAction(RxText.L_REFRESH) {
			public void actionPerformed(ActionEvent e) {
				refreshImageList();
			}
		};
		m_ButtonRefresh = new JButton(action);
		UsageTrackingTools.register(m_ButtonRefresh, "RxText.L_REFRESH");
		if (!isPrintEditor) {
			panel.add(m_ButtonRefresh);
		}
		w = m_ButtonRefresh.getPreferredSize().width;
		LayoutTools.setComponentSize(m_ButtonRefresh, w, h);
		// Refresh is added outside the print editor but starts hidden; initComponentForRxViewer
		// also hides it.
		m_ButtonRefresh.setVisible(false);

		m_TabButtonPanel = new JPanel();
		m_TabButtonPanel.setLayout(new BoxLayout(m_TabButtonPanel, BoxLayout.X_AXIS));
		m_TabButtonPanel.setOpaque(false);
		m_ButtonCategories.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		m_ButtonTable.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		m_ButtonAllImages.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		m_ButtonGrid.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		m_ButtonFilmstrip.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		m_ButtonCarousel.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		m_ButtonSettings.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		m_ButtonCatStudies.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		m_ButtonCatVolumes.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		m_ButtonPan.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		m_ButtonCBCT.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		m_ButtonCeph.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		m_ButtonPhoto.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		m_ButtonIntra.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		m_ButtonViewSelected.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		m_ButtonClear.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		m_ButtonRefresh.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		
		
		m_ButtonCatVolumes.setForeground(Color.WHITE);
		m_ButtonCatStudies.setForeground(Color.WHITE);
		m_ButtonPan.setForeground(Color.WHITE);
		m_ButtonCBCT.setForeground(Color.WHITE);
		m_ButtonCeph.setForeground(Color.WHITE);
		m_ButtonPhoto.setForeground(Color.WHITE);
		m_ButtonIntra.setForeground(Color.WHITE);
		
		
		// In the X-ray module, Overview and Studies switch cards through cardShow, grouped so only
		// one is selected.
		if (xrayModule) {
			m_TabButtonPanel.add(Box.createHorizontalStrut(8));

			action = new AbstractAction(ResImg.L_OVERVIEW) {
				public void actionPerformed(ActionEvent e) {
					cardShow(IDX_OVERVIEW);
				}
			};
			m_ButtonBrowse = new JToggleButton(action);
			m_ButtonBrowse.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
			if (!RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
			}
			action = new AbstractAction(ResImg.L_STUDIES) {
				public void actionPerformed(ActionEvent e) {
					cardShow(IDX_STUDY);
				}
			};
			m_ButtonStudies = new JToggleButton(action);
			m_ButtonStudies.putClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT", Boolean.TRUE);
			if (m_App.isFeatureLicensed(20) &&
					!RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
			}

			m_ButtonBrowse.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
			m_ButtonStudies.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);

			ButtonGroup tabGroup = new ButtonGroup();
			tabGroup.add(m_ButtonBrowse);
			tabGroup.add(m_ButtonStudies);

			studyBtnPanel.add(Box.createHorizontalGlue());
		}
		// The teeth toggle shows or hides the tooth column and lays out the current mode again.
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_ToothPanel.setVisible(m_ButtonTeeth.isSelected());
				resize();
			}			
		};
		m_ButtonTeeth = new JToggleButton(action);
		UsageTrackingTools.register(m_ButtonTeeth, "ResImg.L_FILTER_BY_TOOTH_NUMBER");
		m_ButtonTeeth.setIcon(ResUI.loadIcon("i_teeth_chart_primary.png"));
		m_ButtonTeeth.setSelectedIcon(ResUI.loadIcon("i_teeth_chart_selected.png"));
		m_ButtonTeeth.setToolTipText(ResImg.L_FILTER_BY_TOOTH_NUMBER);
		m_ButtonTeeth.setSelected(false);
		m_ButtonTeeth.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);

		// The dates toggle starts selected, matching the date column, which is visible at start.
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_DatePanel.setVisible(m_ButtonDates.isSelected());
				resize();
			}			
		};
		m_ButtonDates = new JToggleButton(action);
		UsageTrackingTools.register(m_ButtonDates, "ResImg.L_FILTER_BY_DATE");
		m_ButtonDates.setIcon(ResUI.loadIcon("i_calendar_primary.png"));
		m_ButtonDates.setSelectedIcon(ResUI.loadIcon("i_calendar_selected.png"));
		m_ButtonDates.setToolTipText(ResImg.L_FILTER_BY_DATE);
		m_ButtonDates.setSelected(true);
		m_ButtonDates.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);

		if (!m_isDR) {
			panel.add(Box.createHorizontalStrut(24));
			panel.add(m_ButtonTeeth);
			panel.add(Box.createHorizontalStrut(8));
			panel.add(m_ButtonDates);
		}
		
		m_TabButtonPanel.setVisible(false);
		
		// Expands or collapses only when the listener is the imaging services provider. The arrow
		// then points down when the preferred height is above 345 (305 plus 40), otherwise up.
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				IImagingServices is = m_App.getServiceProvider(IImagingServices.class);
				if (m_ImgOverviewListener == is) {
					is.expandCollapseOverview();
				}
				if (getPreferredSize().height > 345) {
					m_ButtonExpand.setIcon(PanelFiFo.m_DownIconDark);
					m_ButtonExpand.setRolloverIcon(PanelFiFo.m_DownIconDarkS);
				} else {
					m_ButtonExpand.setIcon(PanelFiFo.m_UpIconDark);
					m_ButtonExpand.setRolloverIcon(PanelFiFo.m_UpIconDarkS);
				}
			}
		};
		m_ButtonExpand = new JButton(action);
		m_ButtonExpand.setIcon(PanelFiFo.m_UpIconDark);
		m_ButtonExpand.setRolloverEnabled(true);
		m_ButtonExpand.setRolloverIcon(PanelFiFo.m_UpIconDarkS);
		m_ButtonExpand.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.TRUE);
		m_ButtonExpand.setOpaque(false);
		m_ButtonExpand.setVisible(false);
		if (!isPrintEditor && !m_isDR) {
			panel.add(m_ButtonExpand);
		}
		
		return panel;
	}

	/**
	 * Shows or hides the tab and expand buttons; before showing, it moves the tab buttons into the
	 * row of the current card.
	 */
	public void showTabButtons(boolean show) {
		if (show) {
			if (m_CardShown.equals("MAIN") && m_TabButtonPanel.getParent() != null && 
					m_TabButtonPanel.getParent() != m_ButtonPanel) {
				m_TabButtonPanel.getParent().remove(m_ButtonPanel);
				m_ButtonPanel.add(m_TabButtonPanel, m_ButtonPanel.getComponentCount() - 1);
			}
			if (m_CardShown.equals("STUDY")) { 
				if (m_TabButtonPanel.getParent() != null && m_TabButtonPanel.getParent() == m_ButtonPanel) {
					m_TabButtonPanel.getParent().remove(m_ButtonPanel);
					m_StudyButtonPanel.add(m_TabButtonPanel);
				}
			}
			if (m_TabButtonPanel != null) {
				m_TabButtonPanel.setVisible(true);
			}
			m_ButtonExpand.setVisible(true);
		} else {
			m_ButtonExpand.setVisible(false);
			if (m_TabButtonPanel != null) {
				m_TabButtonPanel.setVisible(false);
			}
		}
	}

	/**
	 * Turns the selected category toggle into a number: pan 0, CBCT 1, ceph 2, photo 3, intra 4,
	 * studies and volumes both 5, and -1 when none is selected. A category opens in the current
	 * mode when that is filmstrip or carousel (above 2), otherwise in grid with the thumbnail
	 * scroll shown.
	 */
	private void onShow(ActionEvent e) {
		int prev_cat = m_ImagePanel.getCategory();
		int cat = -1;
		if (m_ButtonPan.isSelected()) {
			cat = 0;
		} 
		if (m_ButtonCBCT.isSelected()) {
			cat = 1;
		}
		if (m_ButtonCeph.isSelected()) {
			cat = 2;
		}
		if (m_ButtonPhoto.isSelected()) {
			cat = 3;
		}
		if (m_ButtonIntra.isSelected()) {
			cat = 4;
		}
		if (m_ButtonCatStudies.isSelected()) {
			cat = 5;
		}
		if (m_ButtonCatVolumes.isSelected()) {
			cat = 5;
		}

		// Clicking the category already shown while grid is selected unselects every category and
		// switches to all images.
		if (cat == prev_cat && m_ButtonGrid.isSelected()) {
			m_CatGroup.clearSelection();
			m_ButtonAllImages.doClick();
			return;
		}

		// Modes 0 to 2 open the category in grid (2) and also make sure the table is hidden.
		int mode_in = 2;
		if (m_ImagePanel.mode > 2) {
			mode_in = m_ImagePanel.mode;
		} else {
			m_ImagePanelScroll.setVisible(true);
			m_ImageTableScroll.setVisible(false);
		}
		if (!m_ButtonGrid.isSelected()) {
			m_ButtonGrid.setSelected(true);
		}
		m_ImagePanel.setCategory(cat, mode_in);
	}

	/**
	 * A button in a ButtonGroup cannot be unselected with setSelected(false), so the category
	 * buttons are taken out of the group, unselected, and added back.
	 */
	private void deselectCategoryButtons() {
		m_CatGroup.remove(m_ButtonPan);
		m_CatGroup.remove(m_ButtonCBCT);
		m_CatGroup.remove(m_ButtonCeph);
		m_CatGroup.remove(m_ButtonPhoto);
		m_CatGroup.remove(m_ButtonOther);
		m_CatGroup.remove(m_ButtonIntra);
		m_CatGroup.remove(m_ButtonCatStudies);
		m_CatGroup.remove(m_ButtonCatVolumes);
		m_ButtonPan.setSelected(false);
		m_ButtonCBCT.setSelected(false);
		m_ButtonCeph.setSelected(false);
		m_ButtonPhoto.setSelected(false);
		m_ButtonIntra.setSelected(false);
		m_ButtonCatStudies.setSelected(false);
		m_CatGroup.add(m_ButtonCatVolumes);
		m_CatGroup.add(m_ButtonCatStudies);
		m_CatGroup.add(m_ButtonPan);
		m_CatGroup.add(m_ButtonCBCT);
		m_CatGroup.add(m_ButtonCeph);
		m_CatGroup.add(m_ButtonPhoto);
		m_CatGroup.add(m_ButtonOther);
		m_CatGroup.add(m_ButtonIntra);

	}

	/**
	 * Selects the toggle for a category number; 6 selects volumes. Does nothing when category
	 * buttons are off.
	 */
	public void setCategoryButtonSelected(int cat) {
		if (!m_CatButtons) {
			return;
		}
		switch (cat) {
		case 0:
			m_ButtonPan.setSelected(true);
			break;
		case 1:
			m_ButtonCBCT.setSelected(true);
			break;
		case 2:
			m_ButtonCeph.setSelected(true);
			break;
		case 3:
			m_ButtonPhoto.setSelected(true);
			break;
		case 4:
			m_ButtonIntra.setSelected(true);
			break;
		case 5:
			m_ButtonCatStudies.setSelected(true);
			break;
		case 6:
			m_ButtonCatVolumes.setSelected(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the panel's mode and revalidates on the event queue, after the mode change has been
	 * handled.
	 */
	public void setBrowserMode(int mode) {
		m_ImagePanel.setMode(mode);
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				revalidate();
			}});
	}

	/**
	 * Edits the selected study's comment in an input dialog; empty, blank or unchanged input is
	 * ignored. The update is sent with updated date and time 0 and the current user. If the server
	 * call throws, the local copy is still passed to the study panel.
	 */
	private void onSetStudyComment() {
		if (m_ImgOverviewListener != null) {
			final CStudy cstudy = m_StudyPanel.getSelectedStudy();
			if (cstudy != null) {
				String comment = cstudy.getStudy().getStudyComment();
				if (comment == null) comment = "";
				String inputs = new String(comment);
				String[] vals = null;
				Object uinput = JOptionPane.showInputDialog(
						this,
						null,
						ResImg.L_SET_COMMENT,
						JOptionPane.PLAIN_MESSAGE,
						null,
						vals,
						inputs);
				if (uinput != null && uinput instanceof String) {
					String output = (String) uinput;
					if (output != null && output.trim().length() > 0 && !output.equals(comment)) {
						Study newStudy = new Study(cstudy.getStudy());
						newStudy.setStudyComment(output);
						newStudy.setUpdatedDate(0);
						newStudy.setUpdatedTime(0);
						newStudy.setUpdatedBy(m_App.getCurrentUser().getPersonID());
						try {
							newStudy = m_ImagingProxy.updateStudy(cstudy.getStudy(), newStudy);
						} catch (Exception e) {
							RxLogWriter.LOG.error(e);
						}
						m_StudyPanel.updateSelectedStudy(newStudy);

					}
				}
			}
		}
	}

	private void onViewSelected() {
		if (m_ImgOverviewListener != null)  {
			m_ImgOverviewListener.viewSelected(true);
		}
	}
	private void onViewStudy() {
		if (m_ImgOverviewListener != null) {
			CStudy cstudy = m_StudyPanel.getSelectedStudy();
			if (cstudy != null) {
				m_ImgOverviewListener.viewStudy(cstudy);
			}
		}
	}
	/**
	 * Deletion only works while the study panel is visible.
	 */
	private void onDeleteStudy() {
		if (m_ImgOverviewListener != null && m_StudyPanel.isVisible()) {
			CStudy cstudy = m_StudyPanel.getSelectedStudy();
			if (cstudy != null) {
				m_ImgOverviewListener.deleteStudy(cstudy);
			}
		}
	}


	/**
	 * A null list restores the full context to the thumbnails and the table. A list narrows the
	 * thumbnail panel's navigator selection and the table to those images and is kept in
	 * m_ImageSelection for later table reloads. The count label is only updated when a listener
	 * exists.
	 */
	@Override
	public void navigatorSelectionChanged(
			LinkedList<CDecodedImage> imageSelection) {
		repaint();
		m_ImageSelection = imageSelection;
		if (imageSelection == null) {
			m_ImagePanel.setImages(m_ImgContext);
			m_ImagePanel.setMode(m_ImagePanel.mode);
			((TableModelImages) m_ImageTable.getModel()).setData(m_ImgContext.get2DImages());
			((TableModelImages) m_ImageTable.getModel()).fireTableDataChanged();
		} else {
			m_ImagePanel.updateIntraNavigatorSelection(imageSelection);
			((TableModelImages) m_ImageTable.getModel()).setData(imageSelection);
			((TableModelImages) m_ImageTable.getModel()).fireTableDataChanged();
		}
		if (m_ImgOverviewListener != null) {
			m_ImgOverviewListener.selectionChanged();
			updateSelectedLabel();
		}
	}
	
	/**
	 * Exports exactly what the table lists now, which may be a date or navigator subset.
	 */
	private ActionListener getExportAllImagesActionListener() {
		
		return new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				AbstractList<CDecodedImage> cdimageStack = ((TableModelImages) m_ImageTable.getModel()).getData();
				IImagingServices is = m_App.getServiceProvider(IImagingServices.class);
				is.exportImages(cdimageStack, true);
			}
		};
	}
}
