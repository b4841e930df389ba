package torrotor.tmj;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import torrotor.module.ImageController;
import torrotor.ui.CubeOrientation;
import torrotor.ui.VoxelCube;

/**
 * A newly drawn PA line shows its middle section: the current PA and crossing slices are the
 * middle indices of their stacks.
 */
public class SliceModelTMJTest
{
	@Test
	public void newPALineShowsItsMiddleSections()
	{
		// A single panoramic orientation is enough for one PA line.
		final CubeOrientation[] orientations = {new CubeOrientation(new VoxelCube(), 0)};
		ImageController images = new ImageController(null, null, null, null, false, null, null)
		{
			@Override
			public CubeOrientation[] getPanoramicOrientations()
			{
				return orientations;
			}

			@Override
			public int getDefaultDistanceValue(String moduleKey)
			{
				// Fixed distance and thickness values replace the controller's defaults for any
				// module key.
				return 10;
			}

			@Override
			public int getDefaultThicknessValue(String moduleKey)
			{
				return 10;
			}
		};
		SliceModelTMJ model = new SliceModelTMJ(images);
		// A line 20 voxels long: 21 PAs and 21 crossing sections, the middle one at index 10.
		model.createNewPA(40, 50, 60, 50, "R");
		assertEquals(10, model.getCurrentSlice("PAR"), 0);
		assertEquals(10, model.getCurrentSlice("CR"), 0);
	}
}
