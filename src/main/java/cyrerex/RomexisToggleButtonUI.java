/*
 * Paints toggle buttons as rounded gradient shapes in a light or dark theme, chosen by client
 * properties, through one UI instance shared by all buttons. paint draws the background and
 * outline, highlighted in blue when the model is armed, pressed or selected, and then calls the
 * basic paint for icon, text and focus. The basic paint in turn calls the overridden paintText,
 * which reads the whitetext flag that paint has just set. superPaint repeats the basic layout into
 * static rectangles, but lays out text given as an argument. Disabled buttons are painted through
 * a translucent composite.
 */
package cyrerex;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonListener;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.text.View;

public class RomexisToggleButtonUI extends BasicButtonUI {

    private static Image m_UnselectedE = ImageFactory.loadImage( "toggle_unselected_enabled.png" );
    private static Image m_SelectedE = ImageFactory.loadImage( "toggle_selected_enabled.png" );
    private static Image m_RolloverP = ImageFactory.loadImage( "toggle_pressed_rollover.png" );
    private static Image m_RolloverU = ImageFactory.loadImage( "toggle_unselected_rollover.png" );
    private static Image m_UnselectedER = ImageFactory.loadImage( "toggle_unselected_enabled_right.png" );
    private static Image m_UnselectedEC = ImageFactory.loadImage( "toggle_unselected_enabled_center.png" );
    private static Image m_UnselectedEL = ImageFactory.loadImage( "toggle_unselected_enabled_left.png" );
    private static Image m_SelectedER = ImageFactory.loadImage( "toggle_selected_enabled_right.png" );
    private static Image m_SelectedEC = ImageFactory.loadImage( "toggle_selected_enabled_center.png" );
    private static Image m_SelectedEL = ImageFactory.loadImage( "toggle_selected_enabled_left.png" );
    private static Image m_RolloverPR = ImageFactory.loadImage( "toggle_pressed_rollover_right.png" );
    private static Image m_RolloverPC = ImageFactory.loadImage( "toggle_pressed_rollover_center.png" );
    private static Image m_RolloverPL = ImageFactory.loadImage( "toggle_pressed_rollover_left.png" );
    private static Image m_RolloverUR = ImageFactory.loadImage( "toggle_unselected_rollover_right.png" );
    private static Image m_RolloverUC = ImageFactory.loadImage( "toggle_unselected_rollover_center.png" );
    private static Image m_RolloverUL = ImageFactory.loadImage( "toggle_unselected_rollover_left.png" );

    public Dimension getPreferredSize( JComponent c ) {
        Dimension d = super.getPreferredSize( c );
        // Adds 8 pixels in each direction, so a 60 by 20 basic size becomes 68 by 28.
        return new Dimension( d.width + 8 , d.height + 8 );
    }

    public void installUI( JComponent c ) {
        super.installUI(c);
        // After basic installation, the button's current text is passed to
        // RomexisHTML.updateRenderer.
        RomexisHTML.updateRenderer( c, ( (AbstractButton)c ).getText() );
    }

    protected BasicButtonListener createButtonListener( AbstractButton b ) {
        // Mouse handling goes to RomexisButtonListener instead of the basic listener.
        return new RomexisButtonListener( b );
    }

    /**
     * Every toggle button shares this instance, so whitetext holds only the state of the button
     * being painted and is valid from paint until the paintText call it leads to.
     */
    private static final RomexisToggleButtonUI buttonUI = new RomexisToggleButtonUI();
    private boolean whitetext;

    public void installDefaults( AbstractButton button ) {
        super.installDefaults( button );
        // Non-opaque, so the parent shows through outside the rounded shape.
        button.setOpaque( false );
        button.setMargin( new Insets( 3 , 6 , 4 , 6 ) );
        Insets m = button.getMargin();
        // The empty border copies the margin, so content insets are 3, 6, 4 and 6 whatever border
        // the button had before.
        button.setBorder( BorderFactory.createEmptyBorder( m.top, m.left, m.bottom, m.right) );
        RomexisLookAndFeel.setFontAndColor(button);
        // A zero shift offset keeps the text in place while the button is pressed.
        this.defaultTextShiftOffset = 0;
        // Rollover must be enabled for model.isRollover to change, and that state drives the
        // rollover gradient and outline colours.
        button.setRolloverEnabled( true );
    }

    public static ComponentUI createUI( JComponent c ) {
        return buttonUI;
    }

