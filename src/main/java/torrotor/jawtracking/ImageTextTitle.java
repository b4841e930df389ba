/*
 * A JFreeChart title that lays out an image with a text label beside it. arrange reports the
 * combined size, and the three-argument draw paints the image at the area's left and the text at a
 * fixed offset. The two-argument draw paints nothing.
 */
package torrotor.jawtracking;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.block.RectangleConstraint;
import org.jfree.chart.title.ImageTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.title.Title;
import org.jfree.ui.Size2D;

import cyrerex.LAFConstants;

public class ImageTextTitle extends Title
{
	private ImageTitle imageTitle;
	private TextTitle textTitle;

	public ImageTextTitle(Image image, String text){
		imageTitle = new ImageTitle(image);
		textTitle = new TextTitle(text);
		textTitle.setFont(new Font("Tahoma", Font.BOLD,  20));
		// The text is bold 20-point Tahoma in the look-and-feel's WHITE69 paint.
		textTitle.setPaint(LAFConstants.WHITE69);
	}
	
	@Override
	public Size2D arrange(Graphics2D g2, RectangleConstraint constraint)
	{
		Size2D imageSize = imageTitle.arrange(g2, constraint);
		Size2D textSize = textTitle.arrange(g2, constraint);
		
		// The width is the sum of both widths, but the height is the image's only, so taller text
		// is not accounted for.
		return new Size2D(imageSize.width + textSize.width, imageSize.height);
	}

	@Override
	public void draw(Graphics2D g2, Rectangle2D area)
	{
	}
	
	@Override
	public Object draw(Graphics2D g2, Rectangle2D area, Object params)	
	{	
		// Centre x minus half the width equals the area's own x, so the image starts at the left
		// edge. The caller's rectangle is overwritten in place.
		area.setRect(area.getCenterX() - area.getWidth() / 2.0, area.getY(), imageTitle.getWidth(), imageTitle.getHeight());
		imageTitle.draw(g2, area, params);
		
		// The text starts 80 pixels right of the image's x, whatever the image width is. Its
		// result is returned to the caller.
		area.setRect(area.getX() + 80, area.getY(), textTitle.getWidth(), textTitle.getHeight());
		
		return textTitle.draw(g2, area, params);
	}
	


}
