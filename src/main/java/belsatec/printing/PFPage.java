package belsatec.printing;

import java.awt.Graphics2D;
import java.util.ArrayList;

/**
 * One page of a document: its format, an optional header and footer, and the objects placed on
 * it. Object positions are measured from the top left corner of the printable area, which lies
 * inside the margins and between the header and the footer.
 */
public class PFPage {

	private PFPageFormat m_PageFormat;
	private PFPrintObject m_Header;
	private PFPrintObject m_Footer;
	private final ArrayList<PFPrintObject> m_Objects = new ArrayList<PFPrintObject>();

	/**
	 * A page in the default format of the default printer.
	 */
	public PFPage() {
		this(PFDocument.getDefaultPageFormat());
	}

	public PFPage(PFPageFormat format) {
		// Keeps its own copy, so later changes to the caller's format do not alter this page.
		m_PageFormat = new PFPageFormat(format);
	}

	/**
	 * @return a copy of the format; changes count once given back with setPageFormat
	 */
	public PFPageFormat getPageFormat() {
		return new PFPageFormat(m_PageFormat);
	}

	public void setPageFormat(PFPageFormat format) {
		m_PageFormat = new PFPageFormat(format);
	}

	public void add(PFPrintObject object) {
		m_Objects.add(object);
	}

	/**
	 * Sets the header, drawn at the top of the area inside the margins; its height is taken off
	 * the printable area.
	 */
	public void setHeader(PFPrintObject header) {
		m_Header = header;
	}

	public PFPrintObject getHeader() {
		return m_Header;
	}

	/**
	 * Sets the footer, drawn at the bottom of the area inside the margins; its height is taken
	 * off the printable area.
	 */
	public void setFooter(PFPrintObject footer) {
		m_Footer = footer;
	}

	public PFPrintObject getFooter() {
		return m_Footer;
	}

	/**
	 * Width and height for the objects, in inches: inside the margins, without header and footer.
	 */
	public PFSize getPrintableAreaSize() {
		PFSize size = m_PageFormat.getPrintableAreaSize();
		PFUnit h = size.getHeight();
		if (m_Header != null) {
			// Header and footer each take their height off the area. For example, 9 inches less a
			// 0.5 inch header and a 0.5 inch footer leaves 8 inches.
			h = h.substract(m_Header.getSize().getHeight());
		}
		if (m_Footer != null) {
			h = h.substract(m_Footer.getSize().getHeight());
		}
		return new PFSize(size.getWidth(), h);
	}

	/**
	 * Draws the page. The graphics is in points with its origin at the top left corner of the
	 * area inside the margins.
	 */
	public void print(Graphics2D g) {
		double headerHeight = 0;
		if (m_Header != null) {
			// The header is drawn at the untranslated origin, so only its own position moves it.
			m_Header.print(g);
			headerHeight = m_Header.getSize().getHeight().getPoints();
		}
		if (m_Footer != null) {
			double areaHeight = m_PageFormat.getPrintableAreaSize().getHeight().getPoints();
			Graphics2D gf = (Graphics2D) g.create();
			// Uses the format's full area, not getPrintableAreaSize, which has already lost the
			// header and footer. This puts the footer's bottom edge on the bottom margin.
			gf.translate(0, areaHeight - m_Footer.getSize().getHeight().getPoints());
			m_Footer.print(gf);
			gf.dispose();
		}
		Graphics2D go = (Graphics2D) g.create();
		// Objects are shifted below the header, so a position of y = 0 starts under it.
		go.translate(0, headerHeight);
		for (PFPrintObject o : m_Objects) {
			o.print(go);
		}
		go.dispose();
	}
}
