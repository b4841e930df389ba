package torrotor.jawtracking;

/**
 * One voxel position (x, y, z) read from a {@link JTStack}.
 */
public class JTStackXYZ
{
	/**
	 * Public mutable fields; nothing checks that they lie inside the stack.
	 */
	public int x;
	public int y;
	public int z;
}
