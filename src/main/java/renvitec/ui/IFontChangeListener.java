package renvitec.ui;

import java.awt.Color;
import java.awt.Font;

/**
 * Told by the FontSelectorPane when the user changes the font or its colours.
 */
public interface IFontChangeListener
{
    public void fontChanged(Font font, Color background, Color foreground);
}
