package sellemex.tools;

/**
 * A source of voxelized 3D model data (an implant or overlay model voxelized into a byte cube):
 * the cube size, the voxelizing resolution, scale and offset, and the voxel bytes.
 */
public interface IVoxelSource {

	int getVoxelizingRes();

	int getSizeX();

	int getSizeY();

	int getSizeZ();

	double getVoxelizingOffsetX();

	double getVoxelizingOffsetY();

	double getVoxelizingOffsetZ();

	double getVoxelingScale();

	/**
	 * Loads the voxel data from the stored bytes (or computes it when null) and returns it.
	 */
	byte[] load3DData(byte[] bytes);

	byte[] getVoxelData();
}
