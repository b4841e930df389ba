package belsatec.printing;

/**
 * A position on the printed page, measured from the top left corner of the printable area.
 */
public class PFPoint {

	private PFUnit m_X;
	private PFUnit m_Y;

	/**
	 * Keeps the given units themselves; changing them later moves the point.
	 */
	public PFPoint(PFUnit x, PFUnit y) {
		m_X = x;
		m_Y = y;
	}

	public PFUnit getX() {
		return m_X;
	}

	public PFUnit getY() {
		return m_Y;
	}

	public void setX(PFUnit x) {
		m_X = x;
	}

	public void setY(PFUnit y) {
		m_Y = y;
	}
}
