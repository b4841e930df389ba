/*
 * Splits a voxel volume into three intensity classes with k-means, then lets the user damp or zero
 * voxels by class through a strength dialog. The first call to segmentThread labels the whole
 * volume and relabels it tile by tile in 40-voxel sub-cubes. It also fills the static offsets
 * slices with smoothed negative offsets of strong class-2 voxels from their mean, caches the
 * labels in m_ClassBuf and calls the controller's resetData. Later calls reuse the cached labels
 * and the classaves centres and open the dialog. Its previews rewrite three six-voxel slabs of the
 * live volume and restore them before each redraw, and OK rewrites every voxel through calcSeg and
 * getSegVal.
 */
package torrotor.ui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.ProgressMonitor;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.module.ImageController;
import torrotor.renderer.RayTracingPanel;

import ralradex.tools.RxLogWriter;

public class FilterVolume {

	/**
	 * One class label (0, 1 or 2) per voxel at index x + y*xs + z*xs*ys, kept once segmentThread
	 * finishes. While it is null, a call runs the full segmentation; after that, a call goes
	 * straight to the dialog.
	 */
	private byte[] m_ClassBuf = null;

	private final int classes = 3;
	/**
	 * Class centres in raw intensity units. They are shared by the k-means runs, calcSeg and
	 * getSegVal, which reads this field directly rather than its parameter.
	 */
	private int[] classaves = new int[classes];
	/**
	 * Half-width of each preview slab: the dialog touches offsets -3 to +2 around each chosen
	 * slice, which is six voxels.
	 */
	private static final int previewsize = 3;

	/**
	 * Set to the volume only while the strength dialog is open, so the dialog's inner methods can
	 * read and restore its slabs.
	 */
	private short[][] rdata;

	private Frame m_Frame;

	private VoxelCubeUI m_UI;
	private ImageController m_ImageController;
	
	/**
	 * Static and public: one row per z slice with xs*ys entries. After segmentation it holds the
	 * 5x5x5 box mean of (value minus avebone) for strong class-2 voxels below avebone, and zero
	 * elsewhere before smoothing.
	 */
	public static short[][] offsets;

	public FilterVolume(final VoxelCubeUI ui, final ImageController imageController, final Frame frame) {
		m_Frame = frame;
		m_UI = ui;
		m_ImageController = imageController;
	}

