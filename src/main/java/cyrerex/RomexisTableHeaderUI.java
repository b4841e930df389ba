/*
 * Paints a table header with a flat dark or rounded light background, chosen by a client property
 * on the table. Columns are walked left to right while x accumulates their widths. For each column
 * it draws an optional renderer icon, scaled down at the right edge, then a divider except after
 * the last column, then the column name cut to fit with an ellipsis. The preferred height follows
 * the look-and-feel font size.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import cyrerex.icons.Icons;

import ralradex.tools.RxLogWriter;

/**
 * This is the implementation of the rounded header UI.
 */
public class RomexisTableHeaderUI extends BasicTableHeaderUI {
    private static Image src = ImageFactory.loadImage( Icons.class, "grad1.png");
    private static Image src2 = ImageFactory.loadImage( Icons.class, "grad2.png");

    public static ComponentUI createUI(JComponent c) {
        // The font is applied at creation time, and each header gets its own UI instance rather
        // than a shared one.
        RomexisLookAndFeel.setFont( c);
        return new RomexisTableHeaderUI();
    }

    public Dimension getPreferredSize(JComponent c) {
        Dimension d = super.getPreferredSize(c);
        // Only the height is overridden, as font size plus 10, so a 12-point font gives a 22-pixel
        // header while the width still comes from the basic UI.
        d.height = RomexisLookAndFeel.getFontSize() + 10;
        return d;
    }

    public void paint(Graphics g, JComponent c) {

        Graphics2D g2 = (Graphics2D)g;

        // turn on TextAntialiasing
        g2.setRenderingHint(
                RenderingHints.KEY_TEXT_ANTIALIASING,
                RomexisLookAndFeel.getTextAntialias());

        // Bilinear interpolation smooths the renderer icon, which is drawn later through a 0.5625
        // by 0.75 scale.
        g2.setRenderingHint(
                RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        JTableHeader t = (JTableHeader) c;
        JTable jt = t.getTable();
        TableModel tm = jt.getModel();
        TableColumnModel cm = jt.getColumnModel();

        // Any non-null value of this property on the table, not on the header, selects the dark
        // styling.
        boolean dark = jt.getClientProperty( "CYREREX_DARK_BUTTON") != null;

        if ( dark) {
            g.setColor( LAFConstants.GREY4);
            g.fillRect( 0 , 0 , c.getWidth() , c.getHeight() );
       } else {
            g.setColor( LAFConstants.GREY1);
            // The fill is 2 pixels wider than the header, which pushes the right-hand rounded
            // corners past its edge.
            g.fillRoundRect( 0, 0, c.getWidth()+2, c.getHeight(), 4, 4);
        }

        // Columns are counted from the model but fetched by position from the column model.
        int j = tm.getColumnCount();
        int x = 0;
        for ( int k = 0 ; k < j ; k++ ) {
            TableColumn tc = null;
            try {
                tc = cm.getColumn( k );
            } catch ( Exception ex ) {
                // A position the column model cannot supply is skipped without advancing x, so the
                // next column starts where the last painted one ended.
                continue;
            }
            int w = tc.getWidth();
            int iconw = 0;
            TableCellRenderer renderer = tc.getHeaderRenderer();
            if ( renderer != null ) {
                // A header renderer must be a JLabel whose icon, if set, is an ImageIcon; any
                // other type makes these casts throw.
                JLabel l = (JLabel)renderer;
                BufferedReader br = new BufferedReader( new StringReader( l.getText() ) );
                Vector v = new Vector();
                String line;
                try {
                    while ( ( line = br.readLine() ) != null ) {
                        v.addElement( line );
                    }
                } catch ( IOException ex ) {
                    RxLogWriter.LOG.error( ex );
                }

                JList list = new JList( v );
                list.paint( g );
                ImageIcon si = (ImageIcon)( (JLabel)renderer ).getIcon();
                if ( si != null ) {
                    Image sii = si.getImage();
                    if ( sii != null ) {
                        AffineTransform old = g2.getTransform();
                        // The icon is positioned near the column's right edge and then scaled, so
                        // a 16-pixel icon in a 100-pixel column at x 0 starts at 84 and is drawn 9
                        // pixels wide.
                        g2.translate( x + w - si.getIconWidth() / 2 - 8 , c.getHeight() / 2 - si.getIconHeight() / 4 - 4 );
                        g2.scale( 0.5625 , 0.75 );
                        g.drawImage( sii , 0 , 0 , null );
                        // Restoring the transform keeps the scale off the divider and the header
                        // text.
                        g2.setTransform( old );
                        // The full unscaled icon width is reserved out of the text space below.
                        iconw = si.getIconWidth();
                    }
                }
            }
            
            if ( k < j - 1 ) {
                if ( dark) {
                    g.setColor( LAFConstants.TOOL_ICON_DARK_GREY);
                } else {
                    g.setColor( Color.WHITE);
                }
                // The divider sits on the column's last pixel, inset one pixel from the top and
                // bottom.
                g.drawLine( x + w - 1 , 1 , x + w - 1 , c.getHeight() - 2 );
            }
            if( dark) {
                g.setColor( LAFConstants.WHITE69 );
            } else {
                g.setColor( LAFConstants.DARK87 );
            }

            // and finally the header text
            String n = tm.getColumnName(tc.getModelIndex());
            // The name is looked up by model index, so moving columns in the view keeps each label
            // with its column; a null or empty name draws nothing, but x still advances.
            if ( n != null && n.length( ) > 0 ) {
                // ellipsis calculations if we won't fit
                int sw = g.getFontMetrics().stringWidth( n );
                // Text room is the width minus 5 pixels on each side and the icon width, so a
                // 100-pixel column with a 16-pixel icon leaves 74.
                if ( sw > (w-5-5-iconw)) {
                    // Characters are removed one at a time until the text plus ellipsis fits or
                    // one character is left; a one-character name that does not fit becomes just
                    // the ellipsis.
                    do {
                        // chop the string by one
                        n = n.substring( 0 , n.length( ) - 1 );
                        // calculate it's width with ellipsis added
                        sw = g.getFontMetrics( ).stringWidth( n + "..." );
                    } while ( n.length( ) > 1 && sw > (w-5-5-iconw) );
                    n += "...";
                }

                g.setFont( RomexisLookAndFeel.getMediumFont().deriveFont( (float)( 12f * RomexisLookAndFeel.m_Scaling ) ) );
                // The text starts 7 pixels into the column, with its baseline 4 scaled pixels
                // below the middle.
                g.drawString(n, x + 7, (c.getHeight() / 2) + (int)(4f*RomexisLookAndFeel.m_Scaling));

            }

            x += w;
        }
    }
}
