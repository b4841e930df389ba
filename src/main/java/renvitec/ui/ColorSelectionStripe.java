/*
 * Builds a horizontal, scrollable strip of rounded shade cells from a fixed color set, with a
 * preview cell that shows the current choice and a picker toggle button beside it. Clicking a
 * cell, choosing a popup menu entry, or receiving a picked RGB value updates the preview and the
 * selection state (m_SelectedIndex, m_SelectedCell, cell highlights). It then posts a ChangeEvent
 * to the single registered ChangeListener through SwingUtilities.invokeLater; the event's source
 * is a ColorSelectionAction. The constructor must create the scroll pane before create() runs, and
 * create() must fill m_Colors and m_Cells before setSelectedItem and createShadesMenu index into
 * them. Static helpers map an RGB value to a shade title and render a grid image of color items.
 */
package renvitec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.FadeBoxPanel;
import belsatec.uikit.PanelFactory;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.tools.RxLogWriter;

public class ColorSelectionStripe {
	
	/**
	 * Outer container returned by getMainPanel; create() places the whole layout tree inside it.
	 */
	private JPanel m_MainPanel;
	private JScrollPane m_ScrollPane;
	/**
	 * m_Colors and m_Cells are parallel arrays: m_Cells[i] displays m_Colors[i], and every index
	 * used for one is used for the other.
	 */
	private ColorItem[] m_Colors;
	/**
	 * Declared as JPanel but filled only with CellPanel instances by createColorCells, which the
	 * casts elsewhere rely on.
	 */
	private JPanel[] m_Cells;
	
	/**
	 * Mutable holder for one shade; id stays 0 unless a constructor that takes an id is used.
	 */
	public static class ColorItem{
		public int id = 0;
		public Color color;
		public String title;
		
		public ColorItem(){};
		
		public ColorItem(int r, int g, int b, String title){
			id = 0;
			this.color = new Color(r,g,b);
			this.title = title;
		}
		
		public ColorItem(int id, int r, int g, int b, String title){
			this.id = id;
			this.color = new Color(r,g,b);
			this.title = title;
		}
		
		/**
		 * With a null argument every field keeps its default; otherwise the color is rebuilt from
		 * RGB only, so alpha is always dropped, and other.title must be non-null because new
		 * String is called on it.
		 */
		public ColorItem(ColorItem other){
			if(other!=null){
				this.id = other.id;
				this.title = new String(other.title);
				if(other.color!=null){
					this.color = new Color(other.color.getRed(),other.color.getGreen(),other.color.getBlue());
				}
			}
		}
		
		/**
		 * color must be non-null; only its red, green and blue are kept, so the copy is always
		 * opaque.
		 */
		public ColorItem(Color color, String title){
			id = 0;
			this.color = new Color(color.getRed(),color.getGreen(),color.getBlue());
			this.title = title;
		}

		/**
		 * Components are floats in 0.0 to 1.0, as required by the Color float constructor, which
		 * throws IllegalArgumentException outside that range; for example 1.0 maps to 255.
		 */
		public ColorItem(int id, double r, double g, double b, String title){
			this.id = id;
			this.color = new Color((float)r,(float)g,(float)b);
			this.title = title;
		}
	}
	
	/**
	 * Shared minimum, preferred and maximum size of every cell, and also the scroll step of one
	 * arrow click (25 px).
	 */
	private Dimension m_CellSize = new Dimension(25,25);
	/**
	 * Standard item at m_SelectedIndex; picked colors never replace it, so getSelectedColor keeps
	 * returning the last standard shade.
	 */
	private ColorItem m_SelectedCell = null;
	private ChangeListener m_ChangeListener; 
	private Font m_Font;
	private int m_SelectedIndex = 0;
	/**
	 * Preview cell next to the label; shows either the selected shade with its title or an
	 * unmatched or picked color without a title.
	 */
	private CellPanel m_SelectedCellPanel;
	/**
	 * Replaced by a new menu on every right-click and once at the end of create().
	 */
	private JPopupMenu m_PopupMenu;
	private ColorItem m_PickColor;
	private JToggleButton m_PickColorButton;
	
	/**
	 * Caches its rendering in img; every setter that changes the look calls update(), which drops
	 * the cache, and paint rebuilds it only when it is null or the size changed.
	 */
	private class CellPanel extends JPanel{
		private static final long serialVersionUID = 542670740424697939L;
		private String title;
		private Color color;
		private BufferedImage img;
		private boolean selected;
		
		public void setTitle(String title){
			this.title = title;
			update();
		}
		
		public String getTitle(){
			return this.title;
		}
		
		public void setColor(Color color){
			this.color = color;
			update();
		}
		
		public Color getColor(){
			return this.color;
		}
		
