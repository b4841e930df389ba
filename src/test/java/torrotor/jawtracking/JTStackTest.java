package torrotor.jawtracking;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The voxel stack of the jaw region grower: peek shows the last pushed position, also when that
 * position filled a chunk exactly.
 */
public class JTStackTest
{
	@Test
	public void peekAfterFullChunkShowsLastPushed()
	{
		JTStack stack = new JTStack();
		// 32768 pushes end exactly on a chunk boundary, which is the case peek must still get
		// right.
		for (int i = 0; i < 32768; i++)
			stack.push(i, i + 1, i + 2);
		JTStackXYZ xyz = new JTStackXYZ();
		stack.peek(xyz);
		// The last push was i = 32767, giving (32767, 32768, 32769).
		assertEquals(32767, xyz.x);
		assertEquals(32768, xyz.y);
		assertEquals(32769, xyz.z);
	}
}
