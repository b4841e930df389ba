package torrotor.surgery;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.vecmath.Point3f;

import org.junit.Test;

import belsatec.imodule.RxApplicationAdapter;
import belsatec.tools.SettingsDelegator;
import torrotor.module.ImageController;
import torrotor.renderer.MarchingCubes;

/**
 * The body mesh of the soft tissue simulation, built on the half-size volume, lies where the
 * body is in the full volume.
 */
public class SoftTissueSimulationCtrlTest
{
	@Test
	public void bodyMeshIsCentredOnTheBody() throws Exception
	{
		// A 16 x 16 x 16 volume of 0.5 mm voxels with a solid block in voxels 4..11, that is
		// 2.0 to 6.0 mm, centred at 4.0 mm.
		final short[][] data = new short[16][16 * 16];
		for (int z = 4; z < 12; z++)
			for (int y = 4; y < 12; y++)
				for (int x = 4; x < 12; x++)
					data[z][y * 16 + x] = 1000;
		ImageController images = new ImageController(null, null, null, null, false,
				new SettingsDelegator(new RxApplicationAdapter()), null)
		{
			@Override
			public short[][] getData() { return data; }
			@Override
			public int getSizeX() { return 16; }
			@Override
			public int getSizeY() { return 16; }
			@Override
			public int getSizeZ() { return 16; }
			@Override
			public double getPixelSizeMM() { return 0.5; }
		};
		Method generate = SoftTissueSimulationCtrl.class.getDeclaredMethod("generateBodyMesh", byte[].class);
		generate.setAccessible(true);
		MarchingCubes mc = (MarchingCubes) generate.invoke(new SoftTissueSimulationCtrl(null, null, images, null, null), (Object) null);

		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		for (Point3f p : mc.getVertices()) {
			min = Math.min(min, p.x);
			max = Math.max(max, p.x);
		}
		assertEquals("centre of the mesh in x (mm)", 4.0, (min + max) / 2, 1e-4);
	}
}
