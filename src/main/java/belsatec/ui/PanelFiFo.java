/*
 * Keeps an ordered list of collapsible panels, each paired with a filler component shown while it
 * is collapsed and an optional label whose arrow icon shows its state. open and close find an
 * entry by its integer index, swap panel and filler visibility and move that index between the
 * opened and closed index lists. They then tell listeners the available height, which is the
 * maximum size minus the summed heights of closed panels. The static helpers build the title bars
 * with their arrow icons. setMaxSize and setClosedSize should be called before panels are toggled,
 * because both feed the height figures.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import belsatec.res.ui.ResUI;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.tools.RxLogWriter;

/**
 *	First in First out panelhandler. FiFo is used to show and hide panels.
 */

public class PanelFiFo {

	public static ImageIcon m_DownIcon;							//  icon for unselected object
	public static ImageIcon m_DownIconDark;						//  icon for unselected object (dark)
	public static ImageIcon m_DownIconS;						//  icon for selected object
	public static ImageIcon m_DownIconDarkS;					//  icon for selected object (dark)
    static {
        // Each picture file is loaded twice, and the boolean argument tells the plain and dark
        // variants apart for the paired fields.
        m_DownIcon = ResUI.loadImageIcon ("i_arrow_down_primary.png", false);
        m_DownIconDark = ResUI.loadImageIcon ("i_arrow_down_primary.png", true);
        m_DownIconS = ResUI.loadImageIcon ("i_arrow_down_selected.png", false);
        m_DownIconDarkS = ResUI.loadImageIcon ("i_arrow_down_selected.png", true);
    }

	public static ImageIcon m_UpIcon;							//  icon for unselected object
	public static ImageIcon m_UpIconDark;						//  icon for unselected object (dark)
	public static ImageIcon m_UpIconS;							//  icon for selected object
	public static ImageIcon m_UpIconDarkS;						//  icon for selected object (dark)
    static {
        m_UpIcon = ResUI.loadImageIcon ("i_arrow_up_primary.png", false);
        m_UpIconDark = ResUI.loadImageIcon ("i_arrow_up_primary.png", true);
        m_UpIconS = ResUI.loadImageIcon ("i_arrow_up_selected.png", false);
        m_UpIconDarkS = ResUI.loadImageIcon ("i_arrow_up_selected.png", true);
    }

	/**
	 *  Creates empty filler panel with a fixed vertical strut
	 *
	 *  @param strutAmount not used
	 *
	 *  @return JPanel
	 */
	public static JPanel createFillerPanel (int strutAmount) {

		JPanel panel = PanelFactory.createEmptyPanel ( 1 ) ;
		// The filler's height comes only from this fixed 18 pixel strut.
		panel.add (Box.createVerticalStrut (18));
		// Because the panel is not opaque, Swing's default painting does not fill the background
		// colour set on the next line.
		panel.setOpaque (false);
		panel.setBackground (  LAFConstants. TOOLBAR_BACKGROUND_DARK ) ;
		panel.setAlignmentX (0.5f);
		return panel;
	}

	/**
	 * Static and shared by all callers; getLabelPanel falls back to it when given a width of zero
	 * or less.
	 */
	public static int m_ControlPanelWidth = 100;

	/**
	 * A convenience overload with no buttons, the state arrow shown, the default icon and the
	 * light theme.
	 */
	public static JPanel getLabelPanel (String label, boolean open, int width) {
        return getLabelPanel(null,null,null, label , open, width, true, null, false);

    }

	public static JPanel getLabelPanel (String label, boolean open, int width, boolean withIcon) {

        return getLabelPanel(null,null,null, label , open, width, withIcon, null, false);
	}

	public static JPanel getLabelPanel (String label, boolean open, int width, boolean withIcon, ImageIcon icon) {

        return getLabelPanel(null,null,null, label , open, width, withIcon, icon, false);
    };