	/**
	 * Runs on the caller's thread and blocks it through the progress monitor and, on a cached
	 * call, the modal dialog. Cancelling at any checkpoint returns before m_ClassBuf is set, so
	 * the next call starts over from the histogram.
	 */
	public void segmentThread(final int selection) {
		final int xs = m_ImageController.getSizeX();
		final int ys = m_ImageController.getSizeY();
		final int zs = m_ImageController.getSizeZ();
		final int xys = (xs * ys);
		final short[][] data = m_ImageController.getData();

		int min = -1;
		int max = -1;
		int pmin = -1;
		int pmax = -1;
		int ppmin = -1;
		int ppmax = -1;
		// Percent denominator: the interior voxel count. The histogram counts every voxel, so the
		// running fraction can pass 1.0 before the scan ends.
		double c = (xs - 2) * (ys - 2) * (zs - 2);
		double pcnt = 0;
		double lowpcnt = 0.01;
		double highpcnt = 0.99;
		double llowpcnt = 0.001;
		double hhighpcnt = 0.999;

		final int[] classdists = new int[classes];
		final int[] classneighbs = new int[classes];
		final long[] classcnts = new long[classes];
		final long[] newclassaves = new long[classes];

		// Cached path: reuse the labels and the centres left in classaves by the earlier run, and
		// open the dialog straight away.
		if (m_ClassBuf != null) {
			calcSegResult(selection, classaves, zs, ys, xs, xys, data, null, m_ClassBuf);
			return;
		}

		// PUT UP PROGRESS MONITOR HERE
		final ProgressMonitor pm = new ProgressMonitor(m_UI,"Filtering Volume", "Note", 0, 100);
		pm.setMillisToDecideToPopup(0);
		pm.setMillisToPopup(0);
		pm.setProgress(1);

		RxLogWriter.LOG.debug("VoxelCubeUI:onSegment:creating ave copy");
		// tempbuf is the clamped working copy used by k-means, and later scratch space for
		// smoothing. tempbuf2 counts class-2 votes and tempbuf3 marks whole-volume class 1 (as 1)
		// and strong class 2 (as 2). All use the flat index x + y*xs + z*xys.
		short[] tempbuf = new short[xs * ys * zs];
		byte[] tempbuf2 = new byte[xs * ys * zs];
		byte[] tempbuf3 = new byte[xs * ys * zs];
		final byte[] classbuf = new byte[xs * ys * zs];

		RxLogWriter.LOG.debug("VoxelCubeUI:onSegment:calc histo");
		final int[] histo = new int[4096];
		int v = 0;
		int z = zs;
		while (--z >= 0) {
			int y = ys;
			while (--y >= 0) {
				final int yxs = y * xs;
				int x = xs;
				while (--x >= 0) {
					int va = data[z][x + yxs];
					// Treats the short as unsigned, so a negative stored value lands in the top
					// bin, 4095, after the clamp.
					va = va & 0xffff;
					if (va > 4095) {
						va = 4095;
					}
					histo[va]++;
				}
			}
		}

		if (pm.isCanceled()) {
			return;
		}
		pm.setProgress(5);

		// One pass over the 4096 bins finds the first and last used bins and the first bins where
		// the cumulative fraction passes 0.1%, 1%, 99% and 99.9%.
		int i = 0;
		while (i < (1 << 12)) {
			if ((histo[i] > 0) && (min < 0)) {
				min = i;
			}
			if (histo[i] > 0) {
				max = i;
			}
			pcnt += histo[i] / c;
			if ((pcnt > lowpcnt) && (pmin < 0)) {
				pmin = i;
			}
			if ((pcnt >= highpcnt) && (pmax < 0)) {
				pmax = i;
			}
			if ((pcnt > llowpcnt) && (ppmin < 0)) {
				ppmin = i;
			}
			if ((pcnt >= hhighpcnt) && (ppmax < 0)) {
				ppmax = i;
			}
			i++;
		}
		RxLogWriter.LOG.debug("VoxelCubeUI:onSegment:rawmin:" + min + ":ppmin:" + ppmin + ":pmin:" + pmin + ":rawmax:" + max + ":ppmax:" + ppmax + ":pmax:" + pmax);

		final int[] lookup = new int[4096];
		final double p = 4095.0 / pmax;
		i = 0;
		while (i < (1 << 12)) {
			int l = (int) (i * p);
			if (l > 4095) {
				l = 4095;
			}
			lookup[i] = l;
			i++;
		}

		// Only interior voxels are written, so tempbuf keeps a zero border. Zero voxels are
		// skipped by k-means, which keeps its neighbour reads at x±1, y±1 and z±1 inside the
		// array. Values above 2500 are stored as 2500.
		for (int z1 = 1; z1 < zs - 1; z1++) {
			for (int y = 1; y < ys - 1; y++) {
				final int ym1zm1 = (y - 1) * xs;
				final int ystzm1 = y * xs;
				final int yp1zm1 = (y + 1) * xs;
				final int ym1zst = (y - 1) * xs;
				final int ystzst = y * xs;
				final int yp1zst = (y + 1) * xs;
				final int ym1zp1 = (y - 1) * xs;
				final int ystzp1 = y * xs;
				final int yp1zp1 = (y + 1) * xs;
				for (int x = 1; x < xs - 1; x++) {
					final int xm1 = x - 1;
					final int xp1 = x + 1;
					final int vv = data[z1][x + ystzst];
					// clamp the working copy to 2500
					if (vv > 2500) {
						tempbuf[x + ystzst + z1 * xys] = (short)2500;
					} else {
						tempbuf[x + ystzst + z1 * xys] = (short)(vv);
					}
				}
			}
		}

		RxLogWriter.LOG.debug("VoxelCubeUI:onSegment:ave blur done");

		if (pm.isCanceled()) {
			return;
		}
		pm.setProgress(10);

		// Spreads centres from the percentile range; for three classes the step is half of pmax -
		// pmin. The fixed values assigned below are the ones the k-means starts from.
		final int step = (pmax - pmin) / ((classes - 1));
		int iniave = ppmin + (int) (30.0 / p);
		i = 0;
		while (i < classes) {
			final int l = (int) (iniave * p);
			classaves[i] = l;
			iniave += step;
			i++;
		}
		classaves[(classes - 1)] = (int) ((pmax - 1) * p);

		final int[] classavesold = new int[classaves.length];
		v = 0;
		while (v < classaves.length) {
			classavesold[v] = classaves[v];
			v++;
		}

		boolean ave = true;

		offsets = new short[zs][xs * ys];

		int changes = 0;
		int iters = 0;

		// Fixed starting centres for the whole-volume run; each sub-cube run restarts from the
		// same three values.
		classaves[0] = 100;
		classaves[1] = 1000;
		classaves[2] = 1900;
		
		// k-means classification over the whole volume
		int nonzeros = 0;
		// Repeats while more than 50 labels change, and stops after 5 passes unless more than 5000
		// changed, with a cap of 200 passes. The neighbour term (iters > 100) can only act in a
		// run that keeps changing more than 5000 labels for 100 passes.
		do {
			RxLogWriter.LOG.debug("VoxelCubeUI:onSegment:changes:" + changes + ":classaves:");
			for (int w = 0; w < classaves.length; w++) {
				RxLogWriter.LOG.debug(classaves[w] + ":");
				newclassaves[w] = 0;
				classcnts[w] = 0;
			}
			RxLogWriter.LOG.debug(".");

			changes = 0;
			final int class0ave = classaves[0];
			final int class1ave = classaves[1];
			final int class2ave = classaves[2];

			int val;
			int classguess = 0;
			int minclass = 0;
			for (z = 0; z < zs; z++) {
				final int ztxys = z * xys;
				final int zm1txys = ztxys - xys;
				final int zp1txys = ztxys + xys;
				for (int y = 0; y < ys; y++) {
					final int ystzst = (y * xs) + ztxys;
					for (int x = 0; x < xs; x++) {
						val = tempbuf[x + ystzst];
						// Zero voxels, including the whole border, are forced to class 0 and are
						// left out of the counts and the means.
						if (val == 0) {
							classbuf[x + ystzst] = (byte) 0;
						} else {
							nonzeros++;
							final int oldclass = classbuf[x + ystzst];
							int class0dist = class0ave - val;
							int class1dist = class1ave - val;
							int class2dist = class2ave - val;
							if (class0dist < 0) {
								class0dist = -class0dist;
							}
							if (class1dist < 0) {
								class1dist = -class1dist;
							}
							if (class2dist < 0) {
								class2dist = -class2dist;
							}
							classguess = 0;

							// classneighbs[i] counts opposite neighbour pairs that both carry
							// label i. The nine pairs are along x, y and z, and along both
							// diagonals in each of the xy, yz and xz planes, so a count is 0 to 9.
							if(iters > 100){
								for (i = 0; i < classes; i++) {
									classneighbs[i] = 0;

									if (classbuf[x + 1 + ystzst] == i && classbuf[x - 1 + ystzst] == i) {
										classneighbs[i]++;
									}
									if (classbuf[x + 1 + (y + 1) * xs + ztxys] == i && classbuf[x - 1 + (y - 1) * xs + ztxys] == i) {
										classneighbs[i]++;
									}
									if (classbuf[x - 1 + (y + 1) * xs + ztxys] == i && classbuf[x + 1 + (y - 1) * xs + ztxys] == i) {
										classneighbs[i]++;
									}
									if (classbuf[x + (y + 1) * xs + ztxys] == i && classbuf[x + (y - 1) * xs + ztxys] == i) {
										classneighbs[i]++;
									}
									if (classbuf[x + (y + 1) * xs + zp1txys] == i && classbuf[x + (y - 1) * xs + zm1txys] == i) {
										classneighbs[i]++;
									}
									if (classbuf[x + (y - 1) * xs + zp1txys] == i && classbuf[x + (y + 1) * xs + zm1txys] == i) {
										classneighbs[i]++;
									}
									if (classbuf[x + y * xs + zm1txys] == i && classbuf[x + y * xs + zp1txys] == i) {
										classneighbs[i]++;
									}
									if (classbuf[x + 1 + y * xs + zp1txys] == i && classbuf[x - 1 + y * xs + zm1txys] == i) {
										classneighbs[i]++;
									}
									if (classbuf[x - 1 + y * xs + zp1txys] == i && classbuf[x + 1 + y * xs + zm1txys] == i) {
										classneighbs[i]++;
									}								
								}
							}
							
							// Score is 100 minus the distance as a percent of 4095; each matching
							// neighbour pair adds 9. Example: centres 100 and 1000 with value 550
							// give distances 450 and 450, so the scores are equal.
							double probclass0 = ((100.0 - (class0dist * 100.0) / 4095.0));
							double probclass1 = ((100.0 - (class1dist * 100.0) / 4095.0));
							double probclass2 = ((100.0 - (class2dist * 100.0) / 4095.0));
							
							if(iters > 100){							
								probclass0 += (classneighbs[0] * 9);
								probclass1 += (classneighbs[1] * 9);
								probclass2 += (classneighbs[2] * 9);
							}
								
							// Only a strict maximum picks a class; on any tie classguess stays 0,
							// as in the 550 example.
							if((probclass0 > probclass1) && (probclass0 > probclass2)) classguess = 0;
							if((probclass1 > probclass0) && (probclass1 > probclass2)) classguess = 1;
							if((probclass2 > probclass0) && (probclass2 > probclass1)) classguess = 2;

							classcnts[classguess] += 1;
							newclassaves[classguess] += val;

							if (oldclass != classguess) {
								changes++;
								classbuf[x + ystzst] = (byte) classguess;
							}
						}
					}
				}
			}
	
			// Each centre becomes the integer mean of its voxels. A class that got no voxels keeps
			// its old centre.
			for (i = 0; i < classes; i++) {
				if (classcnts[i] > 0) {
					classaves[i] = (int) (newclassaves[i] / classcnts[i]);
				}
			}
			iters++;
			// nonzeros is not reset between passes, so this ends the loop only when the first pass
			// found no nonzero voxel.
			if (nonzeros == 0) {
				break;
			}
			if (pm.isCanceled()) {
				return;
			}
		} while ((changes > 50) && ((iters < 5) || ((changes > 5000) && (iters < 200))));

		// Uses the whole-volume labels: class 2 whose centre is above 1500 gets one vote in
		// tempbuf2 and a 2 in tempbuf3; class 1 gets a 1 in tempbuf3. Everything else stays 0.
		for (z = 0; z < zs; z++) {
			for (int y = 0; y < ys; y++) {
				final int ystzst = (y * xs) + (z * xys);
				final int yst = y * xs;
				for (int x = 0; x < xs; x++) {
					int val = classbuf[x + ystzst];
					int vv = classaves[val];
					if (val == 2 && vv > 1500) {
						tempbuf2[x + ystzst] = 1;
						tempbuf3[x + ystzst] = 2;
					} else if (val == 1) {
						tempbuf3[x + ystzst] = 1;
					}
  				}
			}
		}

		RxLogWriter.LOG.debug("whole volume k-means Done.");

		// The sub-cube runs below reuse classaves; the whole-volume centres are put back after
		// them, since the strength dialog damps the whole volume.
		final int[] wholeaves = classaves.clone();

		changes = 0;
		iters = 0;
		
		final int cubesize = 40;
		
		final int stoffh = 2 + cubesize;
		// With cubesize 40 this is 8, so the five passes start the tile grid at offsets 2, 10, 18,
		// 26 and 34.
		final int ststep = (stoffh - 2) / 5; 
		
		// repeat k-means on sub cubes with shifted start offsets
		for(int stoff = 2;stoff < stoffh;stoff += ststep){		

			final int voxels_in_sub_cube = cubesize * cubesize * cubesize;
			// 64000 / 200 = 320: a tile must hold more than 320 whole-volume class-2 voxels before
			// its vote counts.
			final int common_limit = voxels_in_sub_cube  / 200;
	
			// Only whole tiles are used: a tile starts only if it ends before size-1. Voxels near
			// the far faces, or in a volume under 43 voxels on an axis, get no tile vote.
			for (int zoff = stoff; zoff + cubesize < zs - 1; zoff += cubesize) {
				final int zmax = zoff + cubesize - 0;
				for (int yoff = stoff; yoff + cubesize < ys - 1; yoff += cubesize) {
					final int ymax = yoff + cubesize - 0;
					for (int xoff = stoff; xoff + cubesize < xs - 1; xoff += cubesize) {
						final int xmax = xoff + cubesize - 0;

						changes = 0;
						iters = 0;

						// Each tile restarts k-means from the fixed centres, but it writes into
						// the shared classbuf. The cached labels therefore end up as those from
						// the last pass whose tile covered each voxel, and the tile neighbour
						// reads can see labels outside the tile.
						classaves[0] = 100;
						classaves[1] = 1000;
						classaves[2] = 1900;
	
						nonzeros = 0;							
						do {
							RxLogWriter.LOG.debug("VoxelCubeUI:onSegment:changes:" + changes + ":classaves:");
							for (int w = 0; w < classaves.length; w++) {
								RxLogWriter.LOG.debug(classaves[w] + ":");
								newclassaves[w] = 0;
								classcnts[w] = 0;
							}
							RxLogWriter.LOG.debug(".");

							changes = 0;
							final int class0ave = classaves[0];
							final int class1ave = classaves[1];
							final int class2ave = classaves[2];

							int val;
							int classguess = 0;
							int minclass = 0;
							for (z = zoff; z < zmax; z++) {
								final int ztxys = z * xys;
								final int zm1txys = ztxys - xys;
								final int zp1txys = ztxys + xys;
								for (int y = yoff; y < ymax; y++) {
									final int ystzst = (y * xs) + ztxys;
									for (int x = xoff; x < xmax; x++) {
										val = tempbuf[x + ystzst];
										if (val == 0) {
											classbuf[x + ystzst] = (byte) 0;
										} else {
											nonzeros++;
											final int oldclass = classbuf[x + ystzst];
											int class0dist = class0ave - val;
											int class1dist = class1ave - val;
											int class2dist = class2ave - val;
											if (class0dist < 0) {
												class0dist = -class0dist;
											}
											if (class1dist < 0) {
												class1dist = -class1dist;
											}
											if (class2dist < 0) {
												class2dist = -class2dist;
											}
											classguess = 0;

											if(iters > 100){
												for (i = 0; i < classes; i++) {
													classneighbs[i] = 0;

													if (classbuf[x + 1 + ystzst] == i && classbuf[x - 1 + ystzst] == i) {
														classneighbs[i]++;
													}
													if (classbuf[x + 1 + (y + 1) * xs + ztxys] == i && classbuf[x - 1 + (y - 1) * xs + ztxys] == i) {
														classneighbs[i]++;
													}
													if (classbuf[x - 1 + (y + 1) * xs + ztxys] == i && classbuf[x + 1 + (y - 1) * xs + ztxys] == i) {
														classneighbs[i]++;
													}
													if (classbuf[x + (y + 1) * xs + ztxys] == i && classbuf[x + (y - 1) * xs + ztxys] == i) {
														classneighbs[i]++;
													}
													if (classbuf[x + (y + 1) * xs + zp1txys] == i && classbuf[x + (y - 1) * xs + zm1txys] == i) {
														classneighbs[i]++;
													}
													if (classbuf[x + (y - 1) * xs + zp1txys] == i && classbuf[x + (y + 1) * xs + zm1txys] == i) {
														classneighbs[i]++;
													}
													if (classbuf[x + y * xs + zm1txys] == i && classbuf[x + y * xs + zp1txys] == i) {
														classneighbs[i]++;
													}
													if (classbuf[x + 1 + y * xs + zp1txys] == i && classbuf[x - 1 + y * xs + zm1txys] == i) {
														classneighbs[i]++;
													}
													if (classbuf[x - 1 + y * xs + zp1txys] == i && classbuf[x + 1 + y * xs + zm1txys] == i) {
														classneighbs[i]++;
													}								
												}
											}
												
											double probclass0 = ((100.0 - (class0dist * 100.0) / 4095.0));
											double probclass1 = ((100.0 - (class1dist * 100.0) / 4095.0));
											double probclass2 = ((100.0 - (class2dist * 100.0) / 4095.0));

											if(iters > 100){
												probclass0 += (classneighbs[0] * 9);
												probclass1 += (classneighbs[1] * 9);
												probclass2 += (classneighbs[2] * 9);
											}
													
											if((probclass0 > probclass1) && (probclass0 > probclass2)) classguess = 0;
											if((probclass1 > probclass0) && (probclass1 > probclass2)) classguess = 1;
											if((probclass2 > probclass0) && (probclass2 > probclass1)) classguess = 2;
	
											classcnts[classguess] += 1;
											newclassaves[classguess] += val;
	
											if (oldclass != classguess) {
												changes++;
												classbuf[x + ystzst] = (byte) classguess;
											}
										}
									}
								}
							}
							for (i = 0; i < classes; i++) {
								if (classcnts[i] > 0) {
									classaves[i] = (int) (newclassaves[i] / classcnts[i]);
								}
							}
							iters++;
							if (nonzeros == 0) {
								break;
							}
							if (pm.isCanceled()) {
								return;
							}
						} while ((changes > 50) && ((iters < 5) || ((changes > 5000) && (iters < 200))));

						pm.setNote("ZOFF:" + zoff + "/" + zs);

						// tempuh2 counts the tile's voxels marked strong class 2 by the
						// whole-volume run, and tempuh counts how many of those the tile run also
						// labels 2.
						int tempuh = 0;
						int tempuh2 = 0;

						for (z = zoff; z < zmax; z++) {
							for (int y = yoff; y < ymax; y++) {
								final int ystzst = (y * xs) + (z * xys);
								final int yst = y * xs;
								for (int x = xoff; x < xmax; x++) {
									int val = classbuf[x + ystzst];
									if (tempbuf3[x + ystzst] == 2) {
										tempuh2++;
										if (val == 2) {
											tempuh++;
										}
									}
	
								}
							}
						}

						// Agreement as a whole percent. Example: 300 of 400 gives 75, which passes
						// the 50 threshold; a tile with 320 or fewer marked voxels scores 0 and
						// never passes.
						int tempuper = tempuh2 > common_limit ? ((tempuh * 100) / tempuh2) : 0;

						RxLogWriter.LOG.debug("TEMPUH:" + tempuh + "/" + tempuh2 + " - " + tempuper);

						final boolean tempu_pass = tempuper > 50;
					
						for (z = zoff; z < zmax; z++) {
							for (int y = yoff; y < ymax; y++) {
								final int ystzst = (y * xs) + (z * xys);
								final int yst = y * xs;
								for (int x = xoff; x < xmax; x++) {
									int val = classbuf[x + ystzst];
									// A passing tile adds one vote to every voxel it labels 2,
									// including voxels the whole-volume run did not mark. A voxel
									// can gather at most 1 + 5 votes.
									if (val == 2 && tempu_pass ) {
										tempbuf2[x + ystzst]++;
									}
								}
							}
						}

						RxLogWriter.LOG.debug("k-means Done.");
					}
				}
			}
		}
		// Puts the whole-volume centres back, since the dialog works on the whole volume.
		System.arraycopy(wholeaves, 0, classaves, 0, classes);

		long avebonesum = 0;
		long avebonec = 0;
		long avesoftsum = 0;
		long avesoftc = 0;
		for (z = 0; z < zs; z++) {
			final int low = (xys * (z + 0));
			final int high = (xys * (z + 1));
			i = low;
			int j = 0;
			while (i < high) {
				// Needs two or more votes. Example: whole-volume mark plus one passing tile gives
				// 2, and two passing tiles alone also give 2. Voxels with tempbuf3 == 1 that are
				// below that count go into the other mean.
				if(tempbuf2[i] > 1){
					avebonesum += data[z][j];
					avebonec++;
				} else if(tempbuf3[i] == 1){
					avesoftsum += data[z][j];
					avesoftc++;
				}
				i++;
				j++;
			}
		}
		// Integer mean of raw values. A zero count on either side makes the long division throw
		// ArithmeticException.
		final int avebone = (int)(avebonesum / avebonec);

		final int avesoft = (int)(avesoftsum / avesoftc);

		RxLogWriter.LOG.debug("AVEBONE:" + avebone);
		RxLogWriter.LOG.debug("AVESOFT:" + avesoft);

		for (z = 0; z < zs; z++) {
			final int low = (xys * (z + 0));
			final int high = (xys * (z + 1));
			i = low;
			int j = 0;
			while (i < high) {
				// Only voxels with two or more votes that are below the mean get an offset, and it
				// is negative. Example: 1200 with avebone 1500 stores -300.
				if(tempbuf2[i] > 1){
					int dd = data[z][j] - avebone;
					if(dd < 0){	
						offsets[z][j] = (short)(dd);
					}
				}
				i++;
				j++;
			}
		}
		
		// Box mean over (2*smo+1) per axis, 5x5x5 here, clipped at the faces. A corner averages
		// 3x3x3 = 27 entries and an inner voxel averages 125.
		final int smo = 2;
		int nei = 5;
	
		RxLogWriter.LOG.debug("Smoothing start:" + nei + "x" + nei + "x" + nei);
		for (z = 0; z < zs; z++) {
			
			int zzstart = (z - smo);
			if (zzstart < 0) {
				zzstart = 0;
			}
			
			int zzstop = (z + smo + 1);
			if (zzstop > zs) {
				zzstop = zs;
			}
			
			for (int y = 0; y < ys; y++) {
				
				int yystart = (y - smo);
				if (yystart < 0) {
					yystart = 0;
				}
				
				int yystop = (y + smo + 1);
				if (yystop > ys) {
					yystop = ys;
				}
				
				for (int x = 0; x < xs; x++) {

					int xxstart = (x - smo);
					if (xxstart < 0) {
						xxstart = 0;
					}
					
					int xxstop = (x + smo + 1);
					if (xxstop > xs) {
						xxstop = xs;
					}
					
					int aves = 0;
					int avec = 0;
					final int i2 = ((xys * z) + (y * xs) + x);
					int zz = zzstart;
					while (zz < zzstop) {
						int yy = yystart;
						while (yy < yystop) {
							final int yyxs = (yy * xs);
							int xx = xxstart;
							while (xx < xxstop) {
								aves += offsets[zz][yyxs + xx];
								avec++;
								xx++;
							}
							yy++;
						}
						zz++;
					}
					// Results go into tempbuf, not offsets, so each mean reads only unsmoothed
					// offsets. Integer division truncates toward zero, so -7/27 gives 0.
					tempbuf[i2] = (short) (aves / avec);
				}
			}
		}
		RxLogWriter.LOG.debug("Smoothing stop1");
								
		// Copies the smoothed values back into offsets once every mean has been taken.
		for (z = 0; z < zs; z++) {
			for (int y = 0; y < ys; y++) {
				for (int x = 0; x < xs; x++) {
					final int i2 = ((xys * z) + (y * xs) + x);
					offsets[z][(y * xs) + x] = tempbuf[i2];
				}
			}
		}
		RxLogWriter.LOG.debug("Smoothing stop2");

		tempbuf = null;

		// Stored only after every step has finished, so a cancelled run leaves the cache empty.
		m_ClassBuf = classbuf;

		pm.setProgress(100);

		final int bet = (classaves[1] - classaves[0]) / 2;
		final int bet2 = classaves[0] + bet;
		
		RayTracingPanel rayTracingPanel = m_UI.m_Img3DModule.getRayTracingPanel();
		if (rayTracingPanel != null) {
			rayTracingPanel.setThresholdMarked(false);
		}
		
		// The filtered volume is not shown on this call; the dialog only opens on the next call,
		// through the cached path.
		m_UI.getController().resetData(m_UI.getUIKey());

		return;
	}

