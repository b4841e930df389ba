package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.RootPaneContainer;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;
import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.iclient.IImagingServices;
import sellemex.types.CDecodedImage;

/**
 * The actual JPanel that contains image thumbnails with categories and borders.
 */
public class ImageBrowserPanel extends JPanel implements Scrollable {

	/**
	 * 1 overview, 2 category grid, 3 film strip, 4 carousel.
	 */
	int mode = 1; //overview mode
	/** Stores the rectangle for each image for each category */
	Rectangle[][] imagerects = new Rectangle[9][]; //9 categories
	/** Stores the current item in each category */
	int[] catcurs = new int[9];  //9 categories
	
	/** Thumbnail width. */
	int thumbwidth = 217;
	/** Thumbnail height. */
	int thumbheight = 152;
	/** Distance between thumbnail images */
	int thumbdist = 31;
	/** Thumbnail description row height */
	int thumbdesc= 36;
	/** Distance between panel beginning and first image, horizontal */
	int thumbedgedist = 20;
	/** Between category space */
	int catdist = 2;
	/** Carousel scroll thread */
	Thread scrollerthread;
	/** Current category */
	int currentcat = -1;
	/** Last location of the properties dialog. */
	public int m_ManPopX,m_ManPopY;
	
	/** Category names. */
	public static String[] catnames1 = {RxText.L_PANORAMIC, RxText.L_CBCT+" 2D",RxText.L_CEPHALOMETRIC,RxText.L_PHOTO,
										RxText.L_INTRAORAL, "3D Volumes","CAD/CAM Cases","Attachments","3D Surfaces" };
	public static String[] catnames3 = {RxText.L_PANORAMIC,RxText.L_CBCT+" 2D",RxText.L_CEPHALOMETRIC,RxText.L_PHOTO,
		RxText.L_INTRAORAL, ResImg.L_STUDIES,"CAD/CAM Cases","Attachments","3D Surfaces" };
	String[] catnames2 = {RxText.L_INTRAORAL+" - "+RxText.L_OTHER, RxText.L_INTRAORAL+" - "+ResImg.L_PERIAPICALS,
						  RxText.L_INTRAORAL+" - "+ResImg.L_BITEWINGS };
						  
	String[] catnames = catnames1;
	
	/**
	 * Date range text per category, "-" when a category is empty.
	 */
	String[] minmaxdates = new String[9];
	boolean[] empties = new boolean[9];
	boolean[] expandedcats1 = new boolean[9]; // main categories
	boolean[] expandedcats2 = new boolean[9]; // intraoral categories
	
	/**
	 * Points at expandedcats1 or expandedcats2 depending on intraoral mode.
	 */
	boolean[] expandedcats = expandedcats1;
	
	int maxcats = 8;
	
	/** Show date of image. */
	boolean showImageDate = true;
	/** Show small headers/categories. */
	boolean showSmallHeadings = true;
	/** Show image update date */
	boolean showUpdateDate = true;
	/** Show comment */
	boolean showComment = true;
	/** Show "intra nav" navigator. */
	boolean showIntraNavigator = false;
	/** Show intraoral subcategories. */
	boolean showIntraCategories = true;
	boolean m_BasicMode = true;
	
	boolean intramode = false;
	
	Point storedPosition = null;
	
	JScrollPane m_ImagePanelScroll;
	JPanel m_IntraNavigatorPanel;
	JPanel m_ScrollerContainer;
	JSlider m_SliderScale;
	IRxApplication m_App;
	JLabel m_LabelCategory;
	JPanel m_IntraBorder;
	
	RxDialog m_PropertiesDialog;
	
	ImgOverviewPanel2 m_Parent;
	
	ArrayList<CDecodedImage> intraImages;
	
	int m_AllImagesHeight = 100;
	int m_CategoryGridHeight = 100;
	int m_CategoryFilmstripHeight = 100;
	int m_CategoryCarouselHeight = 100;
	
	Dimension largesize = null;
	
	/**
	 * Set while setMode runs; see the guard there.
	 */
	private volatile boolean inSetMode = false;
	
	JScrollBar m_CarouselScrollBar;
	
	BufferedImage scrb;
	
	boolean prerend = false;
	volatile boolean paintDone = true;
	