    /**
     * The children are added in this order: a strut, an optional close button, the text, an
     * optional prev/next pair, then glue and the icon at the right edge. The panel is then pinned
     * to the given width and to its preferred height plus 4.
     */
    public static JPanel getLabelPanel (JButton buttonClose, JButton buttonPrev, JButton buttonNext, String label, boolean open, int width, boolean withIcon, ImageIcon icon, boolean dark) {

        Color dbc = LAFConstants.DARK_BLUE;

        // A caller's icon is kept; otherwise an open panel gets the up arrow and a closed one the
        // down arrow, taken from the dark set when dark is true.
        if (icon == null) {
            if (!dark) {
                if (open) {
                    icon = m_UpIcon;
                } else {
                    icon = m_DownIcon;
                }
            } else {
                icon = m_DownIconDark;
                if (open) {
                    icon = m_UpIconDark;
                }
            }
        }

        JPanel p;

        // In black mode the panel draws a one pixel line in the text colour along its bottom row,
        // inset 4 pixels at each end. The icon is swapped for its negative, and this includes an
        // icon the caller passed in.
        if ( FadeBoxPanel.m_BlackMode ) {
            p = new JPanel() {
                public void paintComponent (Graphics g) {
                    super.paintComponent (g);
                    g.setColor (  FadeBoxPanel.m_TextColor ) ;

                    g.drawLine (4, getHeight () -1, getWidth () -4, getHeight () -1);
                }
            };
            icon = UITools.getNegative (icon);

        } else {
            p = new JPanel ();
        }
        p.setLayout (new BoxLayout (p, BoxLayout. X_AXIS ) );
        p.setAlignmentX (0.5f);
        p.setAlignmentY (0.f);

        JLabel textLabel = new JLabel (label);
        textLabel.setHorizontalTextPosition (JLabel. LEFT ) ;

        if (dark) {
            textLabel.setBackground (  LAFConstants. TOOLBAR_TITLE_BACKGROUND_DARK ) ;
            p.setBackground (  LAFConstants. TOOLBAR_TITLE_BACKGROUND_DARK ) ;
            textLabel.setForeground (java.awt.Color. WHITE );
        } else {
            textLabel.setBackground (  LAFConstants. TOOLBAR_TITLE_BACKGROUND ) ;
            p.setBackground (  LAFConstants. TOOLBAR_TITLE_BACKGROUND ) ;
            textLabel.setForeground (  LAFConstants. DARK87 ) ;
        }

        textLabel.setFont (new Font (RomexisLookAndFeel.getFontName(), Font. PLAIN, 14 ) );

        p.add (Box.createHorizontalStrut (6));

        if(buttonClose != null){
            JPanel buttonPanel = PanelFactory.createEmptyPanel ( 1 ) ;
            buttonPanel.setOpaque (false);
            buttonPanel.setAlignmentY (0.5f);
            buttonPanel.add (buttonClose);
            buttonClose.setAlignmentX (0.5f);
            buttonClose.setAlignmentY (0.f);
            p.add (buttonPanel);
            p.add (Box.createHorizontalStrut (8));
        }

        p.add (textLabel);

        // The prev/next pair is added only when both buttons are given; a single button is
        // ignored.
        if(buttonPrev != null && buttonNext != null){
            p.add (Box.createHorizontalStrut (8));
            JPanel buttonPanel = PanelFactory.createEmptyPanel ( 0 ) ;
            buttonPanel.setOpaque (false);
            buttonPanel.setAlignmentY (0.5f);
            buttonPanel.add (buttonPrev);
            buttonPanel.add (PanelFactory.createFillerX());
            buttonPanel.add (buttonNext);
            p.add (buttonPanel);
            p.add (Box.createHorizontalStrut (8));
        }

        if (withIcon) {
            JLabel iconLabel = new JLabel (icon);

            iconLabel.setHorizontalTextPosition (JLabel. RIGHT ) ;
            iconLabel.setBackground (dbc);

            // The glue takes the spare width, which pushes the icon against the right edge.
            p.add (Box.createHorizontalGlue ());

            p.add (iconLabel);
            p.add (Box.createHorizontalStrut (6));
            iconLabel.setHorizontalAlignment(SwingConstants.RIGHT);

        }

        // Example: a width of 0 becomes m_ControlPanelWidth, which is 100 by default.
        if (width <= 0) {
            width = m_ControlPanelWidth;
        }
        // This must run after every child is added, since the height is the laid-out preferred
        // height plus 4. Setting the preferred, minimum and maximum sizes to the same value keeps
        // a BoxLayout parent from stretching or shrinking the bar.
        Dimension d = new Dimension (width, p.getPreferredSize ().height + 4);
        p.setPreferredSize (d);
        p.setMaximumSize (d);
        p.setMinimumSize (d);
        p.setSize (d);
        return p;
    }

	/**
	 *  simple fifo and its controlling panel
	 */
	class FiFoInfo {
		Component panel;					//	panel itself
		Component filler;					//	filler
		Component panelTitlebar;            //	Titlebar panel
		JLabel label;						//	label with image label
		JPanel labelPanel;
		/**
		 * The key that open, close and getPanel compare against.
		 */
		int index;
		/**
		 * Resizable entries are left out of the fixed-height sum in getMaxAvailableForResize.
		 */
		boolean resizable;
		/**
		 * Told by open about every resize, and told by close and open when its own entry is
		 * toggled.
		 */
		public  IPanelFiFoAction listener;
	}

