package sellemex.types;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import sellemex.tools.ValidSleeveStep;

/**
 * Valid sleeve offsets.
 */
public class CSleeveLibTest
{
	/**
	 * Step 2.0 with key heights 1.0 and 0.0 both meet a drill, and the valid offsets come in
	 * ascending order of offset plus key height.
	 */
	@Test
	public void drillKeyOffsetsAscendBySum()
	{
		Vector<ValidSleeveStep> steps = new Vector<ValidSleeveStep>(Arrays.asList(new ValidSleeveStep(2.0)));
		Vector<Double> drills = new Vector<Double>(Arrays.asList(17.0, 18.0));
		Vector<Double> keyHeights = new Vector<Double>(Arrays.asList(1.0, 0.0));

		Vector<ValidSleeveStep> offsets = CSleeveLib.getValidOffsets(steps, drills, keyHeights, 5.0,
				CSleeveLib.SLEEVE_WITH_DRILL_KEY, 10.0, false, false);

		assertEquals(2, offsets.size());
		assertEquals(2.0, offsets.get(0).getSumOfOffsetAndDrillKeyHeight(), 0.0);
		assertEquals(3.0, offsets.get(1).getSumOfOffsetAndDrillKeyHeight(), 0.0);
	}
}
