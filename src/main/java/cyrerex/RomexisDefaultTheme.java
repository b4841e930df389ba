package cyrerex;

import java.awt.Color;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * Metal theme of the Romexis look and feel: the light grey panels and the blue selection of
 * LAFConstants, and the colours the delegates use for pressed buttons and for the reflection and
 * shadow of their gradients.
 */
public class RomexisDefaultTheme extends DefaultMetalTheme {

    /**
     * Metal takes primary1 as the darkest and primary3 as the lightest of each set; secondary3 is
     * the control and panel background.
     */
    private static final ColorUIResource PRIMARY1 = new ColorUIResource(LAFConstants.CTA_BLUE);
    private static final ColorUIResource PRIMARY2 = new ColorUIResource(LAFConstants.TAB_BLUE);
    private static final ColorUIResource PRIMARY3 = new ColorUIResource(207, 216, 220);
    private static final ColorUIResource SECONDARY1 = new ColorUIResource(LAFConstants.GREY4);
    private static final ColorUIResource SECONDARY2 = new ColorUIResource(LAFConstants.GREY2);
    private static final ColorUIResource SECONDARY3 = new ColorUIResource(LAFConstants.GREY1);

    /**
     * The same colour as PRIMARY3, kept as a separate value for the delegates.
     */
    private static final ColorUIResource PRESSED_BACKGROUND = new ColorUIResource(207, 216, 220);

    @Override
    public String getName() {
        return "Romexis";
    }

    @Override
    protected ColorUIResource getPrimary1() {
        return PRIMARY1;
    }

    @Override
    protected ColorUIResource getPrimary2() {
        return PRIMARY2;
    }

    @Override
    protected ColorUIResource getPrimary3() {
        return PRIMARY3;
    }

    @Override
    protected ColorUIResource getSecondary1() {
        return SECONDARY1;
    }

    @Override
    protected ColorUIResource getSecondary2() {
        return SECONDARY2;
    }

    @Override
    protected ColorUIResource getSecondary3() {
        return SECONDARY3;
    }

    /** Background of pressed and selected buttons and of unselected tabs */
    public ColorUIResource getPressedBackground() {
        return PRESSED_BACKGROUND;
    }

    /** Light end of the button gradients */
    public Color getGradientReflection() {
        // Every call returns a new Color, so callers may call these while painting.
        return new Color(255, 255, 255);
    }

    /** Dark end of the button gradients */
    public Color getGradientShadow() {
        return new Color(240, 241, 244);
    }

    /** Light end of gradients drawn over other content */
    public Color getGradientTranslucentReflection() {
        // Alpha 38 of 255 is about 15%, so what lies behind shows through.
        return new Color(255, 255, 255, 38);
    }

    /** Dark end of gradients drawn over other content */
    public Color getGradientTranslucentShadow() {
        // Alpha 18 of 255 is about 7%.
        return new Color(5, 5, 5, 18);
    }
}
