/*
 * Resamples a slice-ordered volume and its labels onto an isotropic grid with spacing
 * simulationRes, stored flat with x varying fastest, in the form SoftTissueSimulation passes to
 * native code. Values are interpolated trilinearly, while labels come from the source voxel at the
 * truncated source coordinates. separateLabels later edits the resampled labels in place.
 */
package torrotor.soft_tissue_simulation;

public class SoftTissueSimulationVolume {

	public short[] volume_;
	public byte[] labels_;
	public int xs_;
	public int ys_;
	public int zs_;
	public float xres_;
	public float yres_;
	public float zres_;
	
	public SoftTissueSimulationVolume(short[][] volume, byte[] labels, 
			int xs, int ys, int zs, float xres, float yres, float zres,
			float simulationRes) {
		
		labels_ = labels;
		
		// Determine simulation size
		float xsMM = xs * xres;
		float ysMM = ys * yres;
		float zsMM = zs * zres;
		
		// Rounds to the nearest count: 512 voxels at 0.2 mm span 102.4 mm, and with simulationRes
		// 1.0 this gives (int)102.9 = 102.
		xs_ = (int)((xsMM / simulationRes) + 0.5f);
		ys_ = (int)((ysMM / simulationRes) + 0.5f);
		zs_ = (int)((zsMM / simulationRes) + 0.5f);
		
		volume_ = new short[xs_*ys_*zs_];
		labels_ = new byte[xs_*ys_*zs_];
		
		short threshold = 500;
		float x_orig;
		float y_orig;
		float z_orig;
		short val;
		byte label;
		
		int ix;
		int ix_orig;
		for(int z = 0; z < zs_; z++) {
			for(int y = 0; y < ys_; y++) {
				for(int x = 0; x < xs_; x++) {
					
					// Maps an output index back to a fractional source index; for example, x = 10
					// at spacing 1.0 with xres 0.2 gives x_orig = 50.0.
					x_orig = x * simulationRes / xres;
					y_orig = y * simulationRes / yres;
					z_orig = z * simulationRes / zres;

					val = getTrilinearVoxel(volume, xs, ys, zs, x_orig, y_orig, z_orig);
					
					ix = xs_*ys_*z + xs_*y + x;
					volume_[ix] = val;
					
					ix_orig = xs*ys*(int)(z_orig) + xs*(int)(y_orig) + (int)(x_orig);
					label = labels[ix_orig];
					
					// If label is zero but has high value, fill with whatever label
					if( (label == 0) && (val > threshold) ) {
						label = 1;
					}
					labels_[ix] = label;
				}
			}
		}
		xres_ = simulationRes;
		yres_ = simulationRes;
		zres_ = simulationRes;
	}		

	public void separateLabels(byte label, byte neighborLabel) {
		
		int ix;
		
		// Border voxels are skipped so that all 27 neighbour offsets stay inside the array. Labels
		// change during the scan, so with neighborLabel 0 a voxel just cleared counts as a
		// neighbour for voxels visited later.
		for(int z = 1; z < (zs_-1); z++) {
			for(int y = 1; y < (ys_-1); y++) {
				for(int x = 1; x < (xs_-1); x++) {
					
					ix = xs_*ys_*z + xs_*y + x;
					
					if(labels_[ix] == label) {
						
						boolean separate = false;
						
						for(int k = -1; k <= 1; k++) {
							for(int j = -1; j <= 1; j++) {
								for(int i = -1; i <= 1; i++) {
									
									if(labels_[ix + xs_*ys_*k + xs_*j + i] == neighborLabel) {
										separate = true;
										break;
									}
								}
								if(separate) {
									break;
								}
							}
							if(separate){
								break;
							}
						}
						if(separate){
							labels_[ix] = 0;
						}
					}
				}
			}
		}
	}
	
	public String toString() {
		return "Image size (xs,ys,zs): (" + xs_ + "," + ys_ + "," + zs_ + ") res (xres, yres, zres): (" + xres_ + "," + yres_ + "," + zres_ + ")";
	}
	
	static short getTrilinearVoxel(short[][] image, int xs, int ys, int zs, double x, double y, double z) {
		
		// Any coordinate below 0 or at or above size-1 returns 0, which keeps the +1 neighbours in
		// bounds, so points past the last source row, column or slice read 0.
		if( (x < 0.0f) || (y < 0.0f) || (z < 0.0f) || (x >= (xs-1)) || (y >= (ys-1)) || (z >= (zs-1)) ) {
			return 0;
		}
		
		int x_int = (int)x;
		int y_int = (int)y;
		int z_int = (int)z;
		
		float x_frac = (float)(x - x_int);
		float y_frac = (float)(y - y_int);
		float z_frac = (float)(z - z_int);
		
		short p000 = image[z_int][xs*y_int + x_int];
		short p001 = image[z_int][xs*y_int + x_int + 1];
		short p010 = image[z_int][xs*(y_int + 1) + x_int];
		short p011 = image[z_int][xs*(y_int + 1) + x_int + 1];
		
		z_int++;
		short p100 = image[z_int][xs*y_int + x_int];	
		short p101 = image[z_int][xs*y_int + x_int + 1];
		short p110 = image[z_int][xs*(y_int + 1) + x_int];
		short p111 = image[z_int][xs*(y_int + 1) + x_int + 1];
		
		// Blends along x, then y, then z; x = 2.25 weights column 2 by 0.75 and column 3 by 0.25.
		// The cast to short truncates toward zero.
		float val = (1.0f - z_frac) * ((1.0f - y_frac) * ((1.0f - x_frac) * p000 + x_frac * p001) +
		                                y_frac  * ((1.0f - x_frac) * p010 + x_frac * p011)) +
		                             z_frac  * ((1.0f - y_frac) * ((1.0f - x_frac) * p100 + x_frac * p101) +
					                              y_frac * ((1.0f - x_frac) * p110 + x_frac * p111));
		return (short)val;	
	}
}
