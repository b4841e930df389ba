package torrotor.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import javax.swing.JCheckBox;
import javax.vecmath.Point2i;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import belsatec.implant.ModelChangeListener;
import ralradex.tools.RxLogWriter;

public class GuideCreation implements IDrawListener, ModelChangeListener {
	JCheckBox autoTrim;

	private void cutAlongEdges(int trace_x, int trace_y, byte[] silhouette, BufferedImage silhouette_i,
			Vector3d[][] hit_normals, Point3d[][] hit_pointsD, double unit_x, double unit_y, double unit_z, double rad,
			short[][] voxelb, short[][] voxelba, short[][] voxelbaf) {
		// Find the edge pixels.
		// Get the edge hits as "Point2i" list.
		ArrayList<Point2i> edge_points = new ArrayList<>(2000);
		boolean[] edge_pixels = new boolean[trace_y * trace_x];
		byte[] edge_pic = new byte[(trace_y) * (trace_x)];
		for (int y = 0; y < trace_y; y++) {
			// Clearing the one-pixel frame makes seen pixels next to the image border count as
			// edges, so contours close there.
			if (y == 0 || y == trace_y - 1) {
				for (int x = 0; x < trace_x; x++) {
					// Clear the border to get good edge detection.
					silhouette[y * trace_x + x] = 0;
				}
			} else {
				silhouette[y * trace_x + 0] = 0;
				silhouette[y * trace_x + trace_x - 1] = 0;
			}

		}

		int noedge = 0;
		for (int y = 0; y < trace_y; y++) {
			for (int x = 0; x < trace_x; x++) {
				int v = silhouette[y * trace_x + x] & 0x0ff;
				if (v == 192) {
					// edge_pic marks every seen pixel, not only edge pixels, so the contours
					// follow the boundary of the seen region.
					edge_pic[y * trace_x + x] = (byte) 255;

					boolean edge = false;
					for (int yy = y - 1; yy <= y + 1; yy++) {
						for (int xx = x - 1; xx <= x + 1; xx++) {
							if (yy >= 0 && xx >= 0 && yy < trace_y && xx < trace_x) {
								int cv = silhouette[yy * trace_x + xx] & 0x0ff;
								if (cv != 192) {
									// Edge pixel only if an unseen pixel is next to it.
									edge = true;
									break;
								}
							}
						}
					}
					if (edge) {
						edge_pixels[y * trace_x + x] = true;
						edge_points.add(new Point2i(x, y));
					} else
						noedge++;
				}
			}
		}
		// Mark edge pixels black.
		for (int x = 0; x < silhouette.length; x++) {
			if (edge_pixels[x])
				silhouette[x] = 0;
			else
				silhouette[x] = (byte) 255;
		}

		MarchingSquares ms = new MarchingSquares(edge_pic, 128, trace_x, trace_y);
		GeneralPath gp = ms.generate();

		Arrays.fill(silhouette, (byte) 0);
		Graphics2D g22 = silhouette_i.createGraphics();

		g22.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g22.setColor(Color.DARK_GRAY);
		g22.draw(gp);
		g22.dispose();
		// Convert Marching Squared General Path to ArrayList<Point2i>
		LinkedList<ArrayList<Point2i>> eps = new LinkedList<>();
		PathIterator pi = gp.getPathIterator(null);
		ArrayList<Point2i> ep = new ArrayList<>(2000);
		double[] coords = new double[6];
		int p_ind = 0;
		final int MIN_PATH_LEN=20;
		int last_move=0;
		// The body runs before isDone is checked, so gp must have at least one segment.
		do {

			int type = pi.currentSegment(coords);
			if (type == PathIterator.SEG_MOVETO) {
				RxLogWriter.LOG.debug("MOVE TO:" + coords[0] + ":" + coords[1] + ":" + p_ind);
				// Short edge loops are thrown away instead of being cut.
				if (p_ind-last_move>MIN_PATH_LEN) {
					eps.add(ep);
					RxLogWriter.LOG.debug("Contour added:" + (p_ind-last_move) + "/" + ep.size());				
				} else
					RxLogWriter.LOG.debug("Too short contour discarded:" + (p_ind-last_move));
				
				last_move=p_ind;
				ep = new ArrayList<>();
			}
			// SEG_CLOSE writes no coordinates, so a close adds the previous point again.
			// Coordinates are truncated to whole pixels.
			ep.add(new Point2i((int) coords[0], (int) coords[1]));
			p_ind++;
			pi.next();
		} while (! pi.isDone());
	
		if (ep.size()>MIN_PATH_LEN) {
			eps.add(ep);
			RxLogWriter.LOG.debug("Contour added:" + ep.size());				
		} else
			RxLogWriter.LOG.debug("Too short contour discarded:" + ep.size());

		LinkedList<Area> areas = new LinkedList<>();
		ArrayList<GeneralPath> geepees = new ArrayList<>();

		for (ArrayList<Point2i> co : eps) {
			GeneralPath ap = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
			ap.moveTo(co.get(0).x, co.get(0).y);
			for (int i = 1; i < co.size(); i++) {
				ap.lineTo(co.get(i).x, co.get(i).y);
			}
			ap.closePath();
			geepees.add(ap);
			ap = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
			ap.moveTo(co.get(0).x, co.get(0).y);
			for (int i = 1; i < co.size(); i++) {
				ap.lineTo(co.get(i).x, co.get(i).y);
			}
			ap.closePath();
			areas.add(new Area(ap));
		}

		boolean[] intersecters = new boolean[areas.size()];
		int areac = 0;
		for (Area area : areas) {
			boolean intersects = false;
			int areac2 = 0;
			for (Area area2 : areas) {
				if (area2 != area) {
					// geepees.get(areac2) is the outline of area2 itself, so t equals area2 and
					// the test becomes: the bounding box of area lies inside the bounding box of
					// another contour.
					Area t = new Area(geepees.get(areac2));
					t.intersect(area2);
					if (! t.getBounds().isEmpty()) {
						Rectangle r1 = t.getBounds();
						Rectangle r2 = area.getBounds();
						if (r1.contains(r2)) {
							intersects = true;
							RxLogWriter.LOG.debug("area intersects with another area and is contained within that area:"
									+ areac2 + ":" + areac);

							break;
						} else
							System.out.println("non equal bounding boxes:" + areac2 + ":" + r1 + ":" + areac + ":" + r2);
					}
				}
				areac2++;
			}
			if (intersects)
				intersecters[areac] = true;
			areac++;
		}
		int keep_area_count = 0;
		// These are contours not nested in another. More than one turns on the no-go limit below.
		for (boolean i : intersecters)
			if (! i)
				keep_area_count++;
		
		RxLogWriter.LOG.debug("keep area count:" + keep_area_count);

		RxLogWriter.LOG.debug("Found edge loops:" + eps.size());
		RxLogWriter.LOG.debug("Found edge points:" + edge_points.size() + "/" + noedge);
		
		
		int wrong = 0;
		int es = edge_points.size();
		LinkedList<ArrayList<Point2i>> sorted_ones = new LinkedList<>();
		sorted_ones = eps;
		RxLogWriter.LOG.debug("Sorted:" + sorted_ones.size());
		// With autoTrim off, no contour is processed and nothing is cut.
		if (! autoTrim.isSelected())
			sorted_ones = new LinkedList<>();

		for (ArrayList<Point2i> sorted : sorted_ones) {

			es = sorted.size();
			if (es<5){
				RxLogWriter.LOG.debug("Area too small, discarding:" + es);
				continue;
				
			}

			ArrayList<Vector3d> edge_normals = new ArrayList<Vector3d>(es);
			ArrayList<Point3d> edge_3dpoints = new ArrayList<Point3d>(es);
			// Average the normals and 3d hit points around each edge pixel.
			for (Point2i edge : sorted) {
				// Pixels with no neighbouring hit are skipped, so edge_3dpoints can be shorter
				// than sorted. The averaged normal is not rescaled to unit length.
				Vector3d normal_h = new Vector3d();
				Point3d hit_point = new Point3d();
				double cc = 0;
				for (int yy = edge.y - 1; yy <= edge.y + 1; yy++) {
					for (int xx = edge.x - 1; xx <= edge.x + 1; xx++) {
						if (yy >= 0 && xx >= 0 && yy < trace_y && xx < trace_x) {
							Vector3d cm = hit_normals[yy][xx];
							Point3d ch = hit_pointsD[yy][xx];
							if (cm != null && ch != null) {
								cc++;
								normal_h.x += cm.x;
								normal_h.y += cm.y;
								normal_h.z += cm.z;

								hit_point.x += ch.x;
								hit_point.y += ch.y;
								hit_point.z += ch.z;
							}
						}

					}
				}
				if (cc > 0) {
					normal_h.scale(1.0 / cc);
					hit_point.scale(1.0 / cc);
					edge_normals.add(normal_h);
					edge_3dpoints.add(hit_point);
				}

			}
			es = edge_3dpoints.size();

			RxLogWriter.LOG.debug("3d points from edge points:" + es);
			{
				// Finally, smooth hit point data.
				ArrayList<Point3d> smoothed = new ArrayList<Point3d>(es);

				final int s_size = (int) (3 * gen_scale);
				// The window holds 2 * s_size + 1 points and wraps around the closed contour. With
				// gen_scale 1, point 0 averages points es-3 to 3. It needs es of at least s_size.
				for (int i = 0; i < edge_normals.size(); i++) {
					double avenx = 0;
					double aveny = 0;
					double avenz = 0;

					double avepx = 0;
					double avepy = 0;
					double avepz = 0;
					double avec = 0;
					for (int j = i - s_size; j <= i + s_size; j++) {
						int jj = j;
						if (j < 0)
							jj = es + j;
						else if (j >= es)
							jj = j - es;

						avenx += edge_normals.get(jj).x;
						aveny += edge_normals.get(jj).y;
						avenz += edge_normals.get(jj).z;

						avepx += edge_3dpoints.get(jj).x;
						avepy += edge_3dpoints.get(jj).y;
						avepz += edge_3dpoints.get(jj).z;
						avec++;
					}
					avenx /= avec;
					aveny /= avec;
					avenz /= avec;

					avepx /= avec;
					avepy /= avec;
					avepz /= avec;

					// Normals are overwritten in place, so point i's window reads already smoothed
					// normals before i. Points go to a new list and are not mixed this way.
					edge_normals.get(i).x = avenx;
					edge_normals.get(i).y = aveny;
					edge_normals.get(i).z = avenz;

					smoothed.add(new Point3d(avepx, avepy, avepz));

				}
				edge_3dpoints = smoothed;

				RxLogWriter.LOG.debug("smoothed edge points:" + edge_3dpoints.size());
				double avex = 0;
				double avey = 0;
				double avez = 0;
				double avec = 0;
				for (int i = 0; i < edge_3dpoints.size(); i++) {
					avex += edge_3dpoints.get(i).x;
					avey += edge_3dpoints.get(i).y;
					avez += edge_3dpoints.get(i).z;
					avec++;
				}
				// With no 3D points avec is 0 and the centroid is NaN. The loops below then do
				// nothing.
				final double midx = avex / avec;
				final double midy = avey / avec;
				final double midz = avez / avec;

				final ArrayList<Point3d> scaled_edge3dpoints = new ArrayList<>(es);
				BufferedImage no_go_image = new BufferedImage(trace_x, trace_y, BufferedImage.TYPE_BYTE_GRAY);
				byte[] no_go_data = ((DataBufferByte) no_go_image.getRaster().getDataBuffer()).getData();
				GeneralPath no_go_area = new GeneralPath();
				for (int i = 0; i < edge_3dpoints.size(); i++) {
					double x = edge_3dpoints.get(i).x;
					double y = edge_3dpoints.get(i).y;
					double z = edge_3dpoints.get(i).z;
					{
						x = (x - midx);
						y = (y - midy);
						z = (z - midz);
						double nog_x = x * 1.333;
						double nog_y = y * 1.333;
						double nog_z = z * 1.333;
						if (i == 0)
							no_go_area.moveTo(nog_x + trace_x / 2, nog_y + trace_y / 2);
						else
							no_go_area.lineTo(nog_x + trace_x / 2, nog_y + trace_y / 2);

						x *= 2;
						y *= 2;
						z *= 2;
						x += midx;
						y += midy;
						z += midz;
						// Offsets from the centroid are doubled, then the point moves against the
						// unit direction by rad + 40 * gen_scale. With rad 10 and gen_scale 1, a
						// point 5 units from the centroid ends 10 units from it and 50 units back.
						x = x - unit_x * (rad + 40 * gen_scale);
						y = y - unit_y * (rad + 40 * gen_scale);
						z = z - unit_z * (rad + 40 * gen_scale);
						scaled_edge3dpoints.add(new Point3d(x, y, z));
					}
				}
				no_go_area.closePath();
				Graphics2D gee2 = no_go_image.createGraphics();
				gee2.setColor(Color.WHITE);
				gee2.fill(no_go_area);
				gee2.dispose();
				{
				int zeroc = 0;
				double avecutback = 0;
				double avecutbackc = 0;
				double avecutback2 = 0;
				double avecutbackc2 = 0;
				for (int i = 0; i < es; i++) {
					Point3d small_cur = edge_3dpoints.get(i);
					Point3d big_cur = scaled_edge3dpoints.get(i);
					Point3d small_next = null;
					Point3d big_next = null;

					if (i + 1 < es) {
						small_next = edge_3dpoints.get(i + 1);
						big_next = scaled_edge3dpoints.get(i + 1);
					} else {
						small_next = edge_3dpoints.get(0);
						big_next = scaled_edge3dpoints.get(0);
					}
					// Steps of 0.1 give about ten samples per segment. Ten steps sum to just under
					// 1.0, so an eleventh sample lands almost on the next point.
					for (double tt = 0; tt < 1.0; tt += 0.1) {
						Point3d small = new Point3d(small_cur.x * (1.0 - tt) + small_next.x * tt,
								small_cur.y * (1.0 - tt) + small_next.y * tt, small_cur.z * (1.0 - tt) + small_next.z * tt);
						Point3d big = new Point3d(big_cur.x * (1.0 - tt) + big_next.x * tt,
								big_cur.y * (1.0 - tt) + big_next.y * tt, big_cur.z * (1.0 - tt) + big_next.z * tt);

						double step = 1.0 / ((rad + 20)) / 2.0;
						// unitc points from the enlarged, shifted outline toward the edge point.
						// The next loop walks outward along it until voxelbaf is 4000, or 30 *
						// gen_scale if it never is. The cut starts that far out and runs back
						// toward the big outline.
						Vector3d unitc = new Vector3d(small.x - big.x, small.y - big.y, small.z - big.z);
						unitc.normalize();
						// Step back until a tooth voxel is found.
						double max_back = 30 * gen_scale;
						for (double t = 0.0; t < max_back; t += 0.5) {
							int ix = (int) (small.x + unitc.x * t + 0.5);
							int iy = (int) (small.y + unitc.y * t + 0.5);
							int iz = (int) (small.z + unitc.z * t + 0.5);
							if (iz >= 1 && iz < zsize - 1 && iy >= 1 && iy < ysize - 1 && ix >= 1 && ix < xsize - 1) {
								int vv = voxelbaf[iz][iy * xsize + ix];
								if (vv == 4000) {
									max_back = t;
									break;
								}
							}

						}
						avecutback += max_back;
						avecutbackc++;

						small.x += unitc.x * max_back;
						small.y += unitc.y * max_back;
						small.z += unitc.z * max_back;

						// max_back is added so the length counts from the original edge point.
						// With one kept contour the no-go test is off and the cut runs 250 instead
						// of 50 units.
						double maxt = (rad + 50 * gen_scale) + max_back;
						if (keep_area_count <= 1)
							maxt = (rad + 250 * gen_scale) + max_back;
						double t;
						for (t = 0; t <= maxt; t += 0.5) {
							double x = small.x - unitc.x * t;
							double y = small.y - unitc.y * t;
							double z = small.z - unitc.z * t;
							int iz = (int) (z + 0.5);
							int iy = (int) (y + 0.5);
							int ix = (int) (x + 0.5);
							// This is the no-go outline's centroid-centred mapping without the
							// 1.333 factor, so the ray stops once it leaves an outline enlarged by
							// a third.
							int iix = (int) (x - midx + 0.5) + trace_x / 2;
							int iiy = (int) (y - midy + 0.5) + trace_y / 2;

							if (keep_area_count > 1) {
								int v = no_go_data[iiy * trace_x + iix] & 0x0ff;
								// Pixels inside the filled outline are 255 and outside 0. The fill
								// reaches no_go_data because it is the image's backing array.
								if (v < 128) {
									zeroc++;
									break;
								}
							}

							// The ±1 neighbours are passed as well, hence a two-voxel margin here
							// against one in the look-ahead.
							if (iz >= 2 && iz < zsize - 2 && iy >= 2 && iy < ysize - 2 && ix >= 2
									&& ix < xsize - 2) {
								removePoint(x, y, z, voxelb);
								removePoint(x + 1.0, y, z, voxelb);
								removePoint(x - 1.0, y, z, voxelb);
								removePoint(x, y + 1.0, z, voxelb);
								removePoint(x, y - 1.0, z, voxelb);
								removePoint(x, y, z - 1.0, voxelb);
								removePoint(x, y, z + 1.0, voxelb);
							} else
								break;

							// zeroc is shared by every ray of this contour and never reset, so
							// once more than three empty look-aheads or no-go stops are counted,
							// each later ray stops at its first empty look-ahead.
							if (t > (10)) {
								x = small.x - unitc.x * (t + 4);
								y = small.y - unitc.y * (t + 4);
								z = small.z - unitc.z * (t + 4);

								iz = (int) (z + 0.5);
								iy = (int) (y + 0.5);
								ix = (int) (x + 0.5);

								if (iz >= 1 && iz < zsize - 1 && iy >= 1 && iy < ysize - 1 && ix >= 1
										&& ix < xsize - 1) {
									int vv1 = voxelb[iz][iy * xsize + ix];
									int vv2 = voxelba[iz][iy * xsize + ix];
									int vv3 = voxelbaf[iz][iy * xsize + ix];
									if (vv1 <= 1000 && vv2 <= 1000 && vv3 <= 1000) {
										zeroc++;
										if (zeroc > 3)
											break;
									}
								}
							}
						}
						avecutback2 += t;
						avecutbackc2++;
					}
				}
				RxLogWriter.LOG.debug("cutted short:" + zeroc);
				if (avecutbackc > 0) {
					RxLogWriter.LOG.debug("Ave cut back distance1:" + (float) (avecutback / avecutbackc));
					RxLogWriter.LOG.debug("Ave cut back distance2:" + (float) (avecutback2 / avecutbackc2));
				}

				edge_points = sorted;

				// Grey rises along the contour from 0 toward 255. Example: 510 points give 0.5 per
				// point.
				double step = 255.0 / edge_points.size();
				double count = 0;
				for (Point2i point : edge_points) {
					int col = ((int) (step * count));
					count++;
					silhouette[point.y * trace_x + point.x] = (byte) col;
				}
				int counti = 0;
				Graphics2D g2 = silhouette_i.createGraphics();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setColor(Color.BLACK);
				for (Point2i point : edge_points) {
					if (counti % 4 == 0) {
						// counti indexes both lists, which line up only while no edge pixel was
						// skipped during averaging.
						if (counti < edge_normals.size()) {
							Vector3d nor = edge_normals.get(counti);
							g2.drawLine(point.x, point.y, point.x + (int) (nor.x * 15), point.y + (int) (nor.y * 15));
						}
					}
					counti++;
				}
				// Draw no-go-region.
				g2.setColor(Color.DARK_GRAY);
				for (int i = 0; i < edge_3dpoints.size() - 1; i++) {
					Point3d point1 = smoothed.get(i);
					Point3d point2 = smoothed.get(i + 1);

					g2.drawLine(trace_x - (int) (point1.x * 2), trace_y - (int) (point1.y * 2),
							trace_x - (int) (point2.x * 2), trace_y - (int) (point2.y * 2));

				}

				g2.setColor(Color.WHITE);
				for (int i = 0; i < edge_3dpoints.size() - 1; i++) {
					Point3d point1 = scaled_edge3dpoints.get(i);
					Point3d point2 = scaled_edge3dpoints.get(i + 1);

					g2.drawLine(trace_x - (int) (point1.x * 2), trace_y - (int) (point1.y * 2),
							trace_x - (int) (point2.x * 2), trace_y - (int) (point2.y * 2));

				}
				g2.setColor(Color.GRAY);
				g2.scale(-2, -2);
				g2.translate(-trace_x + midx, -trace_y + midy);
				g2.draw(no_go_area);
				g2.dispose();

			}
		}
	}
	}

