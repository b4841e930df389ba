package belsatec.printing;

import java.awt.Graphics2D;

/**
 * Something placed on a page: it has a position (from the top left corner of the printable
 * area) and a size, and draws itself in points.
 */
public abstract class PFPrintObject {

	/**
	 * Defaults to zero position and size; PFImage draws nothing at zero size.
	 */
	protected PFPoint m_Position = new PFPoint(new PFInchUnit(0.0), new PFInchUnit(0.0));
	protected PFSize m_Size = new PFSize(new PFInchUnit(0.0), new PFInchUnit(0.0));

	public PFPoint getPosition() {
		return m_Position;
	}

	public void setPosition(PFPoint position) {
		// Stored as given, not copied, so later changes to the point move this object.
		m_Position = position;
	}

	public PFSize getSize() {
		return m_Size;
	}

	public void setSize(PFSize size) {
		m_Size = size;
	}

	/**
	 * Draws the object. The graphics is in points with its origin at the top left corner of the
	 * area the position is measured from.
	 */
	public abstract void print(Graphics2D g);
}