    public void paint( Graphics g , JComponent c ) {

        AbstractButton button = (AbstractButton)c;
        ButtonModel model = button.getModel();
        // Any non-null plain property skips all custom painting and uses the basic look alone.
        boolean plain = ( c.getClientProperty( "CYREREX_PLAIN_BUTTON" ) != null );
        boolean left = ( c.getClientProperty( "CYREREX_TOGGLE_BUTTON_LEFT" ) == Boolean.TRUE );
        boolean center = ( c.getClientProperty( "CYREREX_TOGGLE_BUTTON_CENTER" ) == Boolean.TRUE );
        boolean right = ( c.getClientProperty( "CYREREX_TOGGLE_BUTTON_RIGHT" ) == Boolean.TRUE );

        if ( plain ) {
            super.paint( g , c );
            return;
        }

        Graphics2D g2 = (Graphics2D)g;
        Composite oldc = g2.getComposite();

        // if we are disabled now we must shade the button...
        if ( !c.isEnabled() ) {
            // The 38 percent alpha covers everything drawn until the composite is restored at the
            // end, including the text the basic UI paints.
            g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER , 0.38f ) );
        }

        Paint old = g2.getPaint();

        int h = c.getHeight();
        int w = c.getWidth();
        GradientPaint gp = null;
        boolean blue = false;

        // armed, pressed or selected buttons are painted highlighted with white text
        if ( model.isArmed() || model.isPressed() || model.isSelected() ) {
            // blue marks the highlighted states, and whitetext stores the same choice in the
            // shared field for paintText.
            blue = true;
            whitetext = true;
        } else {
            whitetext = false;
        }


        boolean dark = c.getClientProperty( "CYREREX_DARK_BUTTON") != null;
        g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING ,
                RenderingHints.VALUE_ANTIALIAS_ON );
        if ( dark ) {
            g2.setColor( LAFConstants.TOOLBAR_BACKGROUND_DARK );
            // Dark buttons first clear the whole rectangle to the toolbar colour, because the
            // gradients below are translucent.
            g2.fillRect( 0 , 0 , w , h );

            if ( blue ) {
                gp = new GradientPaint( 0 , 0 , new Color( 0, 0, 0) , 0 , h , new Color( 0, 0, 0) );
            } else {
                if ( model.isRollover() ) {
                    // Rollover raises the top alpha from 18 to 38, lightening the upper part of
                    // the button.
                    gp = new GradientPaint( 0 , 0 , new Color( 255 , 255 , 255, 38 ) , 0 , h , new Color( 5 , 5 , 5 , 18 ) );
                } else {
                    gp = new GradientPaint( 0 , 0 , new Color( 255 , 255 , 255, 18 ) , 0 , h , new Color( 5 , 5 , 5 , 18 ) );
                }
            }
        } else {
                // Light buttons fade from white at the top to pale blue when highlighted or pale
                // grey otherwise.
                gp = new GradientPaint( 0 , 0 , new Color( 255 , 255 , 255 ) , 0 , h , blue ? new Color( 242, 248, 255 ) :new Color( 240 , 241 , 244 ) );
        }

        g2.setPaint( gp );
        // The shape stops one pixel short of the width and height so the outline stays inside the
        // component.
        g2.fillRoundRect( 0, 0, w-1, h-1, 8,8);

        if ( blue ) {
            if ( dark ) {
                g2.setColor( LAFConstants.WHITE69 );
                g2.drawRoundRect( 0, 0, w-1, h-1, 8,8);

                g2.setColor( LAFConstants.CTA_BLUE );
                // The inner blue fill is inset 2 pixels with a smaller arc; in a 68 by 28 button
                // it is 64 by 24 at (2, 2).
                g2.fillRoundRect( 2, 2, w-1-3, h-1-3, 4,4);
            } else {
                g2.setColor( LAFConstants.TOOL_ICON_DARK_GREY );
                g2.drawRoundRect( 0, 0, w-1, h-1, 8,8);
                g2.setColor( LAFConstants.CTA_BLUE );
                g2.fillRoundRect( 2, 2, w-1-3, h-1-3, 4,4);
            }
        } else {
            if ( model.isRollover() ) {
                if ( dark ) {
                    g2.setColor( Color.WHITE);
                } else {
                    g2.setColor(LAFConstants.DARK38);
                }
            } else {
                if( dark ) {
                    g2.setColor( LAFConstants.WHITE69 );
                } else {
                    g2.setColor(LAFConstants.DARK54);
                }
            }
            // Unhighlighted buttons get an outline only, brighter on rollover.
            g2.drawRoundRect( 0, 0, w-1, h-1, 8,8);
        }
        g2.setPaint( old );

        // This sets the colour that is current when the basic UI starts painting the icon and
        // text.
        if ( dark) {
            g2.setColor( Color.WHITE);
        } else {
            if ( blue ) {
                g2.setColor(LAFConstants.CTA_BLUE);
            } else {
                g2.setColor(new Color(16, 32, 39, 222));
            }
        }

        // Basic painting draws the icon, text and focus on top of the custom background, still
        // under the disabled alpha if it was set.
        super.paint( g , c );
        g2.setComposite( oldc );
    }

    // these rects are used for painting
    private static Rectangle viewRect = new Rectangle();
    /**
     * The layout rectangles are static and reused on every call, so all painting with them must
     * happen on one thread.
     */
    private static Rectangle textRect = new Rectangle();
    private static Rectangle iconRect = new Rectangle();

    /**
     * Lays out and paints like the basic UI, except that btext is the text laid out, while the
     * button's own text only decides the icon-text gap.
     */
    public void superPaint( Graphics g , JComponent c , String btext ) {

        AbstractButton b = (AbstractButton)c;
        ButtonModel model = b.getModel( );
        FontMetrics fm = g.getFontMetrics( );

        // layout the text and icon
        Insets i = c.getInsets( );
        viewRect.x = i.left;
        viewRect.y = i.top;
        // The view area lies inside the insets, so a 68-pixel button with 6-pixel side insets
        // gives 56.
        viewRect.width = b.getWidth( ) - ( i.right + viewRect.x );
        viewRect.height = b.getHeight( ) - ( i.bottom + viewRect.y );

        // The text and icon rectangles are zeroed because layoutCompoundLabel writes its results
        // into them.
        textRect.x = textRect.y = textRect.width = textRect.height = 0;
        iconRect.x = iconRect.y = iconRect.width = iconRect.height = 0;

        Font f = c.getFont();
        g.setFont( f );

        // Returns the text as it fits the view, possibly clipped; the gap is 0 when the button has
        // no text.
        String text = SwingUtilities.layoutCompoundLabel(
                c, fm, btext, b.getIcon(),
                b.getVerticalAlignment( ), b.getHorizontalAlignment( ),
                b.getVerticalTextPosition( ), b.getHorizontalTextPosition( ),
                viewRect, iconRect, textRect,
                b.getText( ) == null ? 0 : b.getIconTextGap( ) );

        // paint the text shift for the pressed state
        clearTextShiftOffset( );
        // The shift offset is cleared first, and the pressed look is painted only while the model
        // is both armed and pressed.
        if ( model.isArmed( ) && model.isPressed( ) ) {
            paintButtonPressed( g , b );
        }

        // paint the icon if we have one
        if ( b.getIcon( ) != null ) {
            ( (Graphics2D)g ).getTransform( );
            paintIcon( g , c , iconRect );
        }

        // paint the text if we have one
        if ( text != null && !text.equals( "" ) ) {
            // An HTML view stored under the html client property paints the text in place of plain
            // string drawing.
            View v = (View)c.getClientProperty( "html" );
            if ( v != null ) {
                v.paint( g , textRect );
            } else {
                paintText( g , b , textRect , text );
            }
        }

        // paint a focus rect if necessary
        if ( b.isFocusPainted( ) && b.hasFocus( ) ) {
            paintFocus( g , b , viewRect , textRect , iconRect );
        }
    }

    protected void paintText( Graphics g , AbstractButton b , Rectangle textRect , String text ) {
        ButtonModel model = b.getModel( );
        FontMetrics fm = g.getFontMetrics( );
        int mnemonicIndex = b.getDisplayedMnemonicIndex( );

        if ( model.isEnabled( ) ) {
            // paint the text normally
            if ( !whitetext ) {
                g.setColor( b.getForeground( ) );
            } else {
                // White is chosen from whitetext as set by the paint call currently running.
                g.setColor(Color.WHITE );
            }
            RomexisButtonUI.drawStringUnderlineCharAt( b , g , text , mnemonicIndex , textRect.x + getTextShiftOffset( ) , textRect.y + fm.getAscent( ) + getTextShiftOffset( ) );
        } else {
            // paint the text disabled
            g.setColor( b.getBackground( ).brighter( ) );
            // Disabled text is embossed: a lighter copy at the text position, then a grey copy one
            // pixel up and to the left, with no shift offset.
            RomexisButtonUI.drawStringUnderlineCharAt( b , g , text , mnemonicIndex , textRect.x , textRect.y + fm.getAscent( ) );
            g.setColor( Color.GRAY );
            RomexisButtonUI.drawStringUnderlineCharAt( b , g , text , mnemonicIndex , textRect.x - 1 , textRect.y + fm.getAscent( ) - 1 );
        }
    }
}
