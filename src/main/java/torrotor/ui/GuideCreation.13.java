package torrotor.ui;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.Arrays;
import java.util.HashMap;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4f;
import belsatec.implant.ModelChangeListener;

import torrotor.implant.ImplantModel;
import torrotor.implant.SleeveModel;
import ralradex.tools.RxLogWriter;

/**
 * Builds guide volumes. It keeps the large connected parts of a thresholded volume, cuts gaps
 * along drawn paths, and grows the working bounds to cover implants. full_width and gap_width are
 * multiplied by gen_scale before use.
 */
public class GuideCreation implements IDrawListener, ModelChangeListener {
	float full_width = 16;
	float gap_width = 2;

	BufferedImage xz_slice;
	BufferedImage yz_slice;

	float m_origPixelsize = 1;

	int xsize;
	int ysize;
	int zsize;

	double gen_scale = 1.0;

	int labc = 0;
	int notkept = 0;

	/**
	 * Zeroes every voxel of volume that is above threshold but outside the kept 6-connected
	 * components. The largest component is always kept. The second to fourth are kept only if
	 * keep_largest allows them and each has more than crad*5000 voxels.
	 */
	private void keepMaxConnected(final short[][] volume, int keep_largest, final int threshold, final GuideParams params) {
		final short[][] labvol = new short[volume.length][volume[0].length];
		// Each thread labels a band of z slices, and the last thread also takes the remainder. For
		// example, zsize 100 with 3 cpus gives bands 0-33, 33-66 and 66-100.
		int iistep = zsize / params.cpus;
		RxLogWriter.LOG.debug("3D Labeling start:" + iistep);
		Thread[] threads = new Thread[params.cpus];
		labc = 0;

		for (int t = 0; t < params.cpus; t++) {
			final int starti = (t == 0) ? 0 : t * iistep;
			final int stopi = (t == params.cpus - 1) ? zsize : (t + 1) * iistep;

			threads[t] = new Thread(new Runnable() {
				@Override
				public void run() {
					for (int z = starti; z < stopi; z++) {
						for (int y = 0; y < ysize; y++) {
							for (int x = 0; x < xsize; x++) {
								if (volume[z][y * xsize + x] > threshold) {
									labvol[z][y * xsize + x] = 1;

									labc++;
								}
							}
						}

					}
				}
			});
			threads[t].start();
		}
		for (int t = 0; t < params.cpus; t++) {
			try {
				threads[t].join();
			}
			catch (InterruptedException e1) {}
		}
		RxLogWriter.LOG.debug("3D Labeling:non zeroes:" + labc);

		// Labels 0 to 2 are reserved (0 below threshold, 1 unvisited, 2 queued), so component
		// labels start at 3.
		int areac = 3, maxarea = 0;
		int maxareac = 0, smaxarea = 0, smaxareac = 0, tmaxarea = 0, tmaxareac = 0, qmaxarea = 0, qmaxareac = 0;
		// The stack holds (z, y, x) triples as shorts, so no axis may exceed Short.MAX_VALUE. At
		// gen_scale 1 it starts at 3*256*256*64 = 12,582,912 entries.
		short search_stacks[] = new short[3 * 256 * 256 * 64 * (int)gen_scale];
		// The 20-entry headroom covers one pop, which can push up to 6 neighbours of 3 shorts
		// each, 18 entries, before the size check runs.
		int max_stack = search_stacks.length - 10 - 10;

		int marked = 0;
		for (int z = 0; z < zsize; z++) {
			for (int y = 0; y < ysize; y++) {
				for (int x = 0; x < xsize; x++) {
					if (labvol[z][y * xsize + x] == 1) {
						int stack_ptr = 3;
						search_stacks[0] = (short)z;
						search_stacks[1] = (short)y;
						search_stacks[2] = (short)x;
						// Voxels are set to 2 when pushed, so each voxel enters the stack at most
						// once.
						labvol[z][y * xsize + x] = 2;

						marked = 0;
						do {
							// Triples were pushed as z, y, x, so they are popped in reverse order.
							int cx = search_stacks[--stack_ptr];
							int cy = search_stacks[--stack_ptr];
							int cz = search_stacks[--stack_ptr];

							if (labvol[cz][cy * xsize + cx] == 2) {
								marked++;
								labvol[cz][cy * xsize + cx] = (short)areac;
								if (cz < zsize - 1) {
									if (labvol[cz + 1][cy * xsize + cx] == 1) {
										labvol[cz + 1][cy * xsize + cx] = 2;
										search_stacks[stack_ptr++] = (short)(cz + 1);
										search_stacks[stack_ptr++] = (short)(cy);
										search_stacks[stack_ptr++] = (short)cx;
									}
									if (cy < ysize - 1) {
									}
									if (cx < xsize - 1) {
									}
								}
								if (cz > 0) {
									if (labvol[cz - 1][cy * xsize + cx] == 1) {
										labvol[cz - 1][cy * xsize + cx] = 2;

										search_stacks[stack_ptr++] = (short)(cz - 1);
										search_stacks[stack_ptr++] = (short)cy;
										search_stacks[stack_ptr++] = (short)cx;
									}
									if (cy < ysize - 1 && cx < xsize - 1) {
									}
									if (cy > 0 && cx < xsize - 1) {
									}
									if (cx < xsize - 1) {
									}
								}
								if (cy < ysize - 1) {
									if (labvol[cz][(cy + 1) * xsize + cx] == 1) {
										labvol[cz][(cy + 1) * xsize + cx] = 2;
										search_stacks[stack_ptr++] = (short)cz;
										search_stacks[stack_ptr++] = (short)(cy + 1);
										search_stacks[stack_ptr++] = (short)(cx);
									}
									if (cx < xsize - 1) {
									}
								}
								if (cy > 0) {
									if (labvol[cz][(cy - 1) * xsize + cx] == 1) {
										labvol[cz][(cy - 1) * xsize + cx] = 2;
										search_stacks[stack_ptr++] = (short)cz;
										search_stacks[stack_ptr++] = (short)(cy - 1);
										search_stacks[stack_ptr++] = (short)(cx);
									}
									if (cx < xsize - 1) {
									}
								}
								if (cx < xsize - 1) {
									if (labvol[cz][cy * xsize + cx + 1] == 1) {
										labvol[cz][cy * xsize + cx + 1] = 2;
										search_stacks[stack_ptr++] = (short)cz;
										search_stacks[stack_ptr++] = (short)(cy);
										search_stacks[stack_ptr++] = (short)(cx + 1);
									}
								}
								if (cx > 0) {
									if (labvol[cz][cy * xsize + cx - 1] == 1) {
										labvol[cz][cy * xsize + cx - 1] = 2;
										search_stacks[stack_ptr++] = (short)cz;
										search_stacks[stack_ptr++] = (short)(cy);
										search_stacks[stack_ptr++] = (short)(cx - 1);
									}
								}
							}

							// The stack doubles before the next pop could push past its end.
							// Raising max_stack keeps the loop condition true.
							if (stack_ptr >= max_stack) {
								RxLogWriter.LOG.debug("Growing search stack:" + search_stacks.length * 2);
								short[] newstack = new short[search_stacks.length * 2];
								max_stack = newstack.length - 10 - 10;
								System.arraycopy(search_stacks, 0, newstack, 0, search_stacks.length);
								search_stacks = newstack;
							}

						}
						while (stack_ptr > 0 && stack_ptr < max_stack);

						// Keeps the four largest components sorted by voxel count. A new entry
						// shifts the smaller ones down one place.
						if (marked > maxareac) {
							qmaxareac = tmaxareac;
							qmaxarea = tmaxarea;
							tmaxareac = smaxareac;
							tmaxarea = smaxarea;
							smaxareac = maxareac;
							smaxarea = maxarea;
							maxareac = marked;
							maxarea = areac;
						}
						else if (marked > smaxareac) {
							qmaxareac = tmaxareac;
							qmaxarea = tmaxarea;
							tmaxareac = smaxareac;
							tmaxarea = smaxarea;
							smaxareac = marked;
							smaxarea = areac;
						}
						else if (marked > tmaxareac) {
							qmaxareac = tmaxareac;
							qmaxarea = tmaxarea;
							tmaxareac = marked;
							tmaxarea = areac;
						}
						else if (marked > qmaxareac) {
							qmaxareac = marked;
							qmaxarea = areac;
						}
						areac++;

						// Labels must fit in a short: keep the four largest areas, drop the rest
						if (areac >= Short.MAX_VALUE) {
							RxLogWriter.LOG.debug("Too many areas, compressing...");
							int remo = 0;
							for (int zz = 0; zz < zsize; zz++) {
								for (int yy = 0; yy < ysize; yy++) {
									for (int xx = 0; xx < xsize; xx++) {
										if (labvol[zz][yy * xsize + xx] > 1) {
											// The four kept components are renumbered 3 to 6 and
											// all other labels become 0, which frees label values
											// so counting restarts at 7.
											if (labvol[zz][yy * xsize + xx] == maxarea) {
												labvol[zz][yy * xsize + xx] = 3;
												continue;
											}
											if (labvol[zz][yy * xsize + xx] == smaxarea) {
												labvol[zz][yy * xsize + xx] = 4;
												continue;
											}
											if (labvol[zz][yy * xsize + xx] == tmaxarea) {
												labvol[zz][yy * xsize + xx] = 5;
												continue;
											}
											if (labvol[zz][yy * xsize + xx] == qmaxarea) {
												labvol[zz][yy * xsize + xx] = 6;
												continue;
											}
											labvol[zz][yy * xsize + xx] = 0;
											remo++;
										}
									}
								}
							}
							RxLogWriter.LOG.debug("Removed voxels:" + remo);
							maxarea = 3;
							smaxarea = 4;
							tmaxarea = 5;
							qmaxarea = 6;
							areac = 7;
						}
					}
				}
			}
		}
		RxLogWriter.LOG.debug("3D Labeling stop1:" + areac + ":max:" + maxarea + ":maxarec:" + maxareac
				+ ":smax:" + smaxarea + ":smaxareac:" + smaxareac
				+ ":tmax:" + tmaxarea + ":tmaxareac:" + tmaxareac
				+ ":qmax:" + qmaxarea + ":qmaxareac:" + qmaxareac);

		threads = new Thread[params.cpus];

		if (keep_largest > 0) {
			if (keep_largest == 1) {
				// A label of -1 never matches, because labels are 0 or at least 3. This drops
				// those components from the kept set.
				smaxarea = -1;
				tmaxarea = -1;
				qmaxarea = -1;
			}
			if (keep_largest == 2) {
				tmaxarea = -1;
				qmaxarea = -1;
			}
			if (keep_largest == 3) {
				qmaxarea = -1;
			}
		}
		// With full_width 16 and gen_scale 1, crad is 16, so a secondary component needs more than
		// 80,000 voxels to be kept.
		int crad = (int)(full_width * gen_scale);
		RxLogWriter.LOG.debug("Area count limit:" + (crad * 5000));
		final int fmaxarea = maxarea;
		final int fsmaxarea = (smaxareac > (crad * 5000)) ? smaxarea : -1;
		final int ftmaxarea = (tmaxareac > (crad * 5000)) ? tmaxarea : -1;
		final int fqmaxarea = (qmaxareac > (crad * 5000)) ? qmaxarea : -1;
		notkept = 0;
		for (int t = 0; t < params.cpus; t++) {
			final int starti = (t == 0) ? 0 : t * iistep;
			final int stopi = (t == params.cpus - 1) ? zsize : (t + 1) * iistep;
			final short[][] flabvol = labvol;
			threads[t] = new Thread(new Runnable() {
				@Override
				public void run() {
					for (int zz = starti; zz < stopi; zz++) {
						for (int yy = 0; yy < ysize; yy++) {
							for (int xx = 0; xx < xsize; xx++) {
								int v = flabvol[zz][yy * xsize + xx];
								if (!(v == fmaxarea || v == fsmaxarea || v == ftmaxarea || v == fqmaxarea)) {
									// Voxels labelled 0 are left untouched in volume.
									if (v == 0) {
										continue;
									}
									volume[zz][yy * xsize + xx] = 0;
									notkept++;
								}
							}
						}
					}
				}
			});
			threads[t].start();
		}
		for (int t = 0; t < params.cpus; t++) {
			try {
				threads[t].join();
			}
			catch (InterruptedException e1) {}
		}

		RxLogWriter.LOG.debug("3D Labeling stop2:" + areac + ":max:" + fmaxarea + ":maxarec:" + maxareac
				+ ":smax:" + fsmaxarea + ":smaxareac:" + smaxareac
				+ ":tmax:" + ftmaxarea + ":tmaxareac:" + tmaxareac
				+ ":qmax:" + fqmaxarea + ":qmaxareac:" + qmaxareac);
		RxLogWriter.LOG.debug("Nulling unconnected areas stop:" + notkept);
	}

