/*
 * A Metal-based scroll bar delegate that draws a flat track and a rounded thumb, and uses a dark
 * palette when the bar's "Romexis.ScrollBarBlack" client property is Boolean.TRUE or when the view
 * of an enclosing JScrollPane has "CYREREX_DARK_BUTTON" set to Boolean.TRUE. When paintTrack finds
 * the dark request on the view, it copies it onto the scroll bar. Later paintThumb calls and the
 * RomexisScrollButton arrows then see it directly. That put also fires the listener added in
 * createUI, which makes the bar non-opaque. The static m_CreateButtons flag is read each time a
 * button is created, and it decides between real arrow buttons and 1x0 placeholders.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalScrollBarUI;
import javax.swing.plaf.metal.MetalScrollButton;

public class RomexisScrollBarUI extends MetalScrollBarUI {


	/**
	 * Both thumb endpoints are the same colour, so the thumb gradient paints as a flat fill;
	 * RomexisScrollButton reuses the track pair for its background.
	 */
	protected final static Color m_ThumbFade1 = LAFConstants.GREY7;
	protected final static Color m_ThumbFade2 = LAFConstants.GREY7;

	protected final static Color m_TrackFade1 = LAFConstants.GREY1;
	protected final static Color m_TrackFade2 = LAFConstants.GREY1;

	/**
	 * Endpoint colours for the gp_bg1 and gp_bg2 half-width gradients built in paintTrack.
	 */
	protected final static Color m_TrackBgFade1 = new Color ( 254, 254, 254 );
	protected final static Color m_TrackBgFade2 = new Color ( 209, 209, 209 );
	protected final static Color m_TrackBgFade3 = new Color ( 189, 189, 189 );



	/**
	 * Each component gets its own delegate and its own one-shot listener.
	 */
	public static ComponentUI createUI ( JComponent c ) {

		c.addPropertyChangeListener(new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent pce) {
				try{
					if ( pce.getPropertyName ().equals ( "Romexis.ScrollBarBlack" ) ) {
						// Only the shared Boolean.TRUE instance counts as dark; any other value,
						// including null, leaves the bar opaque.
						boolean isblack = pce.getNewValue() != null && pce.getNewValue () == Boolean.TRUE;
						( (JComponent)pce.getSource() ).removePropertyChangeListener ( this );
						if ( isblack )
							((JComponent)pce.getSource() ).setOpaque ( false );
					}
				} catch ( Exception e ){}
			}} );
		return new RomexisScrollBarUI ();
	}

    /**
     * Returns a copy of the default thumb bounds.
     */
	public Rectangle getThumbBounds() {

      Rectangle r = new Rectangle( super.getThumbBounds() );
      return r;
  }

    /**
     * Passed unchanged to every button this delegate creates.
     */
    boolean freeStanding = false;
	/**
	 * Static, so it affects every scroll bar whose buttons are created after it changes, not bars
	 * already built.
	 */
	public static boolean m_CreateButtons = true;

	protected JButton createDecreaseButton(int orientation) {

		// no buttons, only 1 px
		if ( !m_CreateButtons) {
			// The placeholder reports 1x0 from every size query, so layout gives the arrow end
			// almost no room; decreaseButton is not assigned on this path.
			JButton tiny = new MetalScrollButton(orientation, scrollBarWidth - 0,
					freeStanding){
				public Dimension getPreferredSize (){ return new Dimension(1, 0); }
				public Dimension getMinimumSize (){ return new Dimension(1, 0); }
				public Dimension getMaximumSize (){ return new Dimension(1, 0); }
				public Dimension getSize (){ return new Dimension(1, 0); }
				public int getWidth (){ return 1; }
				public int getHeight (){ return 0; }

			};
			// Non-opaque so Swing paints no background behind the 1-px slot.
			tiny.setOpaque (false);
			return tiny;
		}

		// Stored in the Metal field so paintTrack can read this button's pressed state.
		this.decreaseButton = new RomexisScrollButton (orientation, scrollBarWidth - 0, freeStanding );
		return decreaseButton;
	}


	protected JButton createIncreaseButton(int orientation) {

		if ( !m_CreateButtons ) {
			JButton tiny = new MetalScrollButton(orientation, scrollBarWidth - 0,
					freeStanding){
				public Dimension getPreferredSize (){ return new Dimension(1, 0); }
				public Dimension getMinimumSize (){ return new Dimension(1, 0); }
				public Dimension getMaximumSize (){ return new Dimension(1, 0); }
				public Dimension getSize (){ return new Dimension(1, 0); }
				public int getWidth (){ return 1; }
				public int getHeight (){ return 0; }

			};
			tiny.setOpaque (false);
			return tiny;
		}

		this.increaseButton = new RomexisScrollButton (orientation, scrollBarWidth, freeStanding);
		return increaseButton;
	}


	/**
	 * The thumb never shrinks below 40 px along the track, e.g. a 100-px track over a large range
	 * still shows a 40-px thumb.
	 */
	protected Dimension getMinimumThumbSize() {
			return new Dimension( 40, 40 );
	}

	protected void paintThumb( Graphics g, JComponent c, Rectangle kb){

		// A disabled bar shows only its track.
		if ( !c.isEnabled () )
			return;

		Object o = scrollbar.getClientProperty("Romexis.ScrollBarBlack");

		// Same identity test as the listener; a view's request is checked only when the bar itself
		// is not marked.
		boolean isblack = o != null && o == Boolean.TRUE;
		if ( !isblack ){
			// the scrolled view may also request the dark style
			Container sbp = scrollbar.getParent ();
			if ( sbp instanceof JScrollPane){
				// Only a JComponent view can carry the property; any other view, or none, is ignored.
				Object scrolled_component = ((JScrollPane) scrollbar.getParent ()).getViewport ().getView ();
				if ( scrolled_component instanceof JComponent && ((JComponent) scrolled_component).getClientProperty ( "CYREREX_DARK_BUTTON" ) == Boolean.TRUE )
					isblack = true;
			}
		}

		Shape oldclip = g.getClip ();

		int w = kb.width;
		int h = kb.height;

		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint ( RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON );

		GradientPaint gp;

		// The gradient runs across the thumb's short side, horizontally for a vertical bar and
		// vertically otherwise.
		if (scrollbar.getOrientation() == JScrollBar.VERTICAL) {
			if ( isblack )
				gp = new GradientPaint ( 0, 0, LAFConstants.WHITE30, w, 0, LAFConstants.WHITE30 );
			else
				gp = new GradientPaint( 0, 0, m_ThumbFade1, w, 0, m_ThumbFade2 );
		} else {
			if ( isblack )
				gp = new GradientPaint( 0, 0, LAFConstants.WHITE30, w, 0, LAFConstants.WHITE30 );
			else
				gp = new GradientPaint( 0, 0, m_ThumbFade1, 0, h, m_ThumbFade2 );

		}

		Paint oldp = g2.getPaint ();
		g2.setPaint ( gp );
		if (scrollbar.getOrientation() == JScrollBar.VERTICAL) {
			// Insets by 1 px on the sides and 2 px at the ends with 12-px corner arcs, e.g. a
			// vertical thumb at (0,30) sized 15x60 fills (1,32) sized 13x56.
			g.fillRoundRect( kb.x+1, kb.y+2, kb.width-2, kb.height-4, 12, 12 );
		} else {
			g.fillRoundRect( kb.x+1, kb.y+1, kb.width-2, kb.height-2, 12, 12 );
		}

		// Put the caller's paint back so later Metal painting is not tinted by the thumb gradient.
		g2.setPaint ( oldp );

		Composite oldc = g2.getComposite ();
		Stroke olds = g2.getStroke ();
		g2.setPaint ( oldp );
		g2.setComposite ( oldc );
		g2.setStroke ( olds );
		g.setClip ( oldclip );
	}

	/**
	 * Fills the whole track rectangle with either GREY6 (dark) or the track gradient, and records
	 * a dark request found on the view onto the scroll bar.
	 */
	protected void paintTrack( Graphics g, JComponent c, Rectangle tb) {

		int w = tb.width;
		int h = tb.height;
		Graphics2D g2 = (Graphics2D) g;
		Composite oldc = g2.getComposite ();

		Object o = scrollbar.getClientProperty("Romexis.ScrollBarBlack");

		boolean isblack = o != null && o == Boolean.TRUE;

		if ( !isblack ){
			// the scrolled view may also request the dark style
			Container sbp = scrollbar.getParent ();
			if ( sbp instanceof JScrollPane){
				Object scrolled_component = ((JScrollPane) scrollbar.getParent ()).getViewport ().getView ();
				if ( scrolled_component instanceof JComponent && ((JComponent) scrolled_component).getClientProperty ( "CYREREX_DARK_BUTTON" ) == Boolean.TRUE )
					isblack = true;
			}
			// The property is stored only when it came from the view; a bar already marked is left
			// unchanged.
			if ( isblack )
				scrollbar.putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE  );
		}


		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		Paint oldp = g2.getPaint ();
		GradientPaint gp;

		boolean nobuttons = false;
		// With m_CreateButtons false the Metal button fields are never assigned, so they stay
		// null.
		if ( increaseButton == null || increaseButton.getModel () == null )
			nobuttons = true;

		if (scrollbar.getOrientation() == JScrollBar.VERTICAL) {

			// The vertical track gradient spans the bar's width, from x 0 to w.
			gp = new GradientPaint  ( 0, 0, m_TrackFade1, w, 0, m_TrackFade2 );
			GradientPaint gp_bg1 = new GradientPaint  ( 0, 0, m_TrackBgFade3, w/2, 0, m_TrackBgFade1 );
			GradientPaint gp_bg2 = new GradientPaint  ( w/2, 0, m_TrackBgFade1, w, 0, m_TrackBgFade2 );

			// setColor also replaces the current paint, which is restored at the end of the
			// method.
			if ( isblack ){
				g2.setColor ( LAFConstants.GREY6 );
				g.fillRect ( tb.x, tb.y, tb.width, tb.height );
			} else {
				g2.setPaint ( gp );
				g.fillRect ( tb.x, tb.y, tb.width, tb.height );
			}


			boolean fillCurveOutside = false;
		    // Null checks cover the placeholder case; the pressed test reads the live button model
		    // at paint time.
		    if ( increaseButton != null && increaseButton.getModel () != null && increaseButton.getModel ().isPressed () ){
		    	fillCurveOutside = true;

		    	if ( isblack )
	            	// BLACK
	            	gp = new GradientPaint  ( 0, 0, new Color ( 200, 200, 200 ), w, 0, new Color ( 86, 86, 86 ) );
		    	else
		    		gp = new GradientPaint( 0, 0, m_ThumbFade1, w, 0, m_ThumbFade2 );
		    } else if ( isblack ) {
		    	fillCurveOutside = true;
				gp = new GradientPaint  ( 0, 0, Color.DARK_GRAY.brighter (), w, 0, Color.BLACK );
			}

		    fillCurveOutside = false;
		    if ( decreaseButton != null && decreaseButton.getModel () != null && decreaseButton.getModel ().isPressed () ){

		    	fillCurveOutside = true;
		    	if ( isblack )
	            	// BLACK
	            	gp = new GradientPaint  ( 0, 0, new Color ( 200, 200, 200 ), w, 0, new Color ( 86, 86, 86) );
		    	else
		    		gp = new GradientPaint( 0, 0, m_ThumbFade1, w, 0, m_ThumbFade2 );
		    } else if ( isblack ) {
		    	fillCurveOutside = true;
		    	gp = new GradientPaint  ( 0, 0, Color.DARK_GRAY.brighter (), w, 0, Color.BLACK );
			}

		} else {

			// Horizontal gradients span the height instead, from y 0 to h, with the split at h/2.
			GradientPaint gp_bg1 = new GradientPaint  ( 0, 0, m_TrackBgFade3, 0, h/2, m_TrackBgFade1 );
			GradientPaint gp_bg2 = new GradientPaint  ( 0, h/2, m_TrackBgFade1, 0, h, m_TrackBgFade2 );

			gp = new GradientPaint  ( 0, 0, m_TrackFade1, 0, h, m_TrackFade2 );


			if ( isblack ) {
				g2.setColor ( LAFConstants.GREY6 );
				g.fillRect ( tb.x, tb.y, tb.width, tb.height );
			} else {
				g2.setPaint ( gp );
				g.fillRect ( tb.x, tb.y, tb.width, tb.height );
			}



			boolean fillCurveOutside = false;
		    if ( increaseButton != null && increaseButton.getModel () != null && increaseButton.getModel ().isPressed () ){
		    	fillCurveOutside = true;
		    	if ( isblack )
	            	gp = new GradientPaint  ( 0, 0, new Color ( 200, 200, 200 ), 0, h, new Color ( 86, 86, 86) );
		    	else
		    		gp = new GradientPaint( 0, 0, m_ThumbFade1, 0, h, m_ThumbFade2 );
		    } else if ( isblack ) {
		    	fillCurveOutside = true;
		    	gp = new GradientPaint  ( 0, 0, Color.DARK_GRAY.brighter (), 0, h, Color.BLACK );
			}

		    fillCurveOutside = false;
		    if ( decreaseButton != null && decreaseButton.getModel () != null && decreaseButton.getModel ().isPressed () ){
		    	fillCurveOutside = true;
		    	if ( isblack )
	            	gp = new GradientPaint  ( 0, 0, new Color ( 200, 200, 200 ), 0, h, new Color ( 86, 86, 86) );
		    	else
		    		gp = new GradientPaint( 0, 0, m_ThumbFade1, 0, h, m_ThumbFade2 );
		    } else if ( isblack ) {
		    	fillCurveOutside = true;
		    	gp = new GradientPaint  ( 0, 0, Color.DARK_GRAY.brighter (), 0, h, Color.BLACK );
			}

		}
	// Restores paint, composite and stroke so the caller's Graphics is left as it was given.
	Stroke olds = g2.getStroke ();
      g2.setPaint ( oldp );
      g2.setComposite ( oldc );
      g2.setStroke ( olds );
  }

}
