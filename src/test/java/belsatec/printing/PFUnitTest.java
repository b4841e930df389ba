/*
 * Checks PFUnit conversions, which pass through points. 2.54 cm set as points on an inch unit
 * reads back as 1 inch. substract and divide keep the PFInchUnit class. A plain number counts in
 * the unit itself, giving (8 - 2) / 2 = 3 inches, while a PFCmUnit operand is converted first.
 */
package belsatec.printing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The image printout converts the page and pixel sizes between centimetres and inches.
 */
public class PFUnitTest {

    @Test
    public void centimetresConvertToInches() {
        PFInchUnit inches = new PFInchUnit();
        inches.setPoints(new PFCmUnit(2.54).getPoints());
        assertEquals(1.0, inches.getUnits(), 1e-9);
    }

    @Test
    public void arithmeticKeepsTheUnit() {
        PFUnit u = new PFInchUnit(8.0).substract(2.0).divide(2.0);
        assertEquals(PFInchUnit.class, u.getClass());
        assertEquals(3.0, u.getUnits(), 1e-9);
        // 1 cm is 72 / 2.54 points, and dividing by 72 points per inch gives about 0.3937 inch, so
        // the result is about 7.6063 inches.
        assertEquals(8.0 - 72.0 / 2.54 / 72.0, new PFInchUnit(8.0).substract(new PFCmUnit(1.0)).getUnits(), 1e-9);
    }
}