	/**
	 * Entries stay in insertion order, and every lookup scans this list in a straight line.
	 */
	private ArrayList<  FiFoInfo > m_FiFo;					//	fifo array
	private int m_MaxSize;						//	maximum height for fifo
	private int m_ClosedSize;					//	height of closed buttons
	/**
	 * These hold entry indices, and close and open move each index between the two lists so that
	 * it appears at most once in each. A newly added entry is in neither list until it is first
	 * opened or closed.
	 */
	private LinkedList<Integer> m_Opened;
	private LinkedList<Integer> m_Closed;
	/**
	 * The five-argument addElement uses this as the new entry's index, and every addElement
	 * advances it by one.
	 */
	private int m_NextNumber = 1000000;	//	serial number every panel gets

    /**
     * Chooses which arrow icon open and close put on an entry's label.
     */
    public  boolean m_IsDark = false;

	/**
	 *	default constructor
	 */
	public PanelFiFo () {
		this(  false ) ;
	}
    /**
     *	constructor
     */
    public PanelFiFo ( boolean dark) {

        m_IsDark = dark;

        m_FiFo = new ArrayList<  FiFoInfo > ();
        m_Opened = new LinkedList<Integer>();
        m_Closed = new LinkedList<Integer>();
    }

	/**
	 *	set max size
	 */
	public void setMaxSize (int ms) {

		m_MaxSize = ms;
	}
	/**
	 *	set closed size
	 */
	public void setClosedSize (int cs) {

		m_ClosedSize = cs;
	}
	/**
	 *	get available space for resizable
	 *	@return int
	 */
	public int getMaxAvailableForResize () {

		// Example: with a maximum of 600, visible fixed panels of preferred height 100 and 50, and
		// a closed size of 40, the result is 600 - 150 - 40 = 410. Hidden panels and resizable
		// panels add nothing.
		int sum = 0;

		for (FiFoInfo ff : m_FiFo) {

			if (ff.panel.isVisible ()) {

				if (!ff.resizable) {

					sum += ff.panel.getPreferredSize ().height;
				}
			}
		}

		return m_MaxSize - sum - m_ClosedSize;
	}
	/**
	 *	add panel into FiFo element
	 */
	public void addElement (int index, Component panel, JPanel labelPanel, int fillerSize, boolean resizable) {

		// The filler is built from fillerSize, and this overload drops the returned index.
		addElement (index, panel, null, labelPanel, createFillerPanel (fillerSize), resizable);
	}
	/**
	 *	add panel into FiFo element
	 *	@return int index of added panel
	 */
	public int addElement (int index, Component panel, JLabel label, JPanel filler, boolean resizable) {

		return addElement (index, panel, label, null, filler, resizable);
	}
	/**
	 *	add panel into FiFo element
	 *	@return int index of added panel
	 */
	public int addElement (int index, Component panel, JLabel label, JPanel labelPanel, JPanel filler, boolean resizable) {

		FiFoInfo ffi = new FiFoInfo ();

		ffi.panel = panel;
		ffi.label = label;
		ffi.labelPanel = labelPanel;

		if(labelPanel != null) {
			// Child 3 is the icon label only for a bar from getLabelPanel with no buttons and with
			// the icon shown (strut, text, glue, icon). With a close button, child 3 is the text
			// label. The cast throws if the child is not a JLabel, and the call throws if the bar
			// has fewer than four children.
			ffi.label = (JLabel)labelPanel.getComponent(3);
		}

		// In this overload the caller chooses the index; m_NextNumber still advances but is not
		// used as the index.
		ffi.index = index;
		ffi.resizable = resizable;

		if (filler == null) {

			ffi.filler = PanelFiFo.createFillerPanel (0);

		} else {

			ffi.filler = filler;
		}

		m_FiFo.add (ffi);

		m_NextNumber++;

		return ffi.index;
	}
	/**
	 *	add panel into FiFo element
	 *	@return int index of added panel
	 */
    public int addElement (Component panel, Component panelTitlebar, JLabel label, JPanel filler, IPanelFiFoAction listener) {

        // This check only writes a log line; it does not change how the panel is registered.
        if( panel instanceof IPanelFiFoAction ) {
            RxLogWriter.LOG.debug( " addElement : IPanelFiFoAction: " + panel ) ;
        }

		FiFoInfo ffi = new FiFoInfo ();

        ffi.panel = panel;
        ffi.panelTitlebar = panelTitlebar;
        ffi.label = label;
        ffi.listener = listener;

		if (filler == null) {

			ffi.filler = PanelFiFo.createFillerPanel (0);

		} else {

			ffi.filler = filler;
		}

        m_FiFo.add (ffi);

        // The value is captured in a local so that the titlebar handler below always toggles this
        // entry, even after more entries are added.
        int fifoIndex = m_NextNumber ;

        ffi.index = fifoIndex;

        // label.getText() makes a non-null label a precondition of this overload.
        RxLogWriter.LOG.debug( "PanelFifo::addElement index: " + fifoIndex +  ", fifoSize: " + m_FiFo.size() + " label: " + label.getText() ) ;

        if ( panelTitlebar != null ) {
            // clicking the titlebar toggles the panel open/closed
            panelTitlebar.addMouseListener( new MouseAdapter() {
                public void mousePressed (MouseEvent me) {
                    // The choice follows the panel's current visibility rather than the opened and
                    // closed lists.
                    if ( panel.isVisible() ) {
                        PanelFiFo.this.close( fifoIndex );
                        panelTitlebar.revalidate();
                        panel.revalidate();
                        panelTitlebar.repaint();
                        panel.repaint();
                    } else {
                        PanelFiFo.this.open( fifoIndex );
                        panelTitlebar.revalidate();
                        panel.revalidate();
                        panelTitlebar.repaint();
                        panel.repaint();
                    }
                }
            });
        }

        // Advancing after the assignment gives the entries consecutive numbers: the first gets
        // 1000000 and the next gets 1000001.
        m_NextNumber++;

        return ffi.index;
    }