	/**
	 * Opens a modal dialog, and rdata points at the volume only while the dialog is showing.
	 * segbuf is passed on to calcSeg; when it is null and counts are needed, one is allocated.
	 */
	private void calcSegResult(final int selection, final int classaves[], final int zs, final int ys, final int xs, final int xys, final short[][] data, final short[] segbuf, final byte[] classbuf) {

		rdata = data;

		// Modal dialog that previews the filter on three slabs and applies it to the whole volume
		// on OK. It captures selection, the sizes, classbuf and segbuf from the enclosing call.
		class StrengthDialog extends RxDialog {

			short zslice[], yslice[], xslice[];

			int strength = 10;

			int zsl,  ysl,  xsl;

			JLabel slabel;

			boolean dodrop = false;

			public StrengthDialog(final Frame frame) {
				super(frame, "Set Strength", true, true);

				// The disconnected-voxel option exists only for selection 4; for any other
				// selection dodrop stays false.
				if (selection == 4) {
					final JCheckBox box = new JCheckBox("Remove Disconnected Voxels");
					box.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(final ActionEvent e) {
							dodrop = box.isSelected();
							preview();
						}
					});
					add(box);
				}

				// Strength runs from 1 to 20. At 1 getSegVal returns every voxel unchanged, and at
				// 20 selection 4 zeroes classes 0 and 1.
				final JSlider strengthSlider = new JSlider(JSlider.HORIZONTAL, 1, 20, strength);
				strengthSlider.setAlignmentX(0.0f);
				strengthSlider.setAlignmentY(0.0f);
				strengthSlider.addChangeListener(new ChangeListener() {
					@Override
					public void stateChanged(final ChangeEvent e) {
						strength = strengthSlider.getValue();
						slabel.setText(strength + "");
						preview();
					}
				});
				add(strengthSlider);

				final JPanel panel = PanelFactory.createEmptyPanel(0);
				panel.add(new JLabel("Off"));
				panel.add(Box.createHorizontalGlue());
				slabel = new JLabel(strength + "");
				panel.add(slabel);
				panel.add(Box.createHorizontalGlue());
				panel.add(new JLabel("Full"));
				add(panel);
				addOkCancelPanel();
				pack();

				// backups of the preview slabs so they can be restored
				zslice = new short[ys * xs * 6];
				yslice = new short[zs * xs * 6];
				xslice = new short[ys * zs * 6];

				m_UI.getOrientation().resetView(true);

				xsl = m_UI.getSlice(CubeOrientation.DIR_X);

				ysl = m_UI.getSlice(CubeOrientation.DIR_Y);

				zsl = m_UI.getSlice(CubeOrientation.DIR_Z);
				// The slab centres are clamped to [3, size-3], so the offsets -3..+2 stay inside
				// the volume. A volume under 6 voxels on an axis cannot satisfy both bounds.
				if (xsl < previewsize) {
					xsl = previewsize;
				}
				if (ysl < previewsize) {
					ysl = previewsize;
				}
				if (zsl < previewsize) {
					zsl = previewsize;
				}
				if (xsl > xs - previewsize) {
					xsl = xs - previewsize;
				}
				if (ysl > ys - previewsize) {
					ysl = ys - previewsize;
				}
				if (zsl > zs - previewsize) {
					zsl = zs - previewsize;
				}
				// Backups are taken before any preview runs, so they hold the original values.
				// Each slab is stored in the same loop order that revert reads it back.
				int pos = 0;
				for (int z = 0; z < zs; z++) {
					for (int y = 0; y < ys; y++) {
						for (int x = -previewsize; x < previewsize; x++) {
							xslice[pos++] = rdata[z][xsl + x + y * xs];
						}
					}
				}

				pos = 0;
				for (int z = 0; z < zs; z++) {
					for (int y = -previewsize; y < previewsize; y++) {
						for (int x = 0; x < xs; x++) {
							yslice[pos++] = rdata[z][x + (ysl + y) * xs];
						}
					}
				}

				pos = 0;
				for (int z = -previewsize; z < previewsize; z++) {
					for (int y = 0; y < ys; y++) {
						for (int x = 0; x < xs; x++) {
							zslice[pos++] = rdata[zsl + z][x + y * xs];
						}
					}
				}

				RxLogWriter.LOG.debug("xsl:" + xsl + ":ysl:" + ysl + ":zsl:" + zsl);

				preview();
			}

