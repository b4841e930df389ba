package belsatec.printing;

/**
 * A length on the printed page. Each unit type keeps its value in its own units and converts
 * through points (1/72 inch), the unit of Java printing. The arithmetic returns new objects of
 * the same unit type and leaves this one as it is.
 */
public abstract class PFUnit {

	/** the value in this unit type's own units */
	protected double m_Units;

	protected PFUnit(double units) {
		m_Units = units;
	}

	/** points in one unit of this type */
	protected abstract double getPointsPerUnit();

	/** a new unit of this type holding the given value */
	protected abstract PFUnit create(double units);

	public double getUnits() {
		return m_Units;
	}

	/** the length in points (1/72 inch) */
	public double getPoints() {
		return m_Units * getPointsPerUnit();
	}

	/** sets the length from points (1/72 inch) */
	public void setPoints(double points) {
		// For example, 144 points in an inch unit become 2.0.
		m_Units = points / getPointsPerUnit();
	}

	/** this length plus the given number of this type's units */
	public PFUnit add(double units) {
		// The argument is in this type's units, not points.
		return create(m_Units + units);
	}

	/** this length plus another */
	public PFUnit add(PFUnit unit) {
		// Converts the other unit through points, so types can mix. For example, 1.0 inch plus a
		// unit worth 36 points gives 1.5.
		return create(m_Units + unit.getPoints() / getPointsPerUnit());
	}

	/** this length minus the given number of this type's units */
	public PFUnit substract(double units) {
		return create(m_Units - units);
	}

	/** this length minus another */
	public PFUnit substract(PFUnit unit) {
		return create(m_Units - unit.getPoints() / getPointsPerUnit());
	}

	/** this length times a factor */
	public PFUnit multiply(double factor) {
		return create(m_Units * factor);
	}

	/** this length divided by a divisor */
	public PFUnit divide(double divisor) {
		// This is double arithmetic: a divisor of 0 gives infinity or NaN, not an exception.
		return create(m_Units / divisor);
	}

	@Override
	public String toString() {
		// Shows the unit's own value, not points.
		return getClass().getSimpleName() + "[" + m_Units + "]";
	}
}