	// Clears voxels whose neighbourhood fill is below fill_percent.
	private int removeThinEdges(final short[][] volume, int xsize, int ysize, int zsize, boolean neighbour_count,
			int thickness, int fill_percent, final int threshold, GuideParams params) {
		Thread[] threads = new Thread[params.cpus];
		voxels_removed = 0;
		final short[][] labvol = new short[volume.length][volume[0].length];
		// Each thread gets a z slab of zsize / cpus slices and the last takes the remainder: zsize
		// 100 with 3 cpus gives 0-33, 33-66, 66-100. cpus must be at least 1. A thread writes only
		// its own slices of volume.
		final int iistep = zsize / params.cpus;

		// labvol is filled before any thread starts, so removals during the pass never change
		// another voxel's count and slab order does not matter.
		for (int zz = 0; zz < zsize; zz++) {
			for (int yy = 0; yy < ysize; yy++) {
				for (int xx = 0; xx < xsize; xx++) {
					if (volume[zz][yy * xsize + xx] > threshold) {
						labvol[zz][yy * xsize + xx] = 100;
					} else {
						labvol[zz][yy * xsize + xx] = 0;
					}
				}
			}
		}
		for (int t = 0; t < params.cpus; t++) {
			final int starti = t == 0 ? 0 : t * iistep;
			final int stopi = t == params.cpus - 1 ? zsize : (t + 1) * iistep;
			threads[t] = new Thread(new Runnable() {
				public void run() {
					final int req_t = thickness;
					// The box spans 2 * (thickness / 2) + 1 voxels per axis, so thickness 4 and 5
					// both give 5. y and z are clamped at the volume edge and x is skipped, so
					// border boxes hold fewer voxels.
					final int req_t2 = req_t / 2;
					for (int zz = starti; zz < stopi; zz++) {
						
						
						int staz = zz - req_t2;
						if (staz < 0)
							staz = 0;
						int stoz = zz + req_t2;
						if (stoz >= zsize)
							stoz = zsize - 1;

						final int startz = staz;
						final int stopz = stoz;
							
							for (int yy = 0; yy < ysize; yy++) {
								
								int stay = yy - req_t2;
								if (stay < 0)
									stay = 0;
								int stoy = yy + req_t2;
								if (stoy >= ysize)
									stoy = ysize - 1;

								final int starty = stay;
								final int stopy = stoy;
								

								for (int xx = 0; xx < xsize; xx++) {
									// Any positive voxel is tested, including those at or below
									// threshold.
									if (volume[zz][yy * xsize + xx] > 0) {
										
										int startx = xx - req_t2;
										int stopx = xx + req_t2;

										int ave = 0;
										int avec = 0;
										for (int z = startz; z <= stopz; z++) {

											for (int y = starty; y <= stopy; y++) {

												for (int x = startx; x <= stopx; x++) {
													if (x < 0 || x >= xsize)
														continue;
													ave += labvol[z][y * xsize + x];
													avec++;

												}
											}
										}
										// labvol holds 100 or 0, so ave is the filled percentage
										// of the clipped box. The voxel itself is always inside,
										// so avec is at least 1. Example: 18 of 27 filled gives
										// 1800 / 27 = 66.
										ave /= avec;

										if (ave < fill_percent) {
											volume[zz][yy * xsize + xx] = 0;
											voxels_removed++;
										}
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
			} catch (InterruptedException e) {
			}
		}
		RxLogWriter.LOG.debug("GuideCreation:" + "removeThinEdges" + ":" + voxels_removed);

		return voxels_removed;
	}

	/**
	 * Voxel (x, y, z) is at [z][y * xsize + x].
	 */
	int xsize, ysize, zsize;
	double gen_scale=1;

	int voxels_removed;

	int labc = 0;
	int notkept = 0;

}