			/**
			 * Applies the full-volume filter and closes; this returns from the modal setVisible
			 * call in calcSegResult.
			 */
			@Override
			public void onOK() {
				calc();
				this.setVisible(false);
			}

			/**
			 * Restores the slabs, so the volume ends as it was before the dialog opened.
			 */
			@Override
			public void onCancel() {
				revert();
				this.setVisible(false);
			}

			@Override
			protected int getHelpCode() {
				return 0;
			}

			/**
			 * Writes the x slab, then the y slab, then the z slab. Overlapping voxels get the same
			 * original value from each backup, so the order does not matter.
			 */
			private void revert() {
				int pos = 0;
				for (int z = 0; z < zs; z++) {
					for (int y = 0; y < ys; y++) {
						for (int x = -previewsize; x < previewsize; x++) {
							rdata[z][xsl + x + y * xs] = xslice[pos++];
						}
					}
				}
				pos = 0;
				for (int z = 0; z < zs; z++) {
					for (int y = -previewsize; y < previewsize; y++) {
						for (int x = 0; x < xs; x++) {
							rdata[z][x + (ysl + y) * xs] = yslice[pos++];
						}
					}
				}
				pos = 0;
				for (int z = -previewsize; z < previewsize; z++) {
					for (int y = 0; y < ys; y++) {
						for (int x = 0; x < xs; x++) {
							rdata[zsl + z][x + y * xs] = zslice[pos++];
						}
					}
				}
			}

