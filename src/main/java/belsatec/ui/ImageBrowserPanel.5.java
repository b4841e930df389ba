package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.RootPaneContainer;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import belsatec.imodule.IRxApplication;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;

public class ImageBrowserPanel extends javax.swing.JPanel implements Scrollable {

    int mode = 1;

    Rectangle catrects[] = new Rectangle[9];                                   // image category rectangles
    Rectangle imagerects[][] = new Rectangle[9][];                            // rectangles for all acqui images per category
    Hashtable<Integer, Rectangle> carouselrects;                               // carousel image rectangles by index
    boolean hasmouse[] = new boolean[9];                                       // catrects which contains the mouse

    Thread scrollerthread;

    // current selected images
    int currentcat = -1;                                                       // current selected category
    int currentedit = -1;                                                      // current selected image
    int currenteditcat = -1;                                                      // current selected category

    // picture caches
    Hashtable<Integer, BufferedImage> thumbcache = new Hashtable<Integer, BufferedImage>();               // small thumbnails
    Hashtable<Integer, BufferedImage> thumbzoomcache = new Hashtable<Integer, BufferedImage>();            // bigger thumbnails
    Hashtable<Integer, BufferedImage> catmodecache = new Hashtable<Integer, BufferedImage>();              // catmode summary thumbnails

    // states
    boolean closeOnDoubleClick = true;
    boolean showZoomAnimation = true;
    boolean m_BasicMode = true;

    // view position stored when the overview closes on double click
    Point storedPosition = null;
    JScrollPane m_ImagePanelScroll;

    // used in zoom animation
    IRxApplication m_App;
    IImgOverviewListener m_ImgOverviewListener;
    ImgOverviewPanel2 m_Parent;
    JScrollBar m_CarouselScrollBar;

    boolean cardir = false;

    volatile boolean paintDone = true;

    int curCarouselImage = 0;
    int prevCarouselImage = 0;
    double jello = 0;

    // stacked images of type 1
    ArrayList<Object> panImagesStacked = new ArrayList<Object>();
    // stacked images of type 5
    private ArrayList<Object> m_cbctImagesStacked = new ArrayList<Object>();

    JPanel m_ZoomerPanel = null;
    float m_ZoomAlpha = 1.0f;

    /**
     * 	////////// Zoom Animation ///////////
     */
    private void doubleZoomer2(final CDecodedImage cdimage, final Integer id, final int sel) {
	
	// currentedit is passed as the stack index fsel, and id moves to the last parameter.
	doubleZoomer(cdimage, currentedit, sel, id);
	
    }

