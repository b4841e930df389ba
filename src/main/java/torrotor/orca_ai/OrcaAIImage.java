/*
 * Bundles a voxel volume with its size and voxel spacing for setImage, which passes these fields
 * to the native call unchanged. It can wrap an existing flat array or build one from per-slice
 * rows.
 */
package torrotor.orca_ai;

// Holds an image for OrcaAI.
public class OrcaAIImage {
	
	public short[] volume_;
	public int xs_;
	public int ys_;	
	public int zs_;
	public float xres_;
	public float yres_;
	public float zres_;
	
	public OrcaAIImage(short[] volume, int xs, int ys, int zs, float xres, float yres, float zres)
	{
		volume_ = volume;
		xs_ = xs;
		ys_ = ys;
		zs_ = zs;
		xres_ = xres;
		yres_ = yres;
		zres_ = zres;		
	}
	
	// Flattens a slice-per-row volume into a single array
	public OrcaAIImage(short[][] volume, int xs, int ys, int zs, float xres, float yres, float zres)
	{
		volume_ = new short [xs*ys*zs];
		
		for (int z = 0 ; z < zs ; z++)
		{
			// Slice z fills positions xs*ys*z up to xs*ys*(z+1); with xs=4 and ys=3, slice 2
			// starts at 24. Each volume[z] needs at least xs*ys entries.
			for (int i = 0, ix = xs*ys*z; i < xs*ys; i++,ix++)
			{
				volume_[ix] = volume[z][i];
			}
		}		
		xs_ = xs;
		ys_ = ys;
		zs_ = zs;
		xres_ = xres;
		yres_ = yres;
		zres_ = zres;
	}
	
	@Override
	public String toString()
	{
		return "Image size (xs,ys,zs): (" + xs_ + "," + ys_ + "," + zs_ + ") res (xres, yres, zres): (" + xres_ + "," + yres_ + "," + zres_ + ")";
	}
}