			/**
			 * Each preview starts from the original slabs, so moving the slider does not stack
			 * filters.
			 */
			private void preview() {
				RxLogWriter.LOG.debug("preview");
				revert();
				calcSeg(selection, classaves, zs, ys, xs, xys, rdata, segbuf, classbuf, xsl, ysl, zsl, strength, dodrop);
			}

			/**
			 * Restores the preview slabs, then filters the whole volume. A count buffer is
			 * allocated only when dropping is on and none was passed in, and calcSeg needs one in
			 * that case.
			 */
			private void calc() {
				RxLogWriter.LOG.debug("calc");
				revert();
				calcSeg(selection, classaves, zs, ys, xs, xys, rdata, (segbuf == null && dodrop) ? new short[xys * zs] : segbuf, classbuf, -1, -1, -1, strength, dodrop);
			}

		}

		// Blocks until OK or Cancel hides the dialog; the constructor has already drawn the first
		// preview.
		final StrengthDialog sd = new StrengthDialog(m_Frame);
		sd.setVisible(true);

		// Clears the reference once the dialog has closed.
		rdata = null;
	}

	/**
	 * Writes getSegVal results into data in place. A slab centre of -1 selects the full-volume
	 * pass; any value 0 or above limits the work to the three preview slabs. segbuf must be
	 * non-null in full mode when selection is 4 and dodrop is set.
	 */
	private void calcSeg(final int selection, final int classaves[], final int zs, final int ys, final int xs, final int xys, final short[][] data, final short[] segbuf, final byte[] classbuf, final int xsl, final int ysl, final int zsl, final int strength, final boolean dodrop) {
		RxLogWriter.LOG.debug("calcSeg:xsl:" + xsl + ":ysl:" + ysl + ":zsl:" + zsl);
		// Half the gap between the class-1 and class-2 centres; getSegVal measures how far a voxel
		// sits above class 1 in this unit. Example: 1000 and 1800 give 400.
		final int dist = (classaves[2] - classaves[1]) / 2;
		// Preview pass over the x slab. Across the three passes, voxels on the lines where two
		// preview planes meet (for example x = xsl with y = ysl) are never filtered.
		if (xsl >= 0) { // // Single Slices
			int z = 0;
			while (z < zs) {
				// In preview the drop test reads classbuf and zeros the voxel at once; isInterior
				// keeps the ten neighbour reads inside the volume.
				if (z != zsl) {
					for (int y = 0; y < ys; y++) {
						if (y != ysl) {
							final int yoffset = y * xs;
							for (int x = -previewsize; x < previewsize; x++) {
								final int offset = (xsl + x) + yoffset;
								data[z][offset] = getSegVal(selection, classbuf[offset + z * xys], data[z][offset], dist, strength);
								// Counts class-2 labels among the eight in-plane neighbours and
								// the voxels directly above and below. An interior voxel with
								// none is zeroed.
								if (selection == 4 && dodrop && isInterior(xsl + x, y, z, xs, ys, zs)) {
									int nn = 0;
									if (classbuf[offset - 1 + z * xys] == 2) {
										nn++;
									}
									if (classbuf[offset + 1 + z * xys] == 2) {
										nn++;
									}
									if (classbuf[offset - xs + z * xys] == 2) {
										nn++;
									}
									if (classbuf[offset - xs - 1 + z * xys] == 2) {
										nn++;
									}
									if (classbuf[offset - xs + 1 + z * xys] == 2) {
										nn++;
									}
									if (classbuf[offset + xs + z * xys] == 2) {									
										nn++;
									}
									if (classbuf[offset + xs - 1 + z * xys] == 2) {
										nn++;
									}
									if (classbuf[offset + xs + 1 + z * xys] == 2) {
										nn++;
									}
									if (classbuf[offset + xys + z * xys] == 2) {
										nn++;
									}
									if (classbuf[offset - xys + z * xys] == 2) {
										nn++;
									}
									if (nn == 0) {
										data[z][offset] = 0;
									}
								}								
							}
						}
					}
				}
				z++;	
			}
			// Preview pass over the y slab, skipping the plane z = zsl and the column x = xsl.
			z = 0;
			while (z < zs) {
				if (z != zsl) {
					for (int y = -previewsize; y < previewsize; y++) {
						final int yoffset = (ysl + y) * xs;
						for (int x = 0; x < xs; x++) {
							if (x != xsl) {
								final int offset = x + yoffset;
								data[z][offset] = getSegVal(selection, classbuf[offset + z * xys], data[z][offset], dist, strength);
								if (selection == 4 && dodrop && isInterior(x, ysl + y, z, xs, ys, zs)) {
									int nn = 0;
									if (classbuf[offset - 1 + z * xys] == 2) {
										nn++;
									}
									if (classbuf[offset + 1 + z * xys] == 2) {
										nn++;
									}
									if (classbuf[offset - xs + z * xys] == 2) {
										nn++;
									}
									if (classbuf[offset - xs - 1 + z * xys] == 2) {
										nn++;
									}
									if (classbuf[offset - xs + 1 + z * xys] == 2) {
										nn++;
									}
									if (classbuf[offset + xs + z * xys] == 2) {
										nn++;
									}
									if (classbuf[offset + xs - 1 + z * xys] == 2) {
										nn++;
									}
									if (classbuf[offset + xs + 1 + z * xys] == 2) {
										nn++;
									}
									if (classbuf[offset + xys + z * xys] == 2) {
										nn++;
									}
									if (classbuf[offset - xys + z * xys] == 2) {
										nn++;
									}
									if (nn == 0) {
										data[z][offset] = 0;
									}									
								}
							}
						}
					}
				}
				z++;
			}	
			// Preview pass over the z slab, skipping the row y = ysl and the column x = xsl.
			z = -previewsize;
			while (z < previewsize) {
				for (int y = 0; y < ys; y++) {
					if (y != ysl) {
						final int yoffset = y * xs;
						for (int x = 0; x < xs; x++) {
							if (x != xsl) {
								final int offset = x + yoffset;
								data[zsl + z][offset] = getSegVal(selection, classbuf[offset + (zsl + z) * xys], data[zsl + z][offset], dist, strength);
								if (selection == 4 && dodrop && isInterior(x, y, zsl + z, xs, ys, zs)) {
									int nn = 0;
									if (classbuf[offset - 1 + (zsl + z) * xys] == 2) {
										nn++;
									}
									if (classbuf[offset + 1 + (zsl + z) * xys] == 2) {
										nn++;
									}
									if (classbuf[offset - xs + (zsl + z) * xys] == 2) {
										nn++;
									}
									if (classbuf[offset - xs - 1 + (zsl + z) * xys] == 2) {
										nn++;
									}
									if (classbuf[offset - xs + 1 + (zsl + z) * xys] == 2) {
										nn++;
									}
									if (classbuf[offset + xs + (zsl + z) * xys] == 2) {
										nn++;
									}
									if (classbuf[offset + xs - 1 + (zsl + z) * xys] == 2) {
										nn++;
									}
									if (classbuf[offset + xs + 1 + (zsl + z) * xys] == 2) {
										nn++;
									}
									if (classbuf[offset + xys + (zsl + z) * xys] == 2) {
										nn++;
									}
									if (classbuf[offset - xys + (zsl + z) * xys] == 2) {
										nn++;
									}
									if (nn == 0) {
										data[zsl + z][offset] = 0;
									}																												
								}
							}
						}
					}
				}
				z++;
			}
			return;
		} // // full three dimensional filtering
		// Full mode zeros the six faces first, then filters only interior voxels, so the neighbour
		// reads below stay in range.
		for (int y = 0; y < ys; y++) {
			for (int x = 0; x < xs; x++) {
				data[zs - 1][x + y * xs] = 0;
				data[0][x + y * xs] = 0;
			}
		}
		int z1 = 1;
		while (z1 < (zs - 1)) {
			for (int x = 0; x < xs; x++) {
				data[z1][x] = 0;
				data[z1][x + (ys - 1) * xs] = 0;
			}
			for (int y = 1; y < (ys - 1); y++) {
				data[z1][0 + y * xs] = 0;
				data[z1][(xs - 1) + y * xs] = 0;
				for (int x = 1; x < (xs - 1); x++) {
					final int offset = x + y * xs;
					int curclass = classbuf[offset + z1 * xys];
					data[z1][offset] = getSegVal(selection, curclass, data[z1][offset], dist, strength);
					// The count uses classbuf, not data, so storing it and dropping afterwards
					// gives the same result as dropping at once. The voxel's own label is not
					// counted.
					if (selection == 4 && dodrop) {				
						int nn = 0;
						if (classbuf[offset - 1 + z1 * xys] == 2) {
							nn++;
						}
						if (classbuf[offset + 1 + z1 * xys] == 2) {
							nn++;
						}
						if (classbuf[offset - xs + z1 * xys] == 2) {
							nn++;
						}
						if (classbuf[offset - xs - 1 + z1 * xys] == 2) {
							nn++;
						}
						if (classbuf[offset - xs + 1 + z1 * xys] == 2) {
							nn++;
						}
						if (classbuf[offset + xs + z1 * xys] == 2) {
							nn++;
						}
						if (classbuf[offset + xs - 1 + z1 * xys] == 2) {
							nn++;
						}
						if (classbuf[offset + xs + 1 + z1 * xys] == 2) {
							nn++;
						}
						if (classbuf[offset + xys + z1 * xys] == 2) {
							nn++;
						}
						if (classbuf[offset - xys + z1 * xys] == 2) {
							nn++;
						}
						segbuf[offset + z1 * xys] = (short) nn;						
					}								
				}
			}
			z1++;			
		}
		// Interior voxels with no class-2 label among their ten neighbours are zeroed; drops is
		// only logged.
		if (dodrop) {
			int drops = 0;
			for (int z = 1;z < (zs - 1); z++) {
				for (int y = 1;y < (ys - 1); y++) {
					for (int x = 1;x < (xs - 1); x++) {
						if (segbuf[x + y * xs + z * xys] == 0) {
							data[z][x + y * xs] = 0;	
							drops++;
						}	
					}
				}
			}	
			RxLogWriter.LOG.debug("drops:" + drops);
		}							
	}

	/**
	 * True only when all three coordinates are at least one voxel from every face.
	 */
	private static boolean isInterior(final int x, final int y, final int z, final int xs, final int ys, final int zs) {
		return x > 0 && x < xs - 1 && y > 0 && y < ys - 1 && z > 0 && z < zs - 1;
	}

	/**
	 * Class-2 voxels always keep their value. Classes 0 and 1 change only when strength is above
	 * 1, and the result depends on how far the value sits above the class-1 centre in permille of
	 * dist.
	 */
	private short getSegVal(final int selection, final int curclass, final int curdata, final int dist, final int strength) {

		int cdist, sata, sug;
		switch (selection) {

		case 4:
			if (curclass == 0 || curclass == 1) {
				if (strength > 1) {
					if (strength >= 20) {
						return (short) 0;
					}
					// cdist above 0 means the value is above the class-1 centre. Zero or below
					// takes the else branch, which scales the value down or zeroes it.
					cdist = curdata - classaves[1];
					if (cdist > 0) {
						// Permille of the half-gap. Example: value 1200, centre 1000, dist 400
						// gives 500. At 1000 or more, the value is returned unchanged through the
						// final return.
						sata = (1000 * cdist) / dist;
						if (sata < 1000) {
							sug = (sata * curdata) / 1000;
							// Example with sug = 500*1200/1000 = 600: strength 10 gives 600 and
							// strength 15 gives 600*5/10 = 300. Strength 5 blends to (6*1200 +
							// 4*600)/10 = 960.
							if (strength >= 10) {
								sug = (sug * (20 - strength)) / 10;
							} else {
								sug = ((11 - strength) * curdata + (strength - 1) * sug) / 10;
							}
							return (short) sug;
						}
					} else {
						if (strength >= 10) {
							return (short) 0;
						}
						// Below strength 10 the value shrinks linearly: strength 5 keeps 6/10 of
						// it, and strength 2 keeps 9/10.
						return (short) ((11 - strength) * curdata / 10);
					}
				}
			}
			return (short) curdata;

		// Any other selection pulls classes 0 and 1 toward their own centre. At strength 20 this
		// is (value + 19*centre)/20.
		default:
			if (curclass == 0 || curclass == 1) {
				if (strength > 1) {
					sug = (((21 - strength) * curdata) + ((strength - 1) * classaves[curclass])) / 20;
					cdist = curdata - classaves[1];
					if (cdist > 0) {
						sata = (1000 * cdist) / dist;
						if (sata >= 1000) {
							return (short) curdata;
						}
						// Voxels above the class-1 centre are blended back toward the raw value by
						// sata permille. Example: value 1200, centre 1000, dist 400, strength 11
						// gives sug 1100 and sata 500, so the result is 1150.
						sug = ((1000 - sata) * sug + sata * curdata) / 1000;
					}
					return (short) sug;
				}
			}
			return (short) curdata;
		}
	}
}