		/**
		 * Invalidates only on a real change, so the loops that call setSelected(false) on every
		 * cell do not force a rebuild of each cell's image.
		 */
		public void setSelected(boolean on){
			boolean changed = this.selected != on;
			this.selected = on;
			if(changed){
				update();
			}
		}
		
		public boolean isSelected(){
			return this.selected;
		}
		
		public void update(){
			img = null;
			repaint();
		}
		
		@Override
		public void paint(Graphics g) {
			super.paint(g);
		    int w = getWidth();
		    int h = getHeight();
		    
		    // A resize also forces a rebuild, so the cached image always matches the current
		    // bounds.
		    if(img==null || img.getWidth()!=w || img.getHeight()!=h) {
				img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			    Graphics2D g2d = img.createGraphics();
			    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				
			    //Im Baseimage ersteinmal alles transparent: 
		        g2d.setColor(new Color(0, 0, 0, 0));
		        // DST_IN with a fully transparent color multiplies destination alpha by 0, so this
		        // fill clears every pixel of the buffer before drawing.
		        Composite oldc = g2d.getComposite();
		        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN));
		        g2d.fillRect(0,0, img.getWidth(), img.getHeight());
		        g2d.setComposite(oldc);
				
			    g2d.setColor(color);
			    
			    g2d.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			    // Corner arcs of 16 px give the rounded cell shape; the same shape is reused for
			    // the outline below.
			    g2d.fillRoundRect(0, 0, w-1, h-1, 16, 16);
			    
			    if(title!=null && title.length()>0){
			    	g2d.setFont(m_Font);
			    	FontMetrics fm = g2d.getFontMetrics();
			    	
			    	Rectangle2D rect = fm.getStringBounds(title, g2d);
			        // Centers the text: for w = 25, integer division gives 12, and a title 14 px
			        // wide yields x = 12 - 7 = 5; adding the ascent turns the top of the bounds
			        // into the baseline.
			        float x = (float) ((w / 2) - (rect.getWidth() / 2));
			        float y = (float) ((h / 2) -(rect.getHeight() / 2) + fm.getAscent());
			        
			    	g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			        g2d.setColor(new Color(80,80,80));
			        g2d.drawString(title, x, y);
			    }
			    