    private void doubleZoomer(final CDecodedImage cdimage, final int fsel, final int sel, final Integer id) {
	
	
	
	// Print editor, DR and non-basic modes skip the prepare thread and the animation and dispatch
	// at once. Only here does type 5 also require subtype 2 before going through the stack.
	if (m_Parent.m_isPrintEditor || m_Parent.m_isDR || !m_BasicMode) {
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
	// Preparation runs on its own thread alongside the animation. For type 1, an in-range fsel
	// sends the stacked entry, which may be a whole group, instead of the single image.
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
	if (mode == 4) {
	    rec = carouselrects.get(curCarouselImage);
	} else if (mode == 0) {
	    // The first category flagged in hasmouse supplies the start rectangle.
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
	// The full image is used once decoded; until then the thumbnail is used.
	BufferedImage zumba2 = cdimage.getImage() == null ? cdimage.getImageThumbnail() : cdimage.getImage();
	// coordinates rel only to target component
	final Rectangle mainrec = new Rectangle(0, 0, m_App.getMainFrame().getWidth(),
		m_App.getMainFrame().getHeight());
	// The target area is the main frame minus 278+20 in width and 20 in height, with 245 more
	// height kept free while the overview stays open. For example, a 1600x1000 frame gives
	// 1302x980.
	if (!closeOnDoubleClick) {
	    mainrec.height -= 245;
	}

	mainrec.width -= 278;
	mainrec.width -= 20;
	mainrec.height -= 20;
	BufferedImage zumba = new BufferedImage(zumba2.getWidth(), zumba2.getHeight(), BufferedImage.TYPE_INT_ARGB);
	Graphics2D g = zumba.createGraphics();
	g.drawImage(zumba2, 0, 0, null);
	g.dispose();
	// The image is scaled once to the final size, so each timer tick only draws it.
	final BufferedImage zoomed_zumba = new BufferedImage(mainrec.width, mainrec.height, BufferedImage.TYPE_INT_ARGB);
	ImageTools.bilinearScale(zoomed_zumba, zumba, 8);
	m_ZoomerPanel = null;
	m_ZoomAlpha = 1.0f;

	// The timer fires every 10 ms and stops after 10 ticks.
	Timer zoomer_timer = new Timer(10,
		new AbstractAction() {
		    int count = 0;
		    @Override
		    public void actionPerformed(ActionEvent ae) {
			count++;
			// The overlay is created on the first tick and added to the popup layer of the main
			// frame's layered pane. It stays there until closeZoomer removes it.
			if (m_ZoomerPanel == null) {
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
					// This is an aspect fit on the source size. Portrait fills the height.
					// Landscape fills the width, or the height if that would be too tall. For
					// example, an 800x600 source in a 400x200 panel gives sh=201, sw=268,
					// sxoff=66.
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
					// Alpha is applied only while closeZoomer fades the overlay; at 1.0 the image
					// is drawn opaque.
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

			// The overlay moves linearly from rec2 towards the origin while growing to mainrec. At
			// count 10 it sits at (14, 34) with the full mainrec size.
			int x = rec2.x - (int) (rec2.x / 10.0 * count) + (int) (1.4d * count);
			int y = rec2.y - (int) (rec2.y / 10.0 * count) + (int) (3.4d * count);
			int w = rec2.width + (int) ((mainrec.width - rec2.width) / 10.0 * count);
			int h = rec2.height + (int) ((mainrec.height - rec2.height) / 10.0 * count);
			m_ZoomerPanel.setBounds(x, y, w, h);
			m_ZoomerPanel.repaint();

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
				    // Cache entries for id are dropped in a later event, after the dispatch above
				    // has run.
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

    public void closeZoomer() {
        if (m_ZoomerPanel != null
                && m_ZoomerPanel.isShowing()) {
            // invokeAndWait cannot be called on the event thread, so the fade runs on a worker
            // thread.
            Thread closer = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Rectangle bounds = new Rectangle(
                                new Point(0, 0), m_ZoomerPanel.getSize());
                        // Alpha drops 1.0 -> 0.5 -> 0.0, with one immediate repaint per step. The
                        // overlay is then hidden and removed on the event thread.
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
     * Matching is by identity. A match inside a grouped collection sends the whole collection to
     * the listener. If nothing matches, nothing is sent.
     */
    private void doubleClickImageStack(ArrayList<Object> stack, CDecodedImage cdimage) {
        for (Object o : stack) {
            if (o instanceof CDecodedImage) {
                if (o == cdimage) {
                    m_ImgOverviewListener.imageDblClicked(o);
                    break;
                }
            } else if (o instanceof Collection<?>) {
                // Any Collection in the stack is taken to be a list of CDecodedImage.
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

    public void onDoubleClick() {
        if (closeOnDoubleClick) {
            // The view position is saved before the overview is hidden.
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
    volatile boolean interrupting = false;

    /**
     * The sign of r picks the direction. The index is clamped to the category, so a step past
     * either end does nothing.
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
	if (curCand < 0) {
	    curCand = 0;
	}
	if (curCand > imagerects[currentcat].length - 1) {
	    curCand = imagerects[currentcat].length - 1;
	}

	if (prevCand == curCand) {
	    return;
	}
	// While an animation runs, up to five further requests are dropped. The sixth interrupts the
	// old thread and waits for it to end.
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
	this.interruptcounter = 0;
	prevCarouselImage = prevCand;
	curCarouselImage = curCand;
	currentedit = curCarouselImage;
	currenteditcat = currentcat;
	
	// jello starts at ±0.95 and eases to 0. It moves 0.075 per tick until within 0.1, then 0.025.
	// From -0.95 that is 12+2 ticks, about 280 ms at 20 ms each.
	if (prevCarouselImage < curCarouselImage) {
	    jello = -.95;
	} else {
	    jello = .95;
	}
	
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
			// A repaint is requested only when paintDone is set, so ticks do not queue repaints
			// faster than they are painted.
			if (paintDone) {
			    repaint();
			    paintDone = false;
			}
			try {
			    Thread.sleep(20);
			} catch (Exception ex) {
			    // interrupted
			    return;
			}
		    }
		    jello = 0;
		    repaint();
		    scrollerthread = null;
		    // In non-basic mode the image reached in the carousel is prepared for opening.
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
	// The flag is cleared only after the new thread is started, so calls made during the join
	// return early.
	this.interrupting = false;
    }

    private Hashtable<Integer, ImageIcon> m_ImageIconCache = new Hashtable<Integer, ImageIcon>();
    private Hashtable<Integer, Integer> m_ImageIconHashCache = new Hashtable<Integer, Integer>();
}
