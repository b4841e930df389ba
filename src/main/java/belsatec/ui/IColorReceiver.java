package belsatec.ui;

import java.awt.Color;

/**
 * Receives the colour chosen in a colour chooser.
 */
public interface IColorReceiver
{
    /**
     * GradientPanel's strip ignores a null colour.
     */
    public void setColor(Color color);
}