			    // A selected cell gets a 2 px gray outline; otherwise the same outline path is
			    // erased with DST_IN, trimming the fill's edge instead of leaving a border.
			    if(this.selected){
				    g2d.setColor(new Color(80,80,80));
				    g2d.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				    g2d.drawRoundRect(0, 0, w-1, h-1, 16, 16);
			    }else{
			        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN));
			        g2d.setColor(new Color(0, 0, 0, 0));
				    g2d.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				    g2d.drawRoundRect(0, 0, w-1, h-1, 16, 16);
			        g2d.setComposite(oldc);
			    }
			    
			    g2d.dispose();
		    }	
		    
		    // The null observer is enough because a BufferedImage is always fully loaded.
		    g.drawImage(img, 0, 0, null);
		}
	}
	
	/**
	 * The returned pane paints itself into a reused ARGB buffer and then fades 30 px at each side
	 * by multiplying alpha with DST_IN gradients before copying the buffer to the screen.
	 */
	public JScrollPane createScrollPane(){
		JScrollPane scroll = new JScrollPane(){
			
			BufferedImage scrollBuffer;
			
			private static final long serialVersionUID = -7639239012975830257L;

			public void paint(Graphics g) {
				
				int w = getWidth();
				int h = getHeight();
				
				if(scrollBuffer == null || scrollBuffer.getWidth()!=w || scrollBuffer.getHeight()!=h) {
					scrollBuffer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				}
				
				// The buffer is reused across paints, so it is zeroed on every paint; the
				// DataBufferInt cast holds because the image is TYPE_INT_ARGB.
				int[] data = ((DataBufferInt) scrollBuffer.getRaster().getDataBuffer()).getData();
				Arrays.fill(data, 0x0);
			
			    Graphics2D g2 = scrollBuffer.createGraphics();
			    super.paint(g2);
			    // fade out the left and right edges
			    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN));

		        // Alpha rises from 0 at x = 0 to 255 at x = 30, so a pixel at x = 15 keeps about
		        // half of its alpha.
		        GradientPaint paint = new GradientPaint(0,0, new Color(0,0,0,0), 30, 0, new Color(0,0,0,255) );
		        g2.setPaint(paint);
		        g2.fillRect(0, 0, 30, h);

		        // Mirrors the left fade: full alpha at w - 30 falling to 0 at the last column.
		        paint = new GradientPaint(w-30,0, new Color(0,0,0,255), w-1, 0, new Color(0,0,0,0) );
		        g2.setPaint(paint);
		        g2.fillRect(w-30, 0, 30, h);
			    
				g2.dispose();
				
				g.drawImage(scrollBuffer, 0, 0, null);
			}
		};

		return scroll;
	}
	
	/**
	 * The scroll pane is created and configured before create(), because create() attaches
	 * listeners to it and adds the cells to its viewport.
	 */
	public ColorSelectionStripe(){
		m_MainPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_MainPanel.setBorder(BorderFactory.createEmptyBorder());
		m_MainPanel.setOpaque(false);
		m_MainPanel.setAlignmentX(0.5F);
		m_MainPanel.setAlignmentY(0.5F);
		// 9 pt plain font used for the titles drawn inside cells.
		m_Font = RomexisLookAndFeel.getFont().deriveFont(9.0F).deriveFont(Font.PLAIN);
		m_ScrollPane = createScrollPane();
		m_ScrollPane.setBorder(BorderFactory.createEmptyBorder());
		// Both scrollbars are hidden; scrolling happens only through the arrow buttons, dragging,
		// the wheel and setViewPosition calls in this class.
		m_ScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		m_ScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		m_ScrollPane.setOpaque(false);
		
		create();
	}
	
	/**
	 * Holds one listener only; a new call replaces the previous one, and null stops all
	 * notifications.
	 */
	public void setListener(ChangeListener l){
		m_ChangeListener = l;
	}
	
	/*
	 * Standard tooth shade colors
	 */
	public static ColorItem[] createColorSet(){
		
		// A new array is built on each call, so callers may change it freely; every id is 0, and
		// the titles are what getShadeNamebyColor returns and what setSelectedItem(ColorItem)
		// matches.
		ColorItem COLORS[] = {
				 	new ColorItem(247, 244, 231, "0M1"),
				 	new ColorItem(247, 244, 228, "0M2"),
				 	new ColorItem(249, 244, 229, "0M3"),
				 	new ColorItem(226, 214, 196, "1M1"),
				 	new ColorItem(222, 208, 182, "1M2"),
				 	new ColorItem(226, 218, 190, "A1"),
				 	new ColorItem(223, 206, 170, "A2"),
				 	new ColorItem(221, 198, 155, "A3"),
				 	new ColorItem(216, 188, 140, "A3.5"),
				 	new ColorItem(204, 175, 125, "A4"),
				 	
				 	new ColorItem(221, 214, 191, "B1"),
				 	new ColorItem(221, 207, 171, "B2"),
				 	new ColorItem(214, 191, 145, "B3"),
				 	new ColorItem(214, 188, 137, "B4"),
				 	new ColorItem(210, 198, 167, "C1"),
				 	new ColorItem(207, 190, 151, "C2"),
				 	new ColorItem(199, 180, 142, "C3"),
				 	new ColorItem(190, 167, 123, "C4"),
				 	new ColorItem(207, 195, 165, "D2"),
				 	new ColorItem(205, 188, 153, "D3"),
				 	new ColorItem(207, 189, 148, "D4")
				 };
		
		return COLORS;
	}
	
	/**
	 * Filled lazily from createColorSet by the first getShadeNamebyColor call.
	 */
	static ColorItem STANDARD_COLORS[] = null;
	
	/**
	 * Returns the title of the standard shade with exactly the same RGB value, otherwise "custom".
	 * @param color
	 * @return
	 */
	public static String getShadeNamebyColor(Color color){
		// Also rebuilds when the array is empty, so a cache that was set to an empty array gets
		// refilled.
		if(STANDARD_COLORS==null || STANDARD_COLORS.length==0){
			STANDARD_COLORS = createColorSet();
		}
		
		for(ColorItem it : STANDARD_COLORS){
			// Compares red, green and blue only, ignoring alpha; the first match in array order
			// wins, and color must be non-null.
			if(it.color.getRed()==color.getRed() && it.color.getGreen()==color.getGreen() && it.color.getBlue()==color.getBlue()){
				return new String(it.title);
			}
		}
				
		// Any color not in the set, for example RGB 0,0,0, yields "custom".
		return new String("custom");
	}
	
	/*
	 * Previous tooth shade color set
	 */
	public static ColorItem[] createColorSetOld(){
		
		// Unlike the current set, these items carry ids numbered 1 to 19 in array order.
		ColorItem[] COLORS2 = {
					 	new ColorItem(1, 244,239,223, "0M1"),
					 	new ColorItem(2, 249,239,222, "0M2"),
					 	new ColorItem(3, 246,243,223, "0M3"),

					 	new ColorItem(4, 225,211,185, "A1"),
					 	new ColorItem(5, 212,192,153, "A2"),
					 	new ColorItem(6, 210,187,146, "A3"),
					 	new ColorItem(7, 207,180,134, "A3.5"),
					 	new ColorItem(8, 198,169,119, "A4"),

					 	new ColorItem(9, 215,205,181, "B1"),
					 	new ColorItem(10, 212,195,157, "B2"),
					 	new ColorItem(11, 211,186,130, "B3"),
					 	new ColorItem(12, 209,186,130, "B4"),
					 	
					 	new ColorItem(13, 200,187,156, "C1"),
					 	new ColorItem(14, 195,179,135, "C2"),
					 	new ColorItem(15, 191,173,130, "C3"),
					 	new ColorItem(16, 182,159,106, "C4"),

					 	new ColorItem(17, 203,188,153, "D2"),
					 	new ColorItem(18, 200,183,139, "D3"),
					 	new ColorItem(19, 205,191,136, "D4")
					 };
		
		return COLORS2;
		
	}
	
	/**
	 * Giving the same size as minimum, maximum and preferred keeps BoxLayout from stretching or
	 * shrinking the cell.
	 */
	public CellPanel createColorCell(String title, Color color){
		CellPanel cell = new CellPanel();
		cell.setBorder(BorderFactory.createEmptyBorder());
		cell.setMinimumSize(m_CellSize);
		cell.setMaximumSize(m_CellSize);
		cell.setPreferredSize(m_CellSize);
		cell.setTitle(title);
		cell.setColor(color);
		cell.setOpaque(false);
		return cell;
	}
	
	/**
	 * Created on the first getPickColorListener call and reused after that.
	 */
	ActionListener m_PickColorListener;
	
	/**
	 * Creates one cell per color; each mouse listener captures its own final index and item, so
	 * later changes to the arrays do not redirect an existing cell.
	 */
	public void createColorCells(){
		m_Cells = new JPanel[m_Colors.length];
		for(int i=0;i<m_Colors.length;i++){
			final int index = i;
			final ColorItem colorItem = m_Colors[i];
			final JPanel cell = this.createColorCell(m_Colors[i].title, m_Colors[i].color);
			
			cell.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					super.mouseClicked(e);
					// Right single clicks are tested as well as isPopupTrigger, because the popup
					// trigger on mouseClicked depends on the platform.
					if(e.isPopupTrigger() || (e.getClickCount() == 1 && SwingUtilities.isRightMouseButton(e))){
						if(cell.isVisible()){
							// The menu is rebuilt here so its highlighted entry matches the
							// current m_SelectedIndex; it opens at the cell's top-left corner.
							createShadesMenu();
							m_PopupMenu.show(cell,0,0);
						}
					}else{
						super.mouseClicked(e);
					
						// Selection changes first; the listener runs later on the event thread
						// because onColorSelected posts it with invokeLater.
						setSelectedItem(index);
						onColorSelected(colorItem);
						
					}
				}
			});	
			
			m_Cells[i] = cell;
		}
		// Resets the selection to the first item without highlighting any cell; create() calls
		// setSelectedItem(0) afterwards to do that.
		m_SelectedIndex = 0;
		m_SelectedCell = m_Colors[m_SelectedIndex];
	}
	
	
	/**
	 * Looks up a matching standard item, updates the highlights and preview, and scrolls that cell
	 * to the left edge of the viewport.
	 */
	public void setSelectedItem(ColorItem colorItem){
		
		int index = -1;
		for(int i=0;i<m_Colors.length;i++){
			// getRGB includes alpha. Each entry is tested by color first and then by trimmed,
			// case-insensitive title, and the first entry that matches either test wins; for
			// example a custom color titled " a2 " selects A2.
			if(m_Colors[i].color.getRGB() == colorItem.color.getRGB()){//als diesell Farbe
				index = i;
				break;
			}else if((m_Colors[i].title.trim().toLowerCase().compareTo(colorItem.title.trim().toLowerCase())==0)){//als diesellen Titel
				index = i;
				break;
			}
		}
		
		// When nothing matches, every highlight is cleared but m_SelectedIndex and m_SelectedCell
		// stay as they were.
		if(index<0 || index>m_Colors.length-1){//nicht gefunden, pickcolor?
			for(int i=0;i<m_Cells.length;i++){
				CellPanel p = (CellPanel)m_Cells[i];
				p.setSelected(false);
			}
			
			// The preview then shows the unmatched color with no title.
			if(m_SelectedCellPanel!=null){
				m_SelectedCellPanel.setTitle("");
				m_SelectedCellPanel.setColor(colorItem.color);
			}
			
			return;
		}
		
		m_SelectedIndex = index;
		m_SelectedCell = m_Colors[m_SelectedIndex];
		
		if(m_SelectedCellPanel!=null){
			m_SelectedCellPanel.setTitle(m_SelectedCell.title);
			m_SelectedCellPanel.setColor(m_SelectedCell.color);
		}
		
		for(int i=0;i<m_Cells.length;i++){
			CellPanel p = (CellPanel)m_Cells[i];
			if(i==m_SelectedIndex){
				p.setSelected(true);
			}else{
				p.setSelected(false);
			}
		}
		
		// Scrolls so the cell's x becomes the view position, clamped to 0 to viewSize -
		// extentSize. With 21 cells of 25 px plus two 25 px struts the view is 575 wide, so with
		// an extent of 200 a cell at 500 is clamped to 375.
		JPanel p = m_Cells[m_SelectedIndex];
		Point curp = m_ScrollPane.getViewport().getViewPosition();
		curp.x = (int)p.getLocation().getX();
		if(curp.x<0)curp.x=0;
		
		int minx = p.getMinimumSize().width*(8/4);
		int maxx =  (int) (m_ScrollPane.getViewport().getViewSize().getWidth()-m_ScrollPane.getViewport().getExtentSize().getWidth());
			if(curp.x>maxx)curp.x=maxx;
		m_ScrollPane.getViewport().setViewPosition(curp);
	}


	/**
	 * Out-of-range indexes are ignored. Unlike the ColorItem overload, this neither scrolls nor
	 * notifies the listener.
	 */
	public void setSelectedItem(int index){
		
		if(index<0 || index>m_Colors.length-1)
			return;
		
		m_SelectedIndex = index;
		m_SelectedCell = m_Colors[m_SelectedIndex];
		
		if(m_SelectedCellPanel!=null){
			m_SelectedCellPanel.setTitle(m_SelectedCell.title);
			m_SelectedCellPanel.setColor(m_SelectedCell.color);
		}
		
		for(int i=0;i<m_Cells.length;i++){
			CellPanel p = (CellPanel)m_Cells[i];
			if(i==m_SelectedIndex){
				p.setSelected(true);
			}else{
				p.setSelected(false);
			}
		}
	}
	
	/**
	 * Builds the layout: m_MainPanel holds a vertical panel1, which holds panel2 (arrows around
	 * the scroll pane) above panel3 (picker, label and preview).
	 */
	public void create(){
		m_Colors = createColorSet();
		createColorCells();
		createScrollSupport(m_ScrollPane);
		
		ImageIcon leftArrow = ResUI.loadImageIcon("i_arrow_left_primary.png",false); 
		ImageIcon leftArrow_s = ResUI.loadImageIcon("i_arrow_left_selected.png",false); 
		final JButton btnScrollLeft = MainImageFrame.createPlainButton(leftArrow,null,leftArrow_s);
		btnScrollLeft.setOpaque(false);
		
		btnScrollLeft.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// onScroll subtracts the amount, so +25 moves the view 25 px toward the start of
				// the strip.
				onScroll((int)m_CellSize.getWidth());
			}		
		});
		
		ImageIcon rightArrow = ResUI.loadImageIcon("i_arrow_right_primary.png",false); 
		ImageIcon rightArrow_s = ResUI.loadImageIcon("i_arrow_right_selected.png",false); 
		final JButton btnScrollRight = MainImageFrame.createPlainButton(rightArrow,null,rightArrow_s);
		btnScrollRight.setOpaque(false);
		
		btnScrollRight.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A negative amount moves the view 25 px toward the end of the strip.
				onScroll(-(int)m_CellSize.getWidth());
			}		
		});
		
		JPanel scrolledPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		scrolledPanel.setBorder(BorderFactory.createEmptyBorder());
		scrolledPanel.setOpaque(false);
		scrolledPanel.setBackground(LAFConstants.BACKGROUND);
		
		// Leading and trailing gaps one cell wide; reading m_Cells[0] requires a non-empty color
		// set.
		int strut = m_Cells[0].getMinimumSize().width;
		scrolledPanel.add(Box.createHorizontalStrut(strut*1));
		for(int i=0;i<m_Cells.length;i++)
			scrolledPanel.add(m_Cells[i]);
		// The trailing strut is appended after the panel is set as the viewport view; it is the
		// same panel, so the strut still appears at its end.
		m_ScrollPane.getViewport().add(scrolledPanel, null);
		scrolledPanel.add(Box.createHorizontalStrut(strut*1));
		m_ScrollPane.getViewport().setOpaque(false);
		
		JPanel panel1 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel1.setBackground(LAFConstants.BACKGROUND);
		panel1.setOpaque(false);
		panel1.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		JPanel panel2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel2.setOpaque(false);
		panel2.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel2.add(Box.createHorizontalStrut(3));
		panel2.add(Box.createHorizontalGlue());
		panel2.add(btnScrollLeft);
		panel2.add(m_ScrollPane);
		panel2.add(btnScrollRight);
		panel2.add(Box.createHorizontalGlue());
		panel2.add(Box.createHorizontalStrut(3));
		
		JLabel shadeLabel = new JLabel(ResImg.L_SELECTED_SHADE);
		shadeLabel.setBackground(LAFConstants.BACKGROUND);
		shadeLabel.setForeground(FadeBoxPanel.m_TextColor);
		
		Font labelFont = RomexisLookAndFeel.getFont().deriveFont(14.0f);
		shadeLabel.setFont(labelFont);
		
		JPanel panel3 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel3.setOpaque(false);
		
		// The preview starts with the first shade and unselected, so it is drawn without an
		// outline.
		m_SelectedCellPanel = createColorCell(m_Colors[0].title, m_Colors[0].color);
		m_SelectedCellPanel.setSelected(false);
		// Clicking the preview only scrolls the strip back to the selected cell, clamped the same
		// way as in setSelectedItem; the selection does not change and no event is sent.
		m_SelectedCellPanel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				JPanel p = m_Cells[m_SelectedIndex];
				Point curp = m_ScrollPane.getViewport().getViewPosition();
				curp.x = (int)p.getLocation().getX();
				if(curp.x<0)curp.x=0;
				
				int maxx =  (int) (m_ScrollPane.getViewport().getViewSize().getWidth()-m_ScrollPane.getViewport().getExtentSize().getWidth());
					if(curp.x>maxx)curp.x=maxx;
				m_ScrollPane.getViewport().setViewPosition(curp);
			}
		});	
		
		// The toggle has already changed state when the action runs, so onPickColorClicked reads
		// the new state.
		m_PickColorButton = createPickerButton(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onPickColorClicked();
			}
		});	
		UsageTrackingTools.register( m_PickColorButton,	"Pick colour" );
		
		panel3.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel3.add(Box.createHorizontalGlue());
		
		panel3.add( m_PickColorButton );
		
		panel3.add(Box.createHorizontalStrut(2));
		panel3.add(shadeLabel);
		panel3.add(Box.createHorizontalStrut(2));
		panel3.add(m_SelectedCellPanel);
		panel3.add(Box.createHorizontalGlue());
		
		panel1.add(panel2);
		panel1.add(Box.createVerticalStrut(2));
		panel1.add(panel3);
		
		panel1.setOpaque(false);
		m_MainPanel.setOpaque(false);
		m_MainPanel.add(panel1);
		
		// Highlights the first cell and fills the preview; the popup menu is built so m_PopupMenu
		// is non-null from the start.
		setSelectedItem(0);
		createShadesMenu();
	}
	
	public JPanel getMainPanel(){
		return m_MainPanel;
	}
	
	/**
	 * Returns the standard shade's color even after a color has been picked, because onPickColor
	 * never changes m_SelectedCell.
	 */
	public Color getSelectedColor(){
		return m_SelectedCell.color;
	}
	
	/**
	 * Used as the ChangeEvent source; actionType holds one of the three constants, and value
	 * carries a ColorItem copy only for ON_COLOR_SELECTED and stays null otherwise.
	 */
	final class ColorSelectionAction{
		public int actionType;
		public Object value;
		final static int ON_COLOR_SELECTED = 1;
		final static int ON_PICKCOLOR_BUTTON_ON = 2;
		final static int ON_PICKCOLOR_BUTTON_OFF = 3;
	}
	
	/**
	 * Does nothing, not even the copy, when no listener is set. The listener gets its own copy,
	 * and it is checked again at run time, so setListener(null) before the queued run suppresses
	 * the event.
	 */
	public void onColorSelected(ColorItem cell){
		if(this.m_ChangeListener!=null){
			final ColorItem item = new ColorItem(cell);
			ColorSelectionAction action = new ColorSelectionAction();
			action.actionType = ColorSelectionAction.ON_COLOR_SELECTED;
			action.value = item;
			final ChangeEvent event = new ChangeEvent(action);
	        SwingUtilities.invokeLater(new Runnable() {
	            public void run() {
					if(m_ChangeListener!=null)
						m_ChangeListener.stateChanged( event );
	            }
	        });
		}
	}
	
	/**
	 * A positive amount moves the view toward x = 0. The result is clamped to 0 to viewSize -
	 * extentSize; for example, a position of 10 with amount 25 becomes -15 and then 0.
	 */
	public void onScroll(int amount){
		Point curp = m_ScrollPane.getViewport().getViewPosition();
		curp.x -= amount;
		if(curp.x<0)curp.x=0;
		int maxx =  (int) (m_ScrollPane.getViewport().getViewSize().getWidth()-m_ScrollPane.getViewport().getExtentSize().getWidth());
		if(curp.x>maxx)curp.x=maxx;
		m_ScrollPane.getViewport().setViewPosition(curp);
	}
	
	/**
	 * Adds drag and wheel scrolling to the given pane with one adapter that serves as mouse,
	 * motion and wheel listener.
	 */
	public void createScrollSupport(JScrollPane scrollPanel){
		MouseAdapter adap = new MouseAdapter(){
			Point clickpoint;
			
			public void mousePressed(MouseEvent me){
				// Stored in screen coordinates, so each drag delta is measured on the screen
				// rather than in the component's own coordinates.
				clickpoint = new Point(me.getPoint());
				SwingUtilities.convertPointToScreen(clickpoint,(Component)me.getSource());
			}	

			// Each step scrolls by the distance moved since the last event and then makes the
			// current point the new origin; dragging 10 px right gives amount 10 and moves the
			// view 10 px left, so the content follows the mouse.
			public void mouseDragged(MouseEvent me){
				if(m_ScrollPane==null)return;
				
			 	// Falls back to the event point when no press was recorded, so the first step
			 	// still has an origin.
			 	if(clickpoint==null){
			 		clickpoint = new Point(me.getPoint());
			 	}

			 	Point mp = me.getPoint();
				SwingUtilities.convertPointToScreen(mp,(Component)me.getSource());
			 	int amount = mp.x-clickpoint.x;
			 	onScroll(amount);
			 	clickpoint = new Point(mp);
			}	
			
			public void mouseClicked(MouseEvent e){}
			
			public void mouseWheelMoved(MouseWheelEvent e){
				// Wheel rotation units are passed straight to onScroll, so one notch (±1) moves
				// the view by 1 px.
				int amount = e.getWheelRotation();
				onScroll(amount);
			}
		};
		
		// Any Throwable raised while adding the listeners is ignored, and a null pane gets no
		// listeners.
		try{
			if(scrollPanel!=null){
				scrollPanel.addMouseMotionListener(adap);
				scrollPanel.addMouseListener(adap);
				scrollPanel.addMouseWheelListener(adap);
			}
		}catch(Throwable ex){
		}
	}
	
	/**
	 * Renders up to 25 items as 40 px swatches on a 42 px pitch in a 5 by 5 grid, giving a 210 by
	 * 210 image; further items are ignored, and unused slots stay black.
	 */
	public static BufferedImage createColorSheet(ColorItem[] items){
		int i=0;
		int cols = 5;
		int rows = 5;
		int cellSize = 40;
		int sheetCell = cellSize+2;
		
		BufferedImage sheet = new BufferedImage(sheetCell*(cols),sheetCell*(rows),BufferedImage.TYPE_INT_RGB);
		Graphics2D sheetG = sheet.createGraphics();
		for(int y=0;y<rows;y++){
			for(int x=0;x<cols;x++){
				// This break leaves only the inner loop; every later row breaks at once. With 21
				// items, rows 0 to 3 are full and row 4 holds one swatch.
				if(i>items.length-1)break;
				
				int yy = y*sheetCell;
				int xx = x*sheetCell;
				
				ColorItem item = items[i];
				String title = item.title;
				
				BufferedImage img = new BufferedImage(cellSize, cellSize, BufferedImage.TYPE_INT_RGB);
				Graphics2D g2d = img.createGraphics();
				g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				
				g2d.setColor(item.color);
			    g2d.fillRect(0,0, img.getWidth(), img.getHeight());
				
				g2d.setFont(g2d.getFont().deriveFont(10.0f));
				g2d.setColor(Color.BLACK);
				// Titles are drawn in black at a fixed point (2, 20) with a 10 pt font and are not
				// centered.
				g2d.drawString(title, 2, 20);
				g2d.dispose();
				
				sheetG.drawImage(img,xx,yy,null);
				
				i++;
			}
		}
		sheetG.dispose();
		return sheet;
	}
	
	/**
	 * Builds a new popup each time with one entry per color, labeled with the resource prefix and
	 * the title; each entry selects its index and notifies the listener, as a cell click does.
	 */
	private void createShadesMenu() {
		m_PopupMenu = new JPopupMenu();
		int index=0;
		for(final ColorItem item : m_Colors){
			final int itemIndex = index;
			boolean isSelected = false;
			if(index==m_SelectedIndex){
				isSelected = true;
			}
			JMenuItem menuItem = new JMenuItem(ResImg.L_TOOTH_SHADE +": "+ item.title);
			menuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setSelectedItem(itemIndex);
					onColorSelected(item);
				}
			});
			
			// 20 px swatch icon; the selected entry gets a 1 px gray frame around an 18 px color
			// square and a light gray background.
			BufferedImage img = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2d = img.createGraphics();
							
		    if(isSelected){
			    g2d.setColor(Color.GRAY);
			    g2d.fillRect(0,0, img.getWidth(), img.getHeight());
			    g2d.setColor(item.color);
			    g2d.fillRect(1,1, img.getWidth()-2, img.getHeight()-2);
		    	menuItem.setBackground(Color.LIGHT_GRAY);
				menuItem.setForeground(Color.BLACK);
		    }else{
			    g2d.setColor(item.color);
			    g2d.fillRect(0,0, img.getWidth(), img.getHeight());
		    }
			
			g2d.dispose();
			ImageIcon icon = new ImageIcon(img);

			menuItem.setIcon(icon);
			m_PopupMenu.add(menuItem);
			index++;
		}
    }
	
	/**
	 * Standalone demo that shows the strip in a fixed 140 by 100 panel inside a frame.
	 */
	public static void main(String args[]){
		JPanel panel = new JPanel();
		panel.setBackground(Color.LIGHT_GRAY);
		panel.setMinimumSize( new Dimension(140, 100));
		panel.setPreferredSize( new Dimension(140, 100));
		panel.setSize( new Dimension(140, 100));
		
    	ColorSelectionStripe sripe = new ColorSelectionStripe();
    	panel.add(sripe.getMainPanel());
		
		JFrame frame = new JFrame("ColorSelectionStripe test");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(panel,BorderLayout.CENTER);
		
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * Stores the picked color as a titled item, shows it in the preview without a title, releases
	 * the picker button and notifies the listener. m_SelectedIndex is unchanged, and
	 * m_PickColorButton must already exist, so create() has to have run.
	 */
	public void onPickColor(Color color) {

		RxLogWriter.LOG.debug("ColorSelectionStripe::onPickColor " + color.getRed()+","+color.getGreen()+","+color.getBlue());
		
		m_PickColor = new ColorItem(color, "Picked Color");
		
		if(m_SelectedCellPanel!=null){
			m_SelectedCellPanel.setTitle("");
			m_SelectedCellPanel.setColor(m_PickColor.color);
			RxLogWriter.LOG.debug("setSelectedItem: " +m_SelectedCellPanel.getTitle()+","+m_SelectedCellPanel.getColor());
		}
		
		m_PickColorButton.setSelected(false);
		
		onColorSelected(m_PickColor);
	}
	
	

	public void setComponent(Component cmp) {
	}
	
	/**
	 * Returns the same listener on every call; onPickColor is queued with invokeLater so it runs
	 * on the event thread whatever thread fires the event.
	 */
	public ActionListener getPickColorListener() {
		if(m_PickColorListener==null){
			m_PickColorListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// the picked RGB value is passed in the event modifiers
					final int rgb = e.getModifiers();
			        SwingUtilities.invokeLater(new Runnable() {
			            public void run() {
							onPickColor(new Color(rgb));
			            }
			        });
				}
			};
		}
		return m_PickColorListener;
	}

	/**
	 * Removes the highlight from the current cell but keeps m_SelectedIndex, and sends ON or OFF
	 * according to the toggle state; a missing button counts as ON, and value stays null.
	 */
	public void onPickColorClicked() {
		ColorSelectionAction action = new ColorSelectionAction();
		if(m_SelectedIndex>-1 && m_SelectedIndex<m_Cells.length){
			CellPanel p = (CellPanel)m_Cells[m_SelectedIndex];
			p.setSelected(false);
		}
		if(m_PickColorButton!=null){
			if(!m_PickColorButton.isSelected()){
				action.actionType = ColorSelectionAction.ON_PICKCOLOR_BUTTON_OFF;
			}else{
				action.actionType = ColorSelectionAction.ON_PICKCOLOR_BUTTON_ON;
			}
		}else{
			action.actionType = ColorSelectionAction.ON_PICKCOLOR_BUTTON_ON;
		}

		final ChangeEvent event = new ChangeEvent(action);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
				if(m_ChangeListener!=null)
					m_ChangeListener.stateChanged( event );
            }
        });
	}
		
	/**
	 * Uses one icon for the normal, selected, pressed and rollover states, and fixes all three
	 * sizes to the icon's pixel size so BoxLayout never resizes the button.
	 */
	public JToggleButton createPickerButton(Action action){
   		ImageIcon icon = ResImg.loadIcon("i_picker.png",false);
   		ImageIcon selectedIcon = ResImg.loadIcon("i_picker.png",false);
   		ImageIcon rolloverIcon = ResImg.loadIcon("i_picker.png",false);
   		
        JToggleButton button = new JToggleButton( action );
        
        button.setIcon( icon );
        button.setSelectedIcon( selectedIcon );
        button.setPressedIcon( selectedIcon );

        if( rolloverIcon != null )
            button.setRolloverIcon( rolloverIcon );
        else
            button.setRolloverIcon(	selectedIcon );

        button.setRolloverSelectedIcon( selectedIcon );
        button.putClientProperty( "CYREREX_PLAIN_BUTTON", true );
        
        Image image = icon.getImage();
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        button.setMinimumSize( new Dimension( w,h ) );
        button.setPreferredSize( new Dimension( w,h ) );
        button.setMaximumSize( new Dimension( w,h ) );
        
        return button;
	}
	
}