	/**
	 * Index of the carousel's current image; kept in 0..count-1 when the bar is created.
	 */
	int curCarouselImage = 0;
	
	/**
	 * Sets the mode. 
	 * 
	 * @param modein
	 */
	public void setMode(int modein) {
		// 0 is treated as overview mode.
		if (modein == 0) 
			modein = 1;
		RxLogWriter.LOG.debug("ImgOverviewPanel2:ImageBrowserPanel:setMode:"+modein);
		// Re-entrancy guard: a nested call returns at once. Both return paths below clear the
		// flag, and any new return must clear it too.
		if (inSetMode) {
			RxLogWriter.LOG.debug("ImageBrowserPanel:setMode already called:"+modein+":"+mode);
			return;
		}
		inSetMode = true;
		
		if(m_PropertiesDialog != null){
			m_ManPopX = m_PropertiesDialog.getLocation().x;
			m_ManPopY = m_PropertiesDialog.getLocation().y;
			m_PropertiesDialog.dispose();
			m_PropertiesDialog = null;
		}
		
		int prevmode = mode;
		mode = modein;
		// Only a real mode change drops the stored scroll position and the carousel index.
		if (mode != prevmode) {
			storedPosition = null;
			curCarouselImage = 0;
		}
		boolean slider = false;
		if (mode == 1) {
			slider = true;
			thumbheight = m_AllImagesHeight;
			// Thumbs are 3:2; e.g. height 100 gives width 150 and gap 150/10+10 = 25.
			thumbwidth = thumbheight*3/2;
			thumbdist = thumbwidth/10+10;
		}
		if (mode == 2) {
			slider = true;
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
		// Entering a grid of category 4 with subcategories on switches to the three intraoral
		// subcategories, which have their own names and expansion flags. currentcat resets to 0
		// after the thumbnail height above has already been picked with currentcat == 4.
		if (showIntraCategories && !intramode && mode == 2 && currentcat==4) {
			intramode = true;
			currentcat = 0;
			catnames = catnames2;
			maxcats = 3;
			expandedcats = expandedcats2;
		} else {
			if (mode != 2 || !showIntraCategories)
				intramode = false;
			// While staying in intramode, the intraoral names, count and flags set earlier are
			// kept.
			if (mode != 2 || !intramode) {
				expandedcats = expandedcats1;
				if (m_BasicMode) {
					// Basic mode lists 6 categories, otherwise 8. The per-category arrays have 9
					// slots, so either count fits, and maxcats bounds every category loop below.
					maxcats = 6;
					catnames = catnames3;
				}
				else {
					maxcats = 8;
					catnames = catnames1;
				}
			}
		}
		imagerects = new Rectangle[maxcats][];
		ArrayList<CDecodedImage>[] pics = getPics();
		minmaxdates = new String[9];
		
		empties = new boolean[9];

		String intraminmax = "";
		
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
			// -1 means no category is selected, which shows the no-images label.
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
					// The first image is cropped to a centered square and scaled into the icon;
					// e.g. 300x200 uses source x 50..250, y 0..200.
					g2.drawImage(bi, 1, 1, 25, 25, sxoff, syoff, sxoff+sw, syoff+sh, null);
				}
				Composite oldc = g2.getComposite();
				// Src with a fully transparent color clears the pixels outside the rounded
				// outline, leaving the corners transparent.
				g2.setComposite(AlphaComposite.Src);
				// spec trick for antialiasing, ensures that categoryimage is transparent in the corners
				g2.setColor(new Color(0,0,0,0));
				g2.setStroke(new BasicStroke(2));
				g2.drawRoundRect(-1, -1, 27, 27, 10, 10);
				g2.setComposite(oldc);
				
				// The outline is dark down to y 21 and fades to light at the bottom edge.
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
				if (UITools.isInSmallXMode()) {
					// Keeps only the text before the first '-'.
					datestring = datestring.split("-")[0];
				}

				// In intraoral mode the title is the main intraoral name, not the subcategory
				// name; "images" is plural only above 1.
				m_LabelCategory.setText("<html>"+(intramode ? catnames1[4] : catnames[currentcat]
										 )+"<br><small>"+(m_Parent.m_isDR ? "" : datestring+", ")
										 +images+" "+(images > 1 ? ResImg.L_BROWSER_COUNT_IMAGES : 
										 ResImg.L_BROWSER_COUNT_IMAGE));
			}
			else {
				m_LabelCategory.setIcon(null);
				String catname = "";
				// Guards against currentcat of -1.
				if (currentcat >= 0 && currentcat < catnames.length)
					catname = intramode ? catnames1[4] : catnames[currentcat];
 				m_LabelCategory.setText("<html>"+catname+
 										"<br><small>"+ResImg.L_BROWSER_NO_IMAGES);
			}
			m_LabelCategory.setIconTextGap(8);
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
		
