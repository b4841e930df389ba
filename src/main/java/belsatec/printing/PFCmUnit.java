/*
 * A length measured in centimetres, turned into points through its points-per-unit factor.
 */
package belsatec.printing;

/**
 * A length in centimetres (72 / 2.54 points).
 */
public class PFCmUnit extends PFUnit {

	public PFCmUnit() {
		super(0.0);
	}

	public PFCmUnit(double cm) {
		super(cm);
	}

	@Override
	protected double getPointsPerUnit() {
		// About 28.35 points per centimetre, so 2.54 cm gives 72 points.
		return 72.0 / 2.54;
	}

	@Override
	protected PFUnit create(double units) {
		return new PFCmUnit(units);
	}
}
