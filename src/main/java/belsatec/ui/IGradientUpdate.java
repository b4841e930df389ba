package belsatec.ui;

import java.awt.Color;
import java.awt.geom.Point2D;

/**
 * Told by a GradientPanel when its colours, their points or the chosen preset set change.
 */
public interface IGradientUpdate
{
    /**
     * GradientPanel sends set -1 for edits made on its strip.
     */
    public void updateColors(Color[] colors, Point2D[] points, int set);
}