		if (m_Parent.m_DatePanel.isShowing())
			extentSize.width -= ImgOverviewPanel2.m_DatePanelWidth+6;
		if (m_Parent.m_ToothPanel.isShowing())
			extentSize.width -= m_Parent.m_ToothPanel.getMinimumSize().width;
		
	
		// Before layout the size can be 0, so the viewport's preferred size is used instead.
		if (extentSize.width <= 0 || extentSize.height <= 0)
			extentSize = m_ImagePanelScroll.getViewport().getPreferredSize();
		if (showIntraNav)
			extentSize.width -= m_IntraNavigatorPanel.getPreferredSize().width;
		switch ( mode ) {
		case 0:
			m_ImagePanelScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			m_ImagePanelScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
			extentSize.height -= 8;
			break;
		case 1:
			m_ImagePanelScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			m_ImagePanelScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			// The bar is always on in modes 1 and 2, so its width is not available for thumbnails.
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
		
		// The scroll pane's own horizontal bar is removed in every mode; mode 4 uses
		// m_CarouselScrollBar on the frame's layered pane instead.
		m_ImagePanelScroll.setHorizontalScrollBar(null);
		if ( mode == 4 ) {
			// check carousel scroll bar
			int piccount = 0;
			if (currentcat >= 0 && pics != null && pics[currentcat] != null)
				piccount = pics[currentcat].size();
			// The carousel bar and its listeners are created only once, in basic mode, and only
			// while the container is showing, because getLocationOnScreen throws when a component
			// is not on screen. Later calls take the branch below and only move, resize and
			// re-range it.
			if (m_BasicMode && m_CarouselScrollBar == null && m_ScrollerContainer.isShowing()) {
				if (piccount < 1)
					m_CarouselScrollBar = new JScrollBar(JScrollBar.HORIZONTAL,0,0,0,0);
				else
				{
					// Clamps the index into 0..piccount-1 to match a bar with extent 1 and maximum
					// piccount; e.g. 5 images and index 7 give 4.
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
				// Converts the container's screen position to layered-pane coordinates by taking
				// off the frame's screen position and insets, then puts the 15 px bar along the
				// container's bottom edge.
				m_CarouselScrollBar.setLocation(pos.x-mfpos.x-mfinsets.left, pos.y-mfpos.y+
											m_ScrollerContainer.getHeight()-15-mfinsets.top);
				m_CarouselScrollBar.setAlignmentX(0.0f);
				m_CarouselScrollBar.setAlignmentY(0.0f);
				m_CarouselScrollBar.setSize(new Dimension(extentSize.width,15));
				
				// keep the scroll bar visibility in sync with the container
				
				m_ScrollerContainer.addHierarchyListener(new HierarchyListener() {
					public void hierarchyChanged(HierarchyEvent he) {
						// Deferred so isShowing reflects the finished hierarchy change.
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

				// The imaging service is cast to Component and must be one; the bar's visibility
				// follows it being shown or hidden.
				IImagingServices is = (IImagingServices)m_App.getServiceProvider(IImagingServices.class);
				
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

				m_CarouselScrollBar.addAdjustmentListener(new AdjustmentListener() {
					public void adjustmentValueChanged(AdjustmentEvent ae) {
						// curCarouselImage is set one step short of the new value, and any running
						// scroller thread is interrupted, before startScrollerThread gets the
						// signed distance; e.g. from 2 to 5 gives r = 3 and curCarouselImage = 4.
						int v = m_CarouselScrollBar.getValue();
						// An unchanged value is ignored, so the setRangeProperties resync below,
						// which passes the current index, starts no scrolling.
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
			
			if (m_CarouselScrollBar != null) {
				m_CarouselScrollBar.setVisible(false);
			}
			if ( m_ImagePanelScroll.getHorizontalScrollBar() != null) {
				m_ImagePanelScroll.getHorizontalScrollBar().putClientProperty("Romexis.ScrollBarBlack", Boolean.FALSE);
				m_ImagePanelScroll.getHorizontalScrollBar().setBackground(Color.GRAY);
			}
			
		}
		// validate lays out at once, so the policy changes apply before sizing.
		m_ImagePanelScroll.revalidate();
		m_ImagePanelScroll.invalidate();
		m_ImagePanelScroll.validate();
		
		paintDone = false;
		int w = extentSize.width;
		// Thumbs per row, counting thumbdist once less than the number of thumbs; e.g. w 1000,
		// width 150, dist 25: (1000-40+25)/175 = 5, and 5 thumbs plus gaps and edges take 890 px.
		// At least 1.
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
		
		// Row height adds a full description row when both the comment and a date show, and half a
		// row when only one of them shows; e.g. 100+25+36 = 161.
		int recheight = thumbheight+thumbdist;
		if (showComment && (showImageDate || showUpdateDate))
			recheight += thumbdesc;
		if (showComment && !showImageDate && !showUpdateDate)
			recheight += thumbdesc/2;
		if (!showComment && (showImageDate || showUpdateDate))
			recheight += thumbdesc/2;
		
		for (int cat=0;cat<maxcats;cat++) {
			// Outside intraoral mode, modes 2-4 lay out only the current category; the other
			// categories' rects stay null.
			if (!intramode && mode >= 2 && cat != currentcat) 
				continue;
			if (pics != null && pics[cat] != null) {
				int piccount = pics[cat].size();
				if (piccount >= 1) {
					
					if (mode == 1 || intramode)
						neededh += (showSmallHeadings  ? 40 : 100);
					
					if (mode >= 2 && !intramode) {
						neededh += thumbedgedist;
						neededw += thumbedgedist;
					}
					int preneeded = neededh;
					
					// Film strip centering: half the spare height goes above the row; e.g. height
					// 400, edge 20, row 161 gives (400-181)/2 = 109.
					if (mode == 3) {
						if (extentSize.height > thumbedgedist+recheight) {
							preneeded += (extentSize.height-(thumbedgedist+recheight))/2; //centering
							
						}
					}
						
					boolean expanded = true;
					// Expansion applies only in overview and intraoral mode. A collapsed category
					// adds no height, and its rects wrap back to the left edge without moving
					// down.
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
						// This aliases extentSize rather than copying it, so growing
						// largesize.height or width here also changes extentSize, which later
						// categories and mode 3 centering then read.
						largesize = extentSize;
						if (neededh > largesize.height)
							largesize.height = neededh;
						if (neededw > largesize.width)
							largesize.width = neededw;
						
					}
					// vertical positioning
					else {
						// Rounds up; e.g. 7 images at 5 per row give 2 rows.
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
						// On a fresh layout, scrolls so the category's current item sits just
						// below the top edge. It is deferred so it runs after the new preferred
						// size is set.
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
			
		setPreferredSize(largesize);
		if (m_ImagePanelScroll != null) {
			if (m_ImagePanelScroll.getViewport() != null) {
				m_ImagePanelScroll.getViewport().setViewSize(largesize);
			}
			m_ImagePanelScroll.revalidate(); 
		}
		if (mode == 4) {
			// Carousel mode pre-renders the whole panel into scrb, recreating it only when the
			// size changes. createImage gives null for a component that is not displayable, hence
			// the ARGB fallback. prerend marks the off-screen paintComponent pass.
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
			m_IntraNavigatorPanel.setBackground(this.getBackground());
			m_IntraNavigatorPanel.getParent().setBackground(this.getBackground());
		}
		repaint();
		
		// Restored only after the new size is set, then cleared so it is used once.
		if (storedPosition != null) {
			m_ImagePanelScroll.getViewport().setViewPosition(storedPosition);
			storedPosition = null;
		}
		
		inSetMode = false;
	}
}
