/*
 * A length kept in inches and converted to points at 72 per inch, so 2 inches give 144 points.
 */
package belsatec.printing;

/**
 * A length in inches (72 points).
 */
public class PFInchUnit extends PFUnit {

	public PFInchUnit() {
		super(0.0);
	}

	public PFInchUnit(double inches) {
		super(inches);
	}

	@Override
	protected double getPointsPerUnit() {
		return 72.0;
	}

	@Override
	protected PFUnit create(double units) {
		return new PFInchUnit(units);
	}
}
