/*
 * Paints tooltips either as an image taken from the owner's CYREREX_TOOLTIP_IMAGE client property
 * or as a translucent rounded grey box. getPreferredSize and paint read the same property, so the
 * size and the drawing agree. An instance built with an image grid adds columns of images to the
 * right of the tip. getPreferredSize computes where those columns start, and paint relies on that
 * value. After the background, the basic UI paints the text while a static flag blocks re-entry.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

import cyrerex.icons.Icons;

import ralradex.tools.RxLogWriter;

/**
 * This class is used to override the basic ToolTip to show an image attached to the owning component, if it's set.
 */
public class RomexisToolTipUI extends BasicToolTipUI implements AncestorListener {

    /**
     * createUI always returns this shared instance, which has no images, so image columns appear
     * only for instances built with an array.
     */
    private static RomexisToolTipUI m_Instance = new RomexisToolTipUI(null);
    /**
     * The outer array holds columns and each inner array stacks images vertically; m_ImageOffset
     * is the x of the first column, written by getPreferredSize and read by paint.
     */
    private BufferedImage[][] m_Images;
    private int m_ImageOffset = 0;

    public RomexisToolTipUI( BufferedImage[][] images ) {
        m_Images = images;
    }

    public static ComponentUI createUI( JComponent c ) {
        return m_Instance;
    }

    public void installUI( JComponent c ) {
        super.installUI( c );
        RomexisLookAndFeel.setFontAndColor( c );
        // Non-opaque, so the translucent rounded fill lets what lies beneath show through.
        if ( c instanceof JToolTip ) {
            ( (JToolTip)c ).setOpaque( false );
        }
    }

    public void ancestorAdded( AncestorEvent event ) {}
    public void ancestorRemoved( AncestorEvent event ) {}
    public void ancestorMoved( AncestorEvent event ) {}

    public void setTooltipImage(BufferedImage image) {
    }

    public Dimension getPreferredSize(JComponent c) {

        Object embedded = null;
        JComponent   parent;
        //  Check if we have an app image attached
        if ((parent = ((JToolTip) c).getComponent()) != null) {
            embedded = parent.getClientProperty("CYREREX_TOOLTIP_IMAGE");
        }

        Dimension d = null;

        // With an Image set, the size is the image plus 8 pixels each way; otherwise the basic
        // size is made 2 wider and 3 shorter.
        if (embedded != null && embedded instanceof Image) {
            d = new Dimension(((Image) embedded).getWidth(null),
                    ((Image) embedded).getHeight(null));
            d.width += 8;
            d.height += 8;
        } else {
            d = super.getPreferredSize(c);
            d.width += 2;
            d.height -= 3;
        }

        // For a 100 by 20 base and one column of two 50 by 30 images, images start at x 110, the
        // column is 80 tall, and the size becomes 180 by 100 after the 20-pixel margins.
        if (m_Images != null) {
            m_ImageOffset = d.width + 10;
            int maxHeight = d.height;
            int width = d.width;
            for(int i = 0; i < m_Images.length; i++) { // each category
                int subHeight = 0;
                int subWidth = 0;
                for(int j = 0; j < m_Images[i].length; j++) { // each image in the category
                    subHeight += m_Images[i][j].getHeight() + 10;
                    subWidth = Math.max(subWidth, m_Images[i][j].getWidth());
                }
                maxHeight = Math.max(maxHeight, subHeight);
                width += subWidth + 10;
            }
            d.height = maxHeight + 20;
            d.width = width + 20;
        }
        return d;

    }

    private static Image src = ImageFactory.loadImage( Icons.class , "popup_border_shadow.png" );
    private static Image src2 = ImageFactory.loadImage( Icons.class , "popup_fixed_border_shadow.png" );
    
    private static boolean recurse = false;

    public void paint( Graphics g , JComponent c ) {

        // A paint that arrives while the basic UI is still painting only logs and returns.
        if (recurse == true){
            RxLogWriter.LOG.debug("ToolTipUI:recurse");
            return;
        }

        Object embedded = null;
        JComponent   parent;
        //  Acquire tip image
        if ((parent = ((JToolTip) c).getComponent()) != null) {
            embedded = parent.getClientProperty("CYREREX_TOOLTIP_IMAGE");
        }

        if ( embedded != null && embedded instanceof Image ) {
            g.drawImage( (Image)embedded , 1 , 1 , null );
            g.setColor( Color.PINK );
            // The outline matches the image size, since the component is the image plus 8 pixels.
            g.drawRect( 0 , 0 , c.getWidth( ) - 8 , c.getHeight( ) - 8 );
        } else {

            // we paint the normal tooltips light grey
            boolean fixed = false;
            if ( parent != null && parent.getToolTipLocation( new MouseEvent( parent, 0, 0L, 0, 0, 0, 0, false ) ) != null ) {
                fixed = true;
            }

            Graphics2D g2 = (Graphics2D)g;
            g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING ,
                RenderingHints.VALUE_ANTIALIAS_ON );

            // Alpha 229 of 255 leaves the grey fill slightly translucent.
            g2.setColor( new Color( 240 ,240 ,240, 229) );
            g2.fillRoundRect( 0, 0, c.getWidth( )-1, c.getHeight( )-1, 8, 8 );

            g2.setColor( LAFConstants.DARK38);
            g2.drawRoundRect( 0, 0, c.getWidth( )-1, c.getHeight( )-1, 8, 8 );

            if ( m_Images != null ) {

                int offsetX = m_ImageOffset;
                int offsetY = 10;

                BufferedImage image = null;

                // Images are placed with the same 10-pixel gaps used for sizing, with y reset for
                // each column.
                for( int i = 0; i < m_Images.length; i++ ) {
                    int subWidth = 0;
                    for( int j = 0; j < m_Images[i].length; j++ ) {
                        image = m_Images[i][j];
                        g.drawImage( image , offsetX , offsetY , null );
                        offsetY += image.getHeight() + 10;
                        subWidth = Math.max( subWidth , image.getWidth() );
                    }
                    offsetX += subWidth + 10;
                    offsetY = 10;
                }
            }
        }

        // avoid recursive calls
        recurse = true;

        boolean o = c.isOpaque( );
        // Opacity is turned off so the basic paint does not fill over the custom background, then
        // restored; the text is also shifted one pixel.
        c.setOpaque( false );
        g.translate( 1 , 1 );
        super.paint( g , c );
        c.setOpaque( o );

        recurse = false;
    }

}
