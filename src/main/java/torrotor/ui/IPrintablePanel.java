/*
 * Describes a panel that can be printed: it renders itself to images, with or without cursors, and
 * paints cursors, scales, accessories and orientation labels into a supplied Graphics. It also
 * reports its module key and its measurements in millimetres (distance, thickness, range,
 * position, focus), plus scale and implant-centric mode.
 */
package torrotor.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public interface IPrintablePanel
{
	public BufferedImage getImage(boolean withoutCursors);

	public BufferedImage getImage16(boolean withoutCursors);

	public void paintCursors(Graphics2D g, double imgZoomX, int dx, int dy, boolean paintVerticalLine, boolean paintHorizontalLine, boolean[] horizontalLineDisplayFlags);

	public void paintScaleX(Graphics g, int x, int y, int width, int total, double zoom,  boolean paintInnerLineX, double rangeInMM, boolean paintNumbers);

	public void paintScaleY(Graphics g, int x, int y, int width, int total, double zoom,  boolean paintInnerLineY, double rangeInMM, boolean paintNumbers);

	public void paintAccessories(Graphics2D g, int dx, int dy, boolean paintGrid, boolean paintOuterFrame);

	public void paintOrientationLabels(Graphics2D g2d, int dx, int dy);
	
	public void paintOrientationLabels(Graphics2D g2d, int dx, int dy, int insetX, int insetY, boolean shiftLabels, boolean paintDefault);

	public String getModuleKey();

	public double getDistance();
	
	public double getThickness();
	
	public double getFullRangeInMM();
	
	public void setFullRangePrintPosition(int position);
	
	public double getPositionInMM();
	
	public double getFocusInMM();
	
	public Object[] getOrientationInfo();

	public double getScale();
	
	public boolean getImplantCentricMode();

    /**
     * The default neither runs nor keeps the runnable and returns false, so callers learn that no
     * paint callback was set up.
     */
    public default boolean requestOnPaintCallback(Runnable callbackRunnable) {
    	return false;
    }
}
