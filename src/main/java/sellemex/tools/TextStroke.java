/*
 * Builds a shape from glyph outlines laid along the flattened path of the stroked shape.
 * createStrokedShape walks the segments and keeps in next the distance from the last point to the
 * centre of the next glyph; each glyph reaching that distance is moved there, rotated to the
 * segment's angle and appended. For stretchToFit, measurePathLength gives the path length, and the
 * spacing factor is that length divided by the text width.
 */
package sellemex.tools;

import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;

/**
 * A stroke that writes a text along the path it strokes: each glyph is placed at its distance
 * along the path and turned to the path's direction there. With stretchToFit the glyphs are
 * spread over the whole path; with repeat the text is written again until the path ends.
 */
public class TextStroke implements Stroke {

	/**
	 * Both iterators flatten with the same value, so the measured length matches the walked
	 * length.
	 */
	private static final float FLATNESS = 1f;

	private final String m_Text;
	private final Font m_Font;
	private final boolean m_StretchToFit;
	private final boolean m_Repeat;

	public TextStroke(String text, Font font, boolean stretchToFit, boolean repeat) {
		m_Text = text;
		m_Font = font;
		m_StretchToFit = stretchToFit;
		m_Repeat = repeat;
	}

	@Override
	public Shape createStrokedShape(Shape shape) {
		FontRenderContext frc = new FontRenderContext(null, true, true);
		GlyphVector glyphs = m_Font.createGlyphVector(frc, m_Text);
		GeneralPath result = new GeneralPath();
		int length = glyphs.getNumGlyphs();
		if (length == 0) {
			return result;
		}
		float textWidth = (float) glyphs.getLogicalBounds().getWidth();
		// Example: a path 200 long and text 100 wide give factor 2, doubling the gaps between
		// glyph centres while the glyphs keep their size.
		float factor = m_StretchToFit ? measurePathLength(shape) / textWidth : 1.0f;

		PathIterator it = new FlatteningPathIterator(shape.getPathIterator(null), FLATNESS);
		float[] points = new float[6];
		float moveX = 0;
		float moveY = 0;
		float lastX = 0;
		float lastY = 0;
		float next = 0;
		int current = 0;
		// The first centre lies half the first glyph's advance from the path start.
		float nextAdvance = glyphs.getGlyphMetrics(0).getAdvance() * 0.5f;
		next = nextAdvance;
		AffineTransform t = new AffineTransform();

		// Ends when the path ends, or once every glyph is placed if repeat does not wrap current
		// back to zero.
		while (current < length && !it.isDone()) {
			int type = it.currentSegment(points);
			switch (type) {
			case PathIterator.SEG_MOVETO:
				moveX = lastX = points[0];
				moveY = lastY = points[1];
				result.moveTo(moveX, moveY);
				break;
			case PathIterator.SEG_CLOSE:
				// A close segment is measured as a line back to the subpath's start point.
				points[0] = moveX;
				points[1] = moveY;
				// fall through
			case PathIterator.SEG_LINETO:
				float thisX = points[0];
				float thisY = points[1];
				float dx = thisX - lastX;
				float dy = thisY - lastY;
				float distance = (float) Math.sqrt(dx * dx + dy * dy);
				if (distance >= next) {
					float r = 1.0f / distance;
					float angle = (float) Math.atan2(dy, dx);
					while (current < length && distance >= next) {
						Shape glyph = glyphs.getGlyphOutline(current);
						Point2D p = glyphs.getGlyphPosition(current);
						float px = (float) p.getX();
						float py = (float) p.getY();
						float x = lastX + next * dx * r;
						float y = lastY + next * dy * r;
						float advance = nextAdvance;
						nextAdvance = current < length - 1 ? glyphs.getGlyphMetrics(current + 1).getAdvance() * 0.5f
								: advance;
						t.setToTranslation(x, y);
						t.rotate(angle);
						// Moves the glyph so its centre (position plus half its advance) is at the
						// origin before the rotation and translation apply.
						t.translate(-px - advance, -py);
						result.append(t.createTransformedShape(glyph), false);
						// The next centre lies half this glyph's advance plus half the next
						// glyph's advance further on, times the factor.
						next += (advance + nextAdvance) * factor;
						current++;
						if (m_Repeat) {
							current %= length;
						}
					}
				}
				// Makes next relative to this segment's end point, so leftover distance carries
				// into the next segment.
				next -= distance;
				lastX = thisX;
				lastY = thisY;
				break;
			default:
				break;
			}
			it.next();
		}
		return result;
	}

	/** Length of the flattened path. */
	private float measurePathLength(Shape shape) {
		PathIterator it = new FlatteningPathIterator(shape.getPathIterator(null), FLATNESS);
		float[] points = new float[6];
		float moveX = 0;
		float moveY = 0;
		float lastX = 0;
		float lastY = 0;
		float total = 0;
		while (!it.isDone()) {
			int type = it.currentSegment(points);
			switch (type) {
			case PathIterator.SEG_MOVETO:
				moveX = lastX = points[0];
				moveY = lastY = points[1];
				break;
			case PathIterator.SEG_CLOSE:
				points[0] = moveX;
				points[1] = moveY;
				// fall through
			case PathIterator.SEG_LINETO:
				float dx = points[0] - lastX;
				float dy = points[1] - lastY;
				total += (float) Math.sqrt(dx * dx + dy * dy);
				lastX = points[0];
				lastY = points[1];
				break;
			default:
				break;
			}
			it.next();
		}
		return total;
	}
}
