package belsatec.printing;

import java.awt.print.PageFormat;
import java.awt.print.Paper;

/**
 * Paper size, margins and orientation of a page. The size is that of the paper held upright;
 * orientation 1 turns it to landscape.
 */
public class PFPageFormat {

	/** upright */
	public static final int PORTRAIT = 0;
	/** turned */
	public static final int LANDSCAPE = 1;

	private PFSize m_PageSize;
	private PFUnit m_TopMargin;
	private PFUnit m_BottomMargin;
	private PFUnit m_LeftMargin;
	private PFUnit m_RightMargin;
	private int m_Orientation = PORTRAIT;

	/**
	 * The format of the given Java page format (e.g. the default printer's).
	 */
	public PFPageFormat(PageFormat pf) {
		Paper paper = pf.getPaper();
		// Paper is upright in Java, so the stored size is the upright one.
		m_PageSize = new PFSize(inches(paper.getWidth()), inches(paper.getHeight()));
		m_LeftMargin = inches(pf.getImageableX());
		m_TopMargin = inches(pf.getImageableY());
		// PageFormat's getters work in the oriented page, so these margins belong to the page as
		// printed. For example, width 612, imageable x 72 and imageable width 468 give a right
		// margin of 72 points, which is 1 inch.
		m_RightMargin = inches(pf.getWidth() - pf.getImageableX() - pf.getImageableWidth());
		m_BottomMargin = inches(pf.getHeight() - pf.getImageableY() - pf.getImageableHeight());
		m_Orientation = (pf.getOrientation() == PageFormat.PORTRAIT) ? PORTRAIT : LANDSCAPE;
	}

	/** a copy of another format */
	public PFPageFormat(PFPageFormat other) {
		// Only the size object is new; the margin units are the same objects the other format
		// holds.
		m_PageSize = new PFSize(other.m_PageSize.getWidth(), other.m_PageSize.getHeight());
		m_TopMargin = other.m_TopMargin;
		m_BottomMargin = other.m_BottomMargin;
		m_LeftMargin = other.m_LeftMargin;
		m_RightMargin = other.m_RightMargin;
		m_Orientation = other.m_Orientation;
	}

	private static PFInchUnit inches(double points) {
		// Stores the value in inches: 72 points become 1.0.
		PFInchUnit u = new PFInchUnit();
		u.setPoints(points);
		return u;
	}

	/**
	 * The size of the page as printed: width and height swap in landscape.
	 */
	public PFSize getPageSize() {
		// The stored size is upright, so landscape swaps it.
		if (m_Orientation == LANDSCAPE)
			return new PFSize(m_PageSize.getHeight(), m_PageSize.getWidth());
		return new PFSize(m_PageSize.getWidth(), m_PageSize.getHeight());
	}

	/**
	 * Sets the size of the page as printed (in the current orientation).
	 */
	public void setPageSize(PFSize size) {
		// Stored upright, so a landscape size is swapped back. Set the orientation before the
		// size.
		if (m_Orientation == LANDSCAPE)
			m_PageSize = new PFSize(size.getHeight(), size.getWidth());
		else
			m_PageSize = new PFSize(size.getWidth(), size.getHeight());
	}

	/**
	 * @param orientation PORTRAIT (0) or LANDSCAPE (1)
	 */
	public void setPageOrientation(int orientation) {
		// Only 1 counts as landscape; every other value prints upright.
		m_Orientation = orientation;
	}

	public PFUnit getTopMargin() {
		return m_TopMargin;
	}

	public void setTopMargin(PFUnit margin) {
		m_TopMargin = margin;
	}

	public PFUnit getBottomMargin() {
		return m_BottomMargin;
	}

	public void setBottomMargin(PFUnit margin) {
		m_BottomMargin = margin;
	}

	public PFUnit getLeftMargin() {
		return m_LeftMargin;
	}

	public void setLeftMargin(PFUnit margin) {
		m_LeftMargin = margin;
	}

	public PFUnit getRightMargin() {
		return m_RightMargin;
	}

	public void setRightMargin(PFUnit margin) {
		m_RightMargin = margin;
	}

	/**
	 * Width and height inside the margins, in inches, for the current orientation.
	 */
	public PFSize getPrintableAreaSize() {
		PFSize size = getPageSize();
		// Starting from a new inch unit makes the result inches whatever the units of the size and
		// margins. For example, 8.5 inches less 1 and 1 leaves 6.5.
		PFUnit w = new PFInchUnit().add(size.getWidth()).substract(m_LeftMargin).substract(m_RightMargin);
		PFUnit h = new PFInchUnit().add(size.getHeight()).substract(m_TopMargin).substract(m_BottomMargin);
		return new PFSize(w, h);
	}

	/**
	 * The Java page format: the upright paper with its imageable area inside the margins, and
	 * the orientation. Margins are given for the page as printed, so in landscape they are turned
	 * back onto the upright paper.
	 */
	public PageFormat toPageFormat() {
		Paper paper = new Paper();
		double w = m_PageSize.getWidth().getPoints();
		double h = m_PageSize.getHeight().getPoints();
		paper.setSize(w, h);
		double left, top, right, bottom;
		if (m_Orientation == LANDSCAPE) {
			// Java's landscape has its origin at the paper's bottom left: the printed top is the
			// paper's left edge, the printed left is the paper's bottom.
			left = m_TopMargin.getPoints();
			top = m_RightMargin.getPoints();
			right = m_BottomMargin.getPoints();
			bottom = m_LeftMargin.getPoints();
		} else {
			left = m_LeftMargin.getPoints();
			top = m_TopMargin.getPoints();
			right = m_RightMargin.getPoints();
			bottom = m_BottomMargin.getPoints();
		}
		// Clamped at 0 so margins wider than the paper do not give a negative imageable size.
		paper.setImageableArea(left, top, Math.max(0, w - left - right), Math.max(0, h - top - bottom));
		PageFormat pf = new PageFormat();
		pf.setPaper(paper);
		// The paper is upright and the orientation turns it, matching the turned margins above.
		pf.setOrientation(m_Orientation == LANDSCAPE ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
		return pf;
	}
}
