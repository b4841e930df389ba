/*
 * Paints Swing buttons through one shared delegate, so each button's look comes only from its
 * model, its enabled flag and its client properties. installUI and installDefaults run for each
 * button: they make it transparent, turn the margin into an empty border and switch rollover on.
 * paint then draws the rounded face and outline and hands over to the basic painter, which lays
 * out icon and text and calls paintText for the label. A translucent composite set at the start of
 * paint is restored only after that hand-over, so the face, icon and text fade together.
 */
package cyrerex;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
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
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonListener;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * Push button look: a rounded, lightly shaded face with a grey outline that turns blue with white
 * text while pressed, faded to 38% when disabled. Buttons with the client property
 * CYREREX_PLAIN_BUTTON are painted as plain image buttons; CYREREX_DARK_BUTTON gives the dark
 * tool bar variant.
 */
public class RomexisButtonUI extends BasicButtonUI {

    /** Background of disabled items (menus), stretched with 4 pixel borders */
    public static Image m_Disabled = ImageFactory.loadImage( "button_disabled.png" );
    /** Drop shadow drawn under raised boxes */
    public static Image m_DropShadow1 = ImageFactory.loadImage( "drop_shadow1.png" );

    private static final RomexisButtonUI buttonUI = new RomexisButtonUI();

    public static ComponentUI createUI( JComponent c ) {
        // Every button shares this one instance; it keeps no state of its own.
        return buttonUI;
    }

    public void installUI( JComponent c ) {
        super.installUI( c );
        RomexisHTML.updateRenderer( c, ( (AbstractButton)c ).getText() );
    }

    protected BasicButtonListener createButtonListener( AbstractButton b ) {
        return new RomexisButtonListener( b );
    }

    public void installDefaults( AbstractButton button ) {
        super.installDefaults( button );
        button.setOpaque( false );
        button.setMargin( new Insets( 3 , 6 , 4 , 6 ) );
        Insets m = button.getMargin();
        // An empty border ignores the button's margin, so the margin is copied into it by hand.
        // Without this the 3/6/4/6 inset would be lost from layout and preferred size.
        button.setBorder( BorderFactory.createEmptyBorder( m.top, m.left, m.bottom, m.right) );
        RomexisLookAndFeel.setButtonFontAndColor( button );
        // With a zero offset getTextShiftOffset returns 0, so pressed text stays in place instead
        // of moving down and right.
        this.defaultTextShiftOffset = 0;
        // paint reads model.isRollover for the hover colours, and without rollover enabled that
        // flag would stay false.
        button.setRolloverEnabled( true );
    }

    public Dimension getPreferredSize( JComponent c ) {
        Dimension d = super.getPreferredSize( c );
        // Buttons that are not plain grow by 8 pixels each way, for example 60 by 20 to 68 by 28,
        // which leaves room for the rounded outline around the content.
        if ( c.getClientProperty( "CYREREX_PLAIN_BUTTON" ) != null ) {
            return d;
        }
        return new Dimension( d.width + 8 , d.height + 8 );
    }

    public void paint( Graphics g , JComponent c ) {
        AbstractButton button = (AbstractButton)c;
        ButtonModel model = button.getModel();

        if ( c.getClientProperty( "CYREREX_PLAIN_BUTTON" ) != null ) {
            super.paint( g , c );
            return;
        }

        Graphics2D g2 = (Graphics2D)g;
        Composite oldc = g2.getComposite();
        if ( !c.isEnabled() ) {
            // The composite is set before anything is drawn and kept through super.paint, so the
            // disabled fade also covers icon and text.
            g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER , 0.38f ) );
        }
        Paint old = g2.getPaint();
        int h = c.getHeight();
        int w = c.getWidth();
        // Armed drops when the pointer leaves the button while the mouse is held, so the pressed
        // face shows only while a release would fire the button.
        boolean pressed = model.isArmed() && model.isPressed();
        boolean dark = c.getClientProperty( "CYREREX_DARK_BUTTON" ) != null;

        g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING , RenderingHints.VALUE_ANTIALIAS_ON );
        GradientPaint gp;
        if ( dark ) {
            if ( model.isRollover() ) {
                gp = new GradientPaint( 0 , 0 , new Color( 255 , 255 , 255, 38 ) , 0 , h , new Color( 5 , 5 , 5 , 18 ) );
            } else {
                gp = new GradientPaint( 0 , 0 , RomexisLookAndFeel.getGradientTranslucentReflection() , 0 , h , RomexisLookAndFeel.getGradientTranslucentShadow() );
            }
        } else {
            gp = new GradientPaint( 0 , 0 , RomexisLookAndFeel.getGradientReflection() , 0 , h , RomexisLookAndFeel.getGradientShadow() );
        }
        g2.setPaint( gp );
        // w-1 and h-1 keep the 1-pixel outline, drawn over the same bounds, inside the component.
        g2.fillRoundRect( 0, 0, w-1, h-1, 8, 8 );

        if ( pressed ) {
            g2.setColor( dark ? LAFConstants.WHITE69 : LAFConstants.TOOL_ICON_DARK_GREY );
            g2.drawRoundRect( 0, 0, w-1, h-1, 8, 8 );
            g2.setColor( LAFConstants.CTA_BLUE );
            // The fill is inset 2 pixels inside the outline with a smaller arc. On a 68 by 28
            // button the blue fills 64 by 24 starting at (2,2).
            g2.fillRoundRect( 2, 2, w-1-3, h-1-3, 4, 4 );
        } else {
            if ( model.isRollover() ) {
                g2.setColor( dark ? Color.WHITE : LAFConstants.DARK38 );
            } else {
                g2.setColor( dark ? LAFConstants.WHITE69 : LAFConstants.DARK54 );
            }
            g2.drawRoundRect( 0, 0, w-1, h-1, 8, 8 );
        }
        g2.setPaint( old );

        super.paint( g , c );
        g2.setComposite( oldc );
    }

    protected void paintText( Graphics g , AbstractButton b , Rectangle textRect , String text ) {
        ButtonModel model = b.getModel();
        FontMetrics fm = g.getFontMetrics();
        int mnemonicIndex = b.getDisplayedMnemonicIndex();
        boolean pressed = model.isArmed() && model.isPressed();
        // White reads on both the blue pressed face and the dark variant, and other buttons use
        // their own foreground.
        if ( pressed || b.getClientProperty( "CYREREX_DARK_BUTTON" ) != null ) {
            g.setColor( Color.WHITE );
        } else {
            g.setColor( b.getForeground() );
        }
        drawStringUnderlineCharAt( b , g , text , mnemonicIndex , textRect.x + getTextShiftOffset() , textRect.y + fm.getAscent() + getTextShiftOffset() );
    }

    /**
     * Draws the text with anti-aliasing and underlines the character at underlinedIndex (the
     * mnemonic); an index outside the text underlines nothing.
     */
    public static void drawStringUnderlineCharAt( JComponent c , Graphics g , String text , int underlinedIndex , int x , int y ) {
        if ( text == null ) {
            return;
        }
        Graphics2D g2 = (Graphics2D)g;
        Object oldHint = g2.getRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING );
        g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING , RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
        BasicGraphicsUtils.drawStringUnderlineCharAt( g , text , underlinedIndex , x , y );
        // A null old hint is not put back, so in that case text antialiasing stays on in the
        // Graphics.
        if ( oldHint != null ) {
            g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING , oldHint );
        }
    }
}