	/**
	 *	close panel
	 */

    public void close (int index) {
        // Kept so that, after the loop, only the matched entry receives onPanelActivated.
        FiFoInfo closedPanel = null;

		for (FiFoInfo ffi : m_FiFo) {

			if (ffi.index == index) {
                closedPanel = ffi;

				System.out.format ("FiFo closed: (%d): panel: %s, title: %s\n", index, ffi.panel != null ? ffi.panel.toString() : "null", ffi.panelTitlebar != null ? ffi.panelTitlebar.toString() : "null");

				// The panel and filler must not be null, or this throws.
				ffi.panel.setVisible (false);
				ffi.filler.setVisible (true);

				if (ffi.label != null) {

					// In the light theme the down arrow is shown inverted through getNegative; in
					// the dark theme it is shown as loaded.
					if ( !m_IsDark ) {

						ffi.label.setIcon (UITools.getNegative(m_DownIcon));

					} else {

						ffi.label.setIcon (m_DownIcon);

					}
				}

				// Passing an Integer object makes LinkedList remove by value; a bare int would
				// remove by position instead.
				if ( m_Opened.contains(new Integer(index)) ) {

					m_Opened.remove(new Integer(index));
				}
				if ( !m_Closed.contains(new Integer(index))) {

					m_Closed.add (new Integer(index));
				}

				break;
			}
		}

		// This runs after the lists are updated, so the height of the panel just closed is already
		// subtracted. Example: a maximum of 800 with two closed panels of height 30 gives 740. It
		// also runs when no entry matched the index.
		int availHeight = m_MaxSize - getClosedSize ();

        RxLogWriter.LOG.debug( "PanelFiFo: closed: before onContentResized, m_MaxSize :" + m_MaxSize + " getClosedSize():" + getClosedSize() + " getOpenSize():" + getOpenSize() +  " availHeight:" + availHeight);

        for (FiFoInfo ffi : m_FiFo) {
            // Close notifies each panel that itself implements IPanelFiFoAction, and it does so
            // before the closed entry's listener gets onPanelActivated.
            if (ffi.panel != null && ffi.panel instanceof IPanelFiFoAction) {
                ((IPanelFiFoAction)ffi.panel).onContentResized(availHeight, m_MaxSize);
            }
        }

        RxLogWriter.LOG.debug( "PanelFiFo: closed: after onContentResized, m_MaxSize :" + m_MaxSize + " getClosedSize():" + getClosedSize() + " getOpenSize():" + getOpenSize() + " availHeight:" + availHeight);

        if ( closedPanel != null && closedPanel.listener != null) {
            closedPanel.listener.onPanelActivated(availHeight, m_MaxSize);
        }



	}
	/**
	 *	close all
	 */
	public void closeAll () {

		// close does not change m_FiFo, so this loop never modifies the list it iterates. Each
		// close sends its own round of notifications, so n entries give n rounds.
		for (FiFoInfo ffi : m_FiFo) {

			close (ffi.index);
		}
	}

