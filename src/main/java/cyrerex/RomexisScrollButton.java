/*
 * A scroll-bar arrow button that draws a track-coloured background and a small triangular arrow.
 * The background is rounded only at the button's outer end. The arrow colour depends on whether
 * the button is pressed and on the parent scroll bar's "Romexis.ScrollBarBlack" property. Every
 * model change repaints the whole parent scroll bar, so the track is redrawn together with the
 * button.
 */
package cyrerex;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Container;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.ButtonModel;
import javax.swing.JScrollBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.metal.MetalScrollButton;

import ralradex.tools.RxLogWriter;

public class RomexisScrollButton extends MetalScrollButton {

	private static final int m_CornerSize = 2;
	private static ImageSet m_ScrollBarUp = new ImageSet( "scrollbar_up",".gif" );
	private static ImageSet m_ScrollBarDown = new ImageSet( "scrollbar_down",".gif" );
	private static ImageSet m_ScrollBarLeft = new ImageSet( "scrollbar_left",".gif" );
	private static ImageSet m_ScrollBarRight= new ImageSet( "scrollbar_right",".gif" );

	public RomexisScrollButton(int direction, int width, boolean freeStanding) {
				super(direction, width, freeStanding);
				// Repaints the parent only when it is a JScrollBar; an unparented button is
				// ignored.
				getModel ().addChangeListener ( new ChangeListener(){
					public void stateChanged ( ChangeEvent se ) {
						Container c = getParent ();
						if ( c == null )
							return;
						if ( c instanceof JScrollBar )
							c.repaint ();
					}
				});

				// Non-opaque so the rounded corners let the parent show through.
				setOpaque ( false );

	}


		/**
		 * Builds the arrow from the button's centre, fills the background, then draws the arrow
		 * blended at half opacity.
		 */
		public void paint(Graphics g) {

				ButtonModel model = getModel();
				int dir = getDirection();

				ImageSet set = null;
				int w = getWidth ();
				int h = getHeight ();

				// Buttons of 2x2 px or smaller are logged and left undrawn, e.g. a 1x0 slot.
				if ( w <= 2 && h <= 2 ){
					RxLogWriter.LOG.debug ( "W:"+w+":H:"+h );
					return;
				}

				Graphics2D g2 = (Graphics2D)g;
				g2.setRenderingHint ( RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
				int[] xpoints = new int[4], ypoints = new int[4];

				// yoff sits 1 px below centre; for a 16x16 button, xoff is 8 and yoff is 9.
				int xoff = w/2;
				int yoff = h/2+1;

				int xp = 0, yp = 0;

				// Only the first three points form the arrow. For EAST on 16x16 they are (7,5),
				// (12,9) and (7,13); xp and yp record which axis is nudged later.
				switch ( dir ){
					case EAST:
						xpoints[0] = xoff-1;
						xpoints[1] = xoff+4;
						xpoints[2] = xoff-1;
						xpoints[3] = xoff-1;

						ypoints[0] = yoff-4;
						ypoints[1] = yoff;
						ypoints[2] = yoff+4;
						ypoints[3] = yoff-3;
						xp=1;
						break;
					case SOUTH:
						xpoints[0] = xoff+1;
						xpoints[1] = xoff+5;
						xpoints[2] = xoff-3;
						xpoints[3] = xoff+1;

						ypoints[0] = yoff+3;
						ypoints[1] = yoff-2;
						ypoints[2] = yoff-2;
						ypoints[3] = yoff+4;
						yp=1;
						break;
					case NORTH:
						xpoints[0] = xoff+1;
						xpoints[1] = xoff+5;
						xpoints[2] = xoff-3;
						xpoints[3] = xoff+1;

						ypoints[0] = yoff-2;
						ypoints[1] = yoff+3;
						ypoints[2] = yoff+3;
						ypoints[3] = yoff-3;
						yp=1;
						break;
					case WEST:
						xpoints[0] = xoff-2;
						xpoints[1] = xoff+3;
						xpoints[2] = xoff+3;
						xpoints[3] = xoff-2;

						ypoints[0] = yoff;
						ypoints[1] = yoff-4;
						ypoints[2] = yoff+4;
						ypoints[3] = yoff;
						xp=1;
						break;
				};

				// A button outside a JScrollBar is treated as vertical and light.
				boolean vert = true;
				Container c = getParent();
				boolean isblack = false;
				if ( c!= null && c instanceof JScrollBar ){
					vert = ((JScrollBar)c).getOrientation () == JScrollBar.VERTICAL;
					Object o = ((JScrollBar)c).getClientProperty ( "Romexis.ScrollBarBlack" );
					isblack = o != null && o == Boolean.TRUE;
				}


				GradientPaint gp = null;
				if ( vert )
					gp = new GradientPaint( 0, 0, RomexisScrollBarUI.m_TrackFade1, w, 0, RomexisScrollBarUI.m_TrackFade2 );
				else
					gp = new GradientPaint( 0, 0, RomexisScrollBarUI.m_TrackFade1, 0, h, RomexisScrollBarUI.m_TrackFade2 );


				g2.getComposite ();
				g2.getStroke ();

				if ( isblack )
					g2.setColor ( LAFConstants.GREY6 );
				else
					g2.setPaint ( gp );

				// background rounded only on the side facing away from the track
				switch ( dir ){
					case NORTH:
						// The rectangle is twice the height, so its lower rounded corners fall
						// outside the button; EAST and SOUTH shift the doubled rectangle back by
						// one width or height instead.
						g2.fillRoundRect ( 0, 0, w, 2*h, 12, 12 );
						break;
					case EAST:
						g2.fillRoundRect ( -w, 0, 2*w, h, 12, 12 );
						break;
					case SOUTH:
						g2.fillRoundRect ( 0, -h, w, 2*h, 12, 12 );
						break;
					case WEST:
						g2.fillRoundRect ( 0, 0, 2*w, h, 12, 12 );
						break;
				};

				g2.setColor ( Color.BLACK );
				// The composite stays at 50% for the arrow fill below, so the arrow blends with
				// the background.
				g2.setComposite ( AlphaComposite.getInstance ( AlphaComposite.SRC_OVER, 0.5f ) );
				Polygon arrow = new Polygon ( xpoints, ypoints, 3);



				// A pressed button gets the strongest colour for its palette: white on dark, black
				// on light.
				if ( isblack ) {
					if (model.isPressed() )
						g2.setColor ( Color.WHITE );
					else
						g2.setColor ( LAFConstants.WHITE30 );
				} else {
					if (model.isPressed() )
						g2.setColor ( Color.BLACK );
					else
						g2.setColor ( LAFConstants.GREY7 );
				}
				// EAST and WEST arrows move 1 px left, NORTH and SOUTH arrows 1 px up; e.g. the
				// EAST points become (6,5), (11,9) and (6,13).
				ypoints[0] -= yp; ypoints[1] -= yp; ypoints[2] -= yp; ypoints[3] -= yp;
				xpoints[0] -= xp; xpoints[1] -= xp; xpoints[2] -= xp; xpoints[3] -= xp;

				arrow = new Polygon ((    xpoints), (ypoints), 3);


				g2.fill ( arrow );


}

}