	/**
	 * For each voxel with a vector v and weight v.w >= 1, removes the point at (v.x, v.y, v.z).
	 * When avoidArea is given, its value at that point must be at most 1500.
	 */
	private void drawGuideGap2(Vector4f[][] vec_vol, short[][] voxelb, short[][] avoidArea) {
		double use_gap = (gap_width * gen_scale);
		double iwe = 1.0;
		// A gap narrower than one voxel scales down the weight at the centre.
		if (use_gap < 1.0) {
			iwe = use_gap;
		}
		RxLogWriter.LOG.debug("drawGuideGap2:gap_width:" + gap_width + ":use:" + use_gap + ":" + (float)iwe);

		for (int z = 0; z < zsize; z++) {
			for (int y = 0; y < ysize; y++) {
				for (int x = 0; x < xsize; x++) {
					Vector4f v = vec_vol[z][y * xsize + x];
					if (v == null) {
						// nothing to do
					}
					else if ((avoidArea == null || avoidArea[(int)v.z][(int)v.y * xsize + (int)v.x] <= 1500) && v.w >= 1.0) {
						// Half the vector weight, capped at 1.
						double ww = v.w / 2.0;
						if (ww > 1.0) {
							ww = 1.0;
						}
						removePoint(v.x, v.y, v.z, voxelb, iwe * ww);

						// Points inside the radius get full weight. Points exactly on the squared
						// radius get the fractional part: use_gap 2.5 gives gap_w 2 and resi 0.5.
						if (use_gap > 1.0) {
							int gap_w = (int)use_gap;
							double resi = (use_gap - gap_w);
							for (int zz = -gap_w; zz <= gap_w; zz++) {
								for (int yy = -gap_w; yy <= gap_w; yy++) {
									for (int xx = -gap_w; xx <= gap_w; xx++) {
										int dist = zz * zz + yy * yy + xx * xx;
										if (dist > 0) {
											if (dist < gap_w * gap_w) {
												removePoint(v.x + xx, v.y + yy, v.z + zz, voxelb, 1.0 * ww);
											}
											else if (dist == gap_w * gap_w) {
												removePoint(v.x + xx, v.y + yy, v.z + zz, voxelb, resi * ww);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Initializes an array to determine how coordinates map based on the principle direction.
	 * 
	 * @param ik, the array that determines coordinate mapping.
	 * @param ip, the principle direction.
	 */
	private void initializeCoordinateMapper(int[] ik, int ip) {
		// k1 is ordered (z, y, x). Case 0 maps (d, iy, ix) to (z, y, x), case 1 to (y, z, x), and
		// case 2 to (x, z, y). Any other ip leaves ik all zero.
		switch (ip) {
			case 0:
				ik[0] = 0;
				ik[1] = 1;
				ik[2] = 2;
				break;
			case 1:
				ik[0] = 1;
				ik[1] = 0;
				ik[2] = 2;
				break;
			case 2:
				ik[0] = 2;
				ik[1] = 0;
				ik[2] = 1;
				break;
		}
	}

	/**
	 * Simple function to handle a draw pass 
	 *  
	 * @param minDir
	 * @param maxDir
	 * @param dir_paths
	 * @param dir_slice
	 * @param drawxoff
	 * @param minx
	 * @param miny
	 * @param minz
	 * @param xsize
	 * @param ysize
	 * @param zsize
	 * @param bi_zs
	 * @param bi_xs
	 * @param off
	 * @param grad
	 * @param grad2
	 * @param voxelba
	 * @param gap_val
	 * @param principleDir
	 */
	private int drawGuideGapPass(double minDir, double maxDir, GeneralPath[] dir_paths, BufferedImage dir_slice, double drawxoff, double minx, double miny, double minz, int xsize, int ysize, int zsize, int bi_zs, int bi_xs, double off, int grad, int grad2, short[][] voxelba, short gap_val, int principleDir) {
		int[] ik = new int[3];
		initializeCoordinateMapper(ik, principleDir);
		double[] k1 = new double[3];
		int paths = 0;
		int pc = 0;
		for (double d = minDir; d < maxDir; d++, pc++) {
			if (pc >= dir_paths.length) {
				RxLogWriter.LOG.debug("GuideCreation:drawGuideGap:pc >= dir_paths.length?:" + pc + ":" + dir_paths.length);
				break;
			}
			// pc still advances on null paths, so path index pc stays paired with slice position
			// d.
			if (dir_paths[pc] == null) {
				continue;
			}
			Graphics2D g2 = dir_slice.createGraphics();
			g2.setColor(Color.WHITE);
			g2.scale(gen_scale, gen_scale);
			g2.translate(drawxoff, 0);
			g2.draw(dir_paths[pc]);
			g2.dispose();

			// Reads the raster as one byte per pixel with row stride bi_xs, so dir_slice must be
			// backed by a DataBufferByte of that layout.
			byte[] bdata = ((DataBufferByte)dir_slice.getRaster().getDataBuffer()).getData();
			paths++;
			for (int iy = 0; iy < bi_zs; iy++) {
				for (int ix = 0; ix < bi_xs; ix++) {
					int v = (int)((bdata[(iy) * bi_xs + ix]) & 0xff);
					if (v != 0) {

						k1[ik[0]] = d;
						k1[ik[1]] = iy;
						k1[ik[2]] = ix;

						// Adding 0.5 before the int cast rounds non-negative values to the nearest
						// voxel.
						int kiz = (int)(k1[0] - minz + off + 0.5);
						int kiy = (int)(k1[1] - miny + off + 0.5);
						// drawxoff was added when drawing and is subtracted here, so the shift
						// does not move the voxel.
						int kix = (int)(k1[2] - minx - drawxoff + off + 0.5);

						if (kiz < 0 || kiz >= zsize || kiy < 0 || kiy >= ysize || kix < 0 || kix >= xsize) {
							continue;
						}
						for (int zz = kiz - grad; zz <= kiz + grad; zz++) {
							for (int yy = kiy - grad; yy <= kiy + grad; yy++) {
								for (int xx = kix - grad; xx <= kix + grad; xx++) {
									if (xx < 0 || yy < 0 || zz < 0 || xx >= xsize || yy >= ysize || zz >= zsize) {
										continue;
									}
									int dist = (xx - kix) * (xx - kix) + (yy - kiy) * (yy - kiy) + (zz - kiz) * (zz - kiz);
									if (dist <= grad2) {
										voxelba[zz][yy * xsize + xx] = gap_val;
									}
								}
							}
						}
					}
				}
			}
			// Cleared so the next path is drawn on an empty image.
			Arrays.fill(bdata, (byte)0);
		}
		return paths;
	}

	/**
	 * Runs the xz, yz and xy passes. prog is returned unchanged.
	 */
	private double drawGuideGap(final double minx, final double maxx, final double miny, final double maxy, final double minz, final double maxz, final double off, final int grad, final int grad2, final short[][] voxelba, GeneralPath[] xz_pths, GeneralPath[] yz_pths, GeneralPath[] xy_pths, BufferedImage xz_slce, BufferedImage yz_slce, BufferedImage xy_slce, double prog, final double pstep, short gap_val) {
		int paths = 0;
		double drawx_off = 0;
		// Image sizes come from the xz_slice and yz_slice fields, not from the slice parameters.
		int bi_xs = xz_slice.getWidth();
		int bi_ys = yz_slice.getWidth();
		int bi_zs = xz_slice.getHeight();

		// Negative x would fall left of the image, so the xz paths are shifted right by -minx.
		drawx_off = (minx < 0) ? -minx : 0;
		paths += drawGuideGapPass(miny, maxy, xz_pths, xz_slce, drawx_off, minx, miny, minz, xsize, ysize, zsize, bi_zs, bi_xs, off, grad, grad2, voxelba, gap_val, 1);
		drawx_off = 0;
		paths += drawGuideGapPass(minx, maxx, yz_pths, yz_slce, drawx_off, minx, miny, minz, xsize, ysize, zsize, bi_zs, bi_ys, off, grad, grad2, voxelba, gap_val, 2);
		paths += drawGuideGapPass(minz, maxz, xy_pths, xy_slce, drawx_off, minx, miny, minz, xsize, ysize, zsize, bi_ys, bi_xs, off, grad, grad2, voxelba, gap_val, 0);

		RxLogWriter.LOG.debug("GuideCreation:drawGuideGap:drew gap paths:" + paths + ":for gap:" + grad + ":val:" + gap_val);
		return prog;

	}

	/**
	 * Widens pMin and pMax in place to include each implant's apex and its occlusal point. That
	 * point is pushed outward along the implant axis by the protrusion length. Generic crowns are
	 * skipped.
	 */
	private void extendBoundaryWithImplants(Point3f pMin, Point3f pMax) {
		HashMap<Integer, ImplantModel> implants = getVisibleImplants(false);
		if (implants == null || implants.isEmpty()) {
			return;
		}
		int imp = 0;
		for (int key : implants.keySet()) {
			ImplantModel overlay = implants.get(key);

			if (overlay.isGenericCrown()) {
				continue;
			}

			Vector3d apex = new Vector3d(overlay.getImplant().getImplant().getApicalX(),
					overlay.getImplant().getImplant().getApicalY(),
					overlay.getImplant().getImplant().getApicalZ());
			Vector3d top = new Vector3d(overlay.getImplant().getImplant().getOcclusalX(),
					overlay.getImplant().getImplant().getOcclusalY(),
					overlay.getImplant().getImplant().getOcclusalZ());

			//Calculate the protrusion length.
			double len = 0;
			// The sleeve length is used as it is, while the offset and the extra 5 are divided by
			// m_origPixelsize. Without a sleeve, the protrusion is 15 / m_origPixelsize, which is
			// 75 at a pixel size of 0.2.
			if (sleeveExistsForImplantModel(overlay)) {
				SleeveModel sleeveModel = overlay.getSleeveModel();
				len = sleeveModel.getRealLength();
				if (sleeveModel.getSleeve() != null) {
					len += sleeveModel.getSleeve().getImplantOffset() / m_origPixelsize;
				}
				len += 5 / m_origPixelsize;
			}
			else {
				len += 15 / m_origPixelsize;
			}

			Vector3d dir = new Vector3d(top);
			dir.sub(apex);
			dir.normalize();
			dir.scale(len);

			top.add(dir);

			pMin.x = (float)Math.min(pMin.x, apex.x);
			pMin.y = (float)Math.min(pMin.y, apex.y);
			pMin.z = (float)Math.min(pMin.z, apex.z);
			pMax.x = (float)Math.max(pMax.x, apex.x);
			pMax.y = (float)Math.max(pMax.y, apex.y);
			pMax.z = (float)Math.max(pMax.z, apex.z);
			pMin.x = (float)Math.min(pMin.x, top.x);
			pMin.y = (float)Math.min(pMin.y, top.y);
			pMin.z = (float)Math.min(pMin.z, top.z);
			pMax.x = (float)Math.max(pMax.x, top.x);
			pMax.y = (float)Math.max(pMax.y, top.y);
			pMax.z = (float)Math.max(pMax.z, top.z);
			imp++;
		}
	}
}
