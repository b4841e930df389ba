package belsatec.ui;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.LinkedList;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ImageBrowserPanel extends JPanel implements Scrollable {
	
	JScrollPane m_ImagePanelScroll;
	ImgOverviewPanel2 m_Parent;

	private Hashtable<Integer, ImageIcon> m_ImageIconCache = new Hashtable<Integer, ImageIcon>();
	int curCarouselImage = 0;
	
	/**
	 * Drops the thumbnail, zoom and category-mode entries but leaves catthumbcache alone. If one
	 * removal throws, the later ones are skipped silently.
	 */
	public void removeThumbCache(int imageid) {
		try {
			thumbcache.remove(imageid);
			thumbzoomcache.remove(imageid);
			catmodecache.remove(imageid);
		} catch (Exception e) {
		}
	}

	public void resetToDefaults() {
		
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

		
		this.calculateDefaultHeights();
		
		
		this.setMode(mode);
		m_Parent.setSortMode(m_Parent.m_SortMode);
		m_Parent.setShowCats(m_Parent.m_ShowCats);		
		m_Parent.setModeToggleButtons();
		
		this.storedPosition = null;
		
	}
	
	public int getMode() {
		return mode;
	}

	int m_AllImagesHeight = 100;
	int m_CategoryGridHeight = 100;
	int m_CategoryFilmstripHeight = 100;
	int m_CategoryCarouselHeight = 100;

	int mode = 1;
	Rectangle[] catrects = new Rectangle[9];
	Rectangle[][] imagerects = new Rectangle[9][];
	int[] catcurs = new int[9];
	boolean[] hasmouse = new boolean[9];
	int thumbdesc = 36;
	int thumbedgedist = 20;
	Timer clicktimer;
	Timer fadetimer;
	int currentcat = -1;
	int currentsel = -1;
	int currentedit = -1;
	int currenteditcat = -1;
	public int getCategory() {
		return currentcat;
	}

	/**
	 * Clamps cat to 0..maxcats-1, so with maxcats 8 a value of -3 becomes 0 and 12 becomes 7.
	 * Always leaves intra mode.
	 */
	public void setCategory(int cat, int mode_in) {
		intramode = false;
		if (cat < 0)
			cat = 0;
		if (cat > maxcats - 1)
			cat = maxcats - 1;
		currentcat = cat;
		setMode(mode_in);
		curCarouselImage = 0;

		// Runs setMode again on the event thread after pending events, using whatever mode holds
		// at that moment, not at scheduling.
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				setMode(mode);
			}
		});
		
		invalidate();
		
	}

	/**
	 * Steps back through categories 0..4 and wraps: from 0 it goes to -1, then 4. In intra mode it
	 * jumps straight to 3.
	 */
	public void previous() {
		if (intramode)
			currentcat = 3;
		else
			--currentcat;
		if (currentcat < 0)
			currentcat = 4;
		// Only category 4 may keep intra mode; any other category clears it.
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
	 * Steps forward through categories 0..4 and wraps from 4 to 0. In intra mode it jumps straight
	 * to 0.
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

	public void reset() {
		
		// maps the parent's default mode to a browser mode
		switch (m_Parent.m_DefaultMode) {
		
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
			
		// Any other value, including the 10 that resetToDefaults sets for DR, gives mode 2.
		default:
			mode = 2;
			break;
			
		}
		
		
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

		expandedcats = new boolean[9];
		// Both expansion sets start with every category expanded.
		for (int i = 0; i < 9; i++) {
			expandedcats1[i] = true;
			expandedcats2[i] = true;
		}
		curCarouselImage = 0;
		m_DateFilter = null;
		this.storedPosition = null;
	}

	int m_PopX;
	int m_PopY;
	public int m_ManPopX;
	public int m_ManPopY;

	
	boolean[] expandedcats1 = new boolean[9];
	boolean[] expandedcats2 = new boolean[9];
	boolean[] expandedcats = expandedcats1;
	int m_AddCommentFadeCount = 0;

	int maxcats = 8;

	Hashtable<Integer, BufferedImage> thumbcache = new Hashtable<Integer, BufferedImage>();
	Hashtable<Integer, BufferedImage> thumbzoomcache = new Hashtable<Integer, BufferedImage>();
	Hashtable<Integer, BufferedImage> catthumbcache = new Hashtable<Integer, BufferedImage>();
	Hashtable<Integer, BufferedImage> catmodecache = new Hashtable<Integer, BufferedImage>();
	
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
	boolean showProperties = true;


	boolean intramode = false;
	
	Point storedPosition = null;

	LinkedList<Integer> m_DateFilter;

	
	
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

		
		JScrollBar jsb = m_ImagePanelScroll.getHorizontalScrollBar();
		// Falls back to 16 pixels when the horizontal bar is absent or hidden.
		int scrollh = 16;
		if (jsb != null && jsb.isShowing())
			scrollh = m_ImagePanelScroll.getHorizontalScrollBar().getHeight();
		// With refHeight 600, a 16 pixel scrollbar, thumbdesc 36 and thumbedgedist 20, this gives
		// 600-16-36-40 = 508.
		m_CategoryFilmstripHeight = refHeight - scrollh - thumbdesc - thumbedgedist * 2;		

		// Integer division rounds down, so 508 gives 338.
		m_CategoryCarouselHeight = m_CategoryFilmstripHeight * 2 / 3;



		
	}


}
