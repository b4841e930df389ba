/*
 * Draws text in black, one line per newline, aligned within the object's width. getTextHeight
 * measures with the same font on a scratch image, so callers can size the object before print
 * runs. print then moves each baseline down by the font's line height.
 */
package belsatec.printing;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Text on the page, one line per "\n", in a 10 point sans serif font.
 */
public class PFParagraph extends PFPrintObject {

	/** alignments of setHorizontalAlignment */
	public static final int LEFT = 0;
	public static final int CENTER = 1;
	public static final int RIGHT = 2;

	private String m_Text = "";
	private Font m_Font = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
	private int m_Alignment = LEFT;

	public PFParagraph() {
	}

	public void setText(String text) {
		m_Text = (text == null) ? "" : text;
	}

	public String getText() {
		return m_Text;
	}

	public void setFont(Font font) {
		m_Font = font;
	}

	public Font getFont() {
		return m_Font;
	}

	public void setHorizontalAlignment(int alignment) {
		m_Alignment = alignment;
	}

	private String[] lines() {
		// The limit of -1 keeps trailing empty strings, so "a\n" counts as two lines and an empty
		// text as one.
		return m_Text.split("\n", -1);
	}

	private static FontMetrics metrics(Font font) {
		// The 1x1 image only supplies a graphics from which the font's metrics are read.
		BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		FontMetrics fm = g.getFontMetrics(font);
		g.dispose();
		return fm;
	}

	/**
	 * The height all lines of the text take, in inches.
	 */
	public PFUnit getTextHeight() {
		FontMetrics fm = metrics(m_Font);
		PFInchUnit h = new PFInchUnit();
		h.setPoints(fm.getHeight() * lines().length);
		return h;
	}

	@Override
	public void print(Graphics2D g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setFont(m_Font);
		g2.setColor(Color.BLACK);
		FontMetrics fm = g2.getFontMetrics();
		double x = m_Position.getX().getPoints();
		double y = m_Position.getY().getPoints();
		double w = m_Size.getWidth().getPoints();
		// The first baseline sits one ascent below y, so the top of the text starts at y.
		float baseline = (float) (y + fm.getAscent());
		for (String line : lines()) {
			double lx = x;
			if (m_Alignment == CENTER) {
				lx = x + (w - fm.stringWidth(line)) / 2.0;
			} else if (m_Alignment == RIGHT) {
				lx = x + w - fm.stringWidth(line);
			}
			g2.drawString(line, (float) lx, baseline);
			baseline += fm.getHeight();
		}
		g2.dispose();
	}
}
