/*
 * Declares a listener that an image control calls to paint over its image, passing graphics, a
 * rectangle and a scale in one bundle, and to report scale changes separately.
 */
package ralradex.interfaces.smiledesign;

import java.awt.Graphics2D;
import java.awt.Rectangle;

public interface IImageControlPaintListener {

	public static class ImageControlPaintData {
		public Graphics2D g;
		public Rectangle rect;
		/**
		 * Defaults to 1, so data built with the graphics-only constructor means no scaling.
		 */
		public double scale = 1;

		public ImageControlPaintData(Graphics2D graphics) {
			this.g = graphics;
			// Starts as an empty rectangle at the origin, not null.
			this.rect = new Rectangle();
		}

		public ImageControlPaintData(Graphics2D graphics, Rectangle rect, double scale) {
			this.g = graphics;
			this.rect = rect;
			this.scale = scale;
		}

	}

	void imageContolPaint(ImageControlPaintData data);

	void imageContolScale(double scale);

}