	/**
	 *	place panel at the end of the fifo list
	 */
	public void closeLast (int index) {

		// Moves an open index to the end of the opened list. It does nothing for a closed index
		// and never changes visibility.
		Integer ind = new Integer(index);

		if ( m_Opened.contains(ind) ) {

			m_Opened.remove(ind);

			m_Opened.add (new Integer(index));
		}
	}

	/**
	 *	open panel
	 */
    public void open (int index) {

        // Kept so that, after the loop, only the matched entry receives onPanelActivated.
        FiFoInfo openPanel = null;

		for (FiFoInfo ffi : m_FiFo) {

			if (ffi.index == index) {
                openPanel = ffi;

                System.out.format ("FiFo open: (%d): panel: %s, title: %s\n", index, ffi.panel != null ? ffi.panel.toString() : "null", ffi.panelTitlebar != null ? ffi.panelTitlebar.toString() : "null");

				// The panel and filler must not be null, or this throws.
				ffi.panel.setVisible (true);
				ffi.filler.setVisible (false);


				if (ffi.label != null) {
					// The up arrow is inverted in the light theme and shown as loaded in the dark
					// theme, the same rule that close uses for the down arrow.
					if(!m_IsDark) ffi.label.setIcon  (UITools.getNegative(m_UpIcon));
					else ffi.label.setIcon  (m_UpIcon);
				}
				if(!m_Opened.contains (new Integer(index))) {
					
					m_Opened.add(new Integer(index));
				}
				if( m_Closed.contains (new Integer(index))) {

					m_Closed.remove(new Integer(index));
				}

				System.out.format ("FiFo opened idx: %d, closedSize: %d, maxSize: %d, getCloseSize: %d, getOpenSize: %d \n", index, m_ClosedSize, m_MaxSize, getClosedSize(), getOpenSize());
				break;
			}
		}
        // Computed after the index leaves the closed list, so reopening a panel frees its old
        // height. Example: with a maximum of 800 and closed panels of 30 and 30, reopening one of
        // them makes the value 770.
        int availHeight = m_MaxSize - getClosedSize ();

        RxLogWriter.LOG.debug( "PanelFiFo: open: before onContentResized, m_MaxSize :" + m_MaxSize + " getClosedSize():" + getClosedSize() + " getOpenSize():" + getOpenSize() +  " availHeight:" + availHeight);

        // Unlike close, open notifies each entry's registered listener rather than the panels
        // themselves.
        for (FiFoInfo ffi : m_FiFo) {
            if (ffi != null && ffi.listener != null) {
                ffi.listener.onContentResized(availHeight, m_MaxSize);
            }
        }

		if ( openPanel != null && openPanel.listener != null ) {
            openPanel.listener.onPanelActivated(availHeight, m_MaxSize);
        }

	}

	/**
	 *	get panel count
	 */
	public int getPanelCount () {

		if(m_FiFo == null) return 0;
		return m_FiFo.size ();
	}
	/**
	 *	get total height of visible panels
	 */
	public int getCurrentSize () {

		// Uses the components' current laid-out heights, not their preferred heights.
		int sum = 0;

		for (FiFoInfo ff : m_FiFo) {

			if (ff.panel.isVisible ()) {

				sum += ff.panel.getSize ().height;
			}
		}

		return sum;
	}
	/**
	 *	get total height of closed panels
	 */
	public int getClosedSize () {

		int sum = 0;

		for (Integer idx : m_Closed) {
			
			// Each lookup scans m_FiFo, and any index with no matching entry adds nothing.
			FiFoInfo ff =  getPanel(idx);
			if(ff != null){

				sum += ff.panel.getSize ().height;
			}
		}

		return sum;
	}
	/**
	 *	get total preferred height of open panels
	 */
	public int getOpenSize () {

		int sum = 0;

		for(Integer idx : m_Opened) {
			
			FiFoInfo ff =  getPanel(idx);

			// Counts only indices whose panel is still visible, and uses preferred height, unlike
			// getClosedSize, which uses current height.
			if(ff != null && ff.panel.isVisible()){

				sum += ff.panel.getPreferredSize ().height;
			}
		}

		return sum;
	}

	/**
	 *	find fifo entry by its index, null if not found
	 */
	public FiFoInfo getPanel (int panelIndex) {

		// Returns the first match, so if a caller gives two entries the same index, the later one
		// can never be found.
		for (FiFoInfo ff : m_FiFo) {

			if (ff.index == panelIndex) {

				return ff;
			}
		}

		return null;
	}

}
