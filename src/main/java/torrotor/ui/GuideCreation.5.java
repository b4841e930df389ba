package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector4f;
import belsatec.implant.ModelChangeListener;
import belsatec.res.ResBase;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;

import cyrerex.RomexisLookAndFeel;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import sellemex.math.RxMathUtils;
import sellemex.math.RxVector3;
import sellemex.math.Shape3DCalculationCache;

public class GuideCreation implements IDrawListener, ModelChangeListener {
	RendererPanelRT m_RendererPanel;
	AbstractUI m_UI;
	short[][] m_VoxelBuf;
	RxDialog text_dialog;
	float pixelsize;
	ExecutorService m_ThreadPool;
	
	double pstep;
	volatile double prog;
	RxTextField height;
	RxTextField offset;
	
	static int pidUsage = RxSettings.getGN(52, 0);

	private void addText() {
		// Without a voxel buffer from the preview there is nothing to draw text into, so no dialog
		// is opened.
		if(m_VoxelBuf == null) {
			RxLogWriter.LOG.debug("no guide design buffer from preview to use");
			return;
		}
		final JTextArea text = new JTextArea();
		
		
		text_dialog = new RxDialog(m_UI.getMainFrame(), ResImg3D.L_GUIDE_TEXT_DRAG, false, false, true) {
			public void onOK() {
				dispose();
			}
			public int getHelpCode() {
				return -1;
			}
		};
		
		text.setMinimumSize(new Dimension(5, 5));
		text.setOpaque(false);
		
		text_dialog.setSize(420, 230);
		text_dialog.setMinimumSize(new Dimension(220, 130));
		JButton cancel = new JButton(ResBase.L_CANCEL);
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				text_dialog.dispose();
			}
		});
		UsageTrackingTools.register(cancel, "ResBase.L_CANCEL", "GuideCreation");
		
		JButton create = new JButton(ResImg3D.L_GUIDE_TEXT_CREATE);
		

		text_dialog.setBackground(Color.BLACK);
		
		create.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// The 5 by 5 limit matches the text area's minimum size. A smaller region closes
				// the dialog without drawing.
				Dimension d = text.getSize();
				if(d.width >= 5 && d.height >= 5) {

					BufferedImage bo = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
					Graphics2D g2 = bo.createGraphics();
					text.paint(g2);
					g2.dispose();

					int xoff = 0;
					int yoff = 0;
					// The text is placed at its on-screen offset from the render panel, so it
					// lands where the translucent dialog shows it over the view.
					Point p1 = m_RendererPanel.m_RayTracingPanel.getLocationOnScreen();
					Point p2 = text.getLocationOnScreen();
					xoff = p2.x - p1.x;
					yoff = p2.y - p1.y;
					
					Point3d offset = new Point3d(0.0, 0.0, 0.0);
					
					// The undo buffer is truncated before drawPixels modifies the volume.
					m_RendererPanel.m_RayTracingPanel.truncateUndoBuffer();
					m_RendererPanel.m_RayTracingPanel.drawPixels(bo, xoff, yoff, null, null, offset,true);
					m_RendererPanel.m_RayTracingPanel.refresh3D();
					
					text_dialog.dispose();
				} else {
					RxLogWriter.LOG.debug("GuideCreation:text region too small");
					text_dialog.dispose();
				}
			}
		});
		UsageTrackingTools.register(create, "ResImg3D.L_GUIDE_TEXT_CREATE", "GuideCreation");

		PanelFactory.createRoundShadedBorder(cancel, false);
		PanelFactory.createRoundShadedBorder(create, false);
		JPanel base = new JPanel();
		base.setLayout(new BorderLayout());
		
		JPanel cancelCreate = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		cancelCreate.setOpaque(false);
		cancelCreate.add(Box.createHorizontalGlue());
		cancelCreate.add(create);
		cancelCreate.add(Box.createHorizontalStrut(8));
		cancelCreate.add(cancel);
		
		cancelCreate.setMinimumSize(cancelCreate.getPreferredSize());
		
		text.setForeground(Color.WHITE);
		text.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 64f));

		String patient_name = m_UI.m_Img3DModule.m_CPatient.getName(RxSettings.getGN(51, 0));

		String dispID;
		// pidUsage 0 shows the external ID, 1 shows the person's other ID, and any other value
		// shows the numeric person ID.
		if(pidUsage == 0) {
			dispID = m_UI.m_Img3DModule.m_CPatient.getExternalID();
		} else if(pidUsage == 1) {
			dispID = m_UI.m_Img3DModule.m_CPatient.getPerson().getOtherID();
		} else {
			dispID = Integer.toString(m_UI.m_Img3DModule.m_CPatient.getPersonID());
		}
		text.setText(dispID + "\n" + patient_name);
		text.setCaretColor(Color.WHITE);
		text.setAlignmentX(Component.LEFT_ALIGNMENT);
		text.setAlignmentY(Component.TOP_ALIGNMENT);
		base.add(text, BorderLayout.CENTER);
		base.add(cancelCreate, BorderLayout.SOUTH);
		base.setOpaque(false);
		text_dialog.m_OutermostPanel.add(base);
		text.setBorder(null);
		text_dialog.setResizable(true);
		text_dialog.setVisible(true);
		
		// Opacity is set after the dialog is shown, through reflection. If the class or method is
		// not available, the failure is only logged and the dialog stays opaque.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// make the window translucent
				try {
					Class<?> awtUtilitiesClass = Class.forName("com.sun.awt.AWTUtilities");
					Method mSetWindowOpacity = awtUtilitiesClass.getMethod("setWindowOpacity", Window.class, float.class);
					mSetWindowOpacity.invoke(null, text_dialog, 0.5f);
				} catch (Exception e) {
					RxLogWriter.LOG.catching(e);
				}
			}
		});
	}




	/**
	 * Trilinear interpolation between two adjacent z slices. The (int) casts truncate toward zero,
	 * so coordinates between -1 and 0 fall on index 0.
	 */
	public double interp(double xdd, double ydd, double zdd, int[][] data, int xsize) {
		int noxif = (int)xdd;
		int noyif = (int)ydd;
		int nozif = (int)zdd;
		double xd = xdd - noxif;
		double yd = ydd - noyif;
		double zd = zdd - nozif;

		// Slices are row-major: data[z][y * xsize + x]. offs3 is the (x+1, y+1) neighbour and
		// offs3 - 1 is (x, y+1). For example, x = 2.25, y = 3.5, xsize = 10 gives offs1 = 32 and
		// offs3 = 43.
		int offs1 = xsize * noyif + noxif;
		int offs3 = offs1 + xsize + 1;
		
		int nozifm1 = nozif + 1;
		
		if(nozif >= 0 && nozifm1 < data.length && offs1 >= 0 && offs3 < data[nozif].length && data[nozif] != null && data[nozifm1] != null) { 
			double omzd = 1.0 - zd;
			double omyd = 1.0 - yd;
			return ((data[nozif][offs1] * omzd + 
					data[nozifm1][offs1] * zd) * omyd +
				   (data[nozif][offs3 - 1] * omzd +
					data[nozifm1][offs3 - 1] * zd) * yd)
							* (1.0 - xd) + 
					(
					(
					 data[nozif][offs1 + 1] * omzd +
					 data[nozifm1][offs1 + 1] * zd) * omyd +
					(data[nozif][offs3] * omzd +
					 data[nozifm1][offs3] * zd) * yd) * xd;
		} else {
			// When the full 2x2x2 cell is not available, the lower-corner sample is returned
			// without interpolation. -1.0 means even that sample is out of range.
			if(nozif >= 0 && nozif < data.length && offs1 >= 0 && offs1 < data[nozif].length) { 
				return data[nozif][offs1];
			}
		}
		return -1.0;
	}

	
	/**
	 * Same interpolation as the int version, for short slice data.
	 */
	public double interp(double xdd, double ydd, double zdd, short[][] data, int xsize) {
		int noxif = (int)xdd;
		int noyif = (int)ydd;
		int nozif = (int)zdd;
		double xd = xdd - noxif;
		double yd = ydd - noyif;
		double zd = zdd - nozif;

		int offs1 = xsize * noyif + noxif;
		int offs3 = offs1 + xsize + 1;
		
		int nozifm1 = nozif + 1;
		if(nozif >= 0 && nozifm1 < data.length && offs1 >= 0 && offs3 < data[nozif].length && data[nozif] != null && data[nozifm1] != null) { 
			double omzd = (1.0 - zd);
			double omyd = 1.0 - yd;
			return ((data[nozif][offs1] * omzd + 
					data[nozifm1][offs1] * zd) * omyd +
				   (data[nozif][offs3 - 1] * omzd +
					data[nozifm1][offs3 - 1] * zd) * yd)
							* (1.0 - xd) + 
					(
					(
					 data[nozif][offs1 + 1] * omzd +
					 data[nozifm1][offs1 + 1] * zd) * omyd +
					(data[nozif][offs3] * omzd +
					 data[nozifm1][offs3] * zd) * yd) * xd;
		} else {
			if(nozif >= 0 && nozif < data.length && offs1 >= 0 && offs1 < data[nozif].length) { 
				return data[nozif][offs1];
			}
		}
		return -1.0;
	}
	
	int points = 0;
	int points2 = 0;
	int balls = 0;
	int goods = 0;
	int nosurf = 0;

	static final int GUIDE_SURFACE = 4000;
	
	private void rasterizeShapeOntoVoxelBuffer(
			int cpus,
			final double minDir,
			final double maxDir,
			final double fminx,
			final double fminy,
			final double fminz,
			final double step,
			final int bi_w,
			final int bi_h,
			final GeneralPath[] dir_paths,
			final RxVector3 vecUcMask,
			final Shape3DCalculationCache cache,
			final Shape3D shape,
			final Transform3D transform,
			final RxVector3 unitWidth,
			final RxVector3 unitHeight,
			final RxVector3 unitDepth,
			final int xSize,
			final int ySize,
			final int zSize,
			final double gen_scale,
			final double draw_gen_scale,
			final double draw_offset,
			final double foff,
			final double drawxoff,
			final int ball_radius,
			final int gap_radius,
			final int[][] voxelii,
			final int[][] voxelcc,
			final int principleDir,
			final GuideParams params
			) {
		
		// The cpus argument is replaced by the processor count, so the value the caller passes has
		// no effect.
		cpus = Runtime.getRuntime().availableProcessors();
		Future[] myFutures = new Future[cpus];
		for(int t = 0; t < cpus;t++) {
			// one task per processor, each covering its own range of directions
					final double startDir = minDir + t * step;
					// The last task runs to maxDir so that the remainder left by the step is still
					// processed. For example, minDir = 10, maxDir = 110, step = 25, 4 CPUs gives
					// tasks of [10, 35), [35, 60), [60, 85) and [85, 110).
					final double stopDir = t == cpus - 1 ? maxDir : (t + 1) * step + minDir;
					Runnable exec = new Runnable() {
						public void run() {
					// Each task owns its own slice image, mapper and coordinate array, so tasks
					// share no drawing state.
					BufferedImage dir_slice = new BufferedImage(bi_w, bi_h, BufferedImage.TYPE_BYTE_GRAY);
					int[] coordMapper = new int[3];
					initializeCoordinateMapper(coordMapper, principleDir);
					
					double k1[] = new double[3];
					
					double valDir = startDir;
					for(; valDir < stopDir;valDir += 1) {
						RxVector3 uc =
								new RxVector3(valDir / gen_scale * vecUcMask.x, valDir / gen_scale * vecUcMask.y,
										valDir / gen_scale * vecUcMask.z);
						// 2.1 get the intersection plane between the shape and the normal direction from axial, sagittal or
						// frontal
						GeneralPath gp =
								RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape, transform, pixelsize, unitWidth,
										unitHeight, unitDepth, uc, xSize, ySize, zSize);
						// The slot is the direction rounded to the nearest index relative to
						// minDir. Only the first path stored for a slot is kept.
						int slot = (int)(valDir - minDir + 0.5);
						if(dir_paths[slot] == null) {
							dir_paths[slot] = gp;
						}
						
						Graphics2D g2 = dir_slice.createGraphics();
						g2.setColor(Color.WHITE);
						g2.translate(draw_offset, 0.0);
						if(draw_gen_scale > 1.0) {
							g2.scale(draw_gen_scale, draw_gen_scale);
						}
						g2.draw(gp);
						g2.dispose();

						byte[] bdata = ((DataBufferByte)dir_slice.getRaster().getDataBuffer()).getData();
						
						for(int iy = 0;iy < bi_h;iy++) {
							double diy = iy;
							for(int ix = 0;ix < bi_w;ix++) {
								double dix = ix;
								if(bdata[iy * bi_w + ix] > 0) {
									
									// coordMapper sends direction, row and column to the z, y or x
									// slot that fits the principal direction. The lines below then
									// round each coordinate to the nearest voxel.
									k1[coordMapper[0]] = valDir;
									k1[coordMapper[1]] = diy;
									k1[coordMapper[2]] = dix;
									
									int kiz = (int) (k1[0] - fminz + foff + 0.5);
									int kiy = (int) (k1[1] - fminy + foff + 0.5);
									int kix = (int) (k1[2] - fminx - drawxoff + foff + 0.5);

									addBallHere(kiz, kiy, kix, ball_radius, gap_radius, voxelii, voxelcc, 0);
									
								}
							}
						}
						/* erase dir_slice */
						Arrays.fill(bdata, (byte)0);

						prog += pstep;
						if(params.progressBar != null) params.progressBar.setValue((int)prog);
					}
						}};
					myFutures[t] = m_ThreadPool.submit(exec);
		}

		// Waits for every task, so the voxel buffers are complete when the method returns.
		for(int t = 0; t < cpus;t++) {
			try {
				myFutures[t].get();
			} catch(Exception e1) {

			}
		}
	}

	private void rasterizeFullShapeOntoVoxelBuffer(
			int cpus,
			final double minDir,
			final double maxDir,
			final double fminx,
			final double fminy,
			final double fminz,
			final double step,
			final int bi_w,
			final int bi_h,
			final GeneralPath[] dir_paths,
			final RxVector3 vecUcMask,
			final Shape3DCalculationCache cache,
			final Shape3D shape,
			final Vector4f[][] vec_vol,
			final Transform3D transform,
			final RxVector3 unitWidth,
			final RxVector3 unitHeight,
			final RxVector3 unitDepth,
			final int xs,
			final int ys,
			final int zs,
			final int xSize,
			final int ySize,
			final int zSize,
			final double gen_scale,
			final double draw_gen_scale2,
			final double draw_offset,
			final double foff,
			final double drawxoff,
			final double pixelCentererX,
			final double pixelCentererY,
			final double pixelCentererZ,
			final short[][] voxelbaf,
			 final int principleDir,
			final GuideParams params
			) {
		
		cpus = Runtime.getRuntime().availableProcessors();
		Future[] myFutures = new Future[cpus];
		for(int t = 0; t < cpus;t++) {
			// one task per processor, each covering its own range of directions
					final double startDir = minDir - 100 + t * step;
					final double stopDir = t == cpus - 1 ? maxDir + 100 : (t + 1) * step + (minDir - 100);
					Runnable exec = new Runnable() {
						public void run() {
							try {
								BufferedImage dir_slice = new BufferedImage(bi_w, bi_h, BufferedImage.TYPE_BYTE_GRAY);
								int[] coordMapper = new int[3];
								initializeCoordinateMapper(coordMapper, principleDir);

								double k1[] = new double[3];

								for(double dirVal = startDir; dirVal < stopDir;dirVal += 1) {
									RxVector3 uc =
											new RxVector3(vecUcMask.x * (dirVal / gen_scale), vecUcMask.y * (dirVal / gen_scale),
													vecUcMask.z * (dirVal / gen_scale));
									// 2.1 get the intersection plane between the shape and the normal direction from axial, sagittal or
									// frontal
									GeneralPath gp =
											RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape, transform, pixelsize, unitWidth,
													unitHeight, unitDepth, uc, xs * 2, ys * 2, zs);
									// Slots can fall outside dir_paths because the range runs past
									// both ends, hence the bounds check.
									int slot = (int)(dirVal - minDir + 0.5);
									if(slot >= 0 && slot < dir_paths.length) {
										dir_paths[slot] = gp;
										RxLogWriter.LOG.debug(".");
									}
									Graphics2D g2 = dir_slice.createGraphics();
									g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
									g2.setColor(Color.WHITE);
									g2.translate(drawxoff, 0.0);
									if(draw_gen_scale2 > 1.0) {
										g2.scale(draw_gen_scale2, draw_gen_scale2);
									}
									g2.draw(gp);
									g2.dispose();

									byte[] bdata = ((DataBufferByte)dir_slice.getRaster().getDataBuffer()).getData();

									for(int iy = 0;iy < bi_h;iy++) {

										for(int ix = 0;ix < bi_w;ix++) {

											// Masked to 0..255 because Java bytes are signed and
											// anti-aliased edge pixels can exceed 127.
											int v = bdata[iy * bi_w + ix] & 0xff;
											if(v != 0) {
												k1[coordMapper[0]] = dirVal * 2;
												k1[coordMapper[1]] = (iy);
												k1[coordMapper[2]] = (ix - drawxoff);

												// Positions are doubled here and halved below, so
												// each image pixel lands at half a voxel step in row
												// and column. The intersection path is computed at
												// twice the size (xs * 2, ys * 2), which makes the
												// halving line up. For example, ix = 41 with
												// drawxoff = 1 gives k1[2] / 2 = 20.
												float fiz = (float)(k1[0] / 2 - fminz + foff);
												float fiy = (float)(k1[1] / 2 - fminy + foff);
												float fix = (float)(k1[2] / 2 - fminx + foff);
												int kiz = (int)(fiz + 0.5);
												int kiy = (int)(fiy + 0.5);
												int kix = (int)(fix + 0.5);

												// The voxel index is taken before this shift, so the
												// pixel centerers move only the stored positions,
												// never the chosen voxel.
												fiz = (float)(fiz + pixelCentererZ);
												fiy = (float)(fiy + pixelCentererY);
												fix = (float)(fix + pixelCentererX);

												// anti-aliased pixel intensity used as weight
												float w = (v / 255.0f);

												if(kiz >= 0 && kiy >= 0 && kix >= 0 && kiz < zSize && kiy < ySize && kix < xSize) {
													// Each voxel collects a sum of weighted positions
													// and the total weight in w, so x / w, y / w, z / w
													// is the weighted centroid. For example, hits of
													// weight 1.0 at x = 4.2 and 0.5 at x = 4.6 give (4.2
													// + 2.3) / 1.5 ≈ 4.33.
													if(vec_vol[kiz][kiy * xSize + kix] == null) {
														vec_vol[kiz][kiy * xSize + kix] = new Vector4f(fix * w, fiy * w, fiz * w, w);
													} else {
														Vector4f old = vec_vol[kiz][kiy * xSize + kix];
														old.x += fix * w;
														old.y += fiy * w;
														old.z += fiz * w;
														old.w += w;
													}

													// Balls are stamped only on every other row and
													// column, which quarters the number of ball stamps
													// per slice.
													if(iy % 2 == 0 && ix % 2 == 0) {
														addBallHere2(kiz, kiy, kix, 7, voxelbaf);
													}
												}
											}
										}
									}
									/* erase dir_slice */
									Arrays.fill(bdata, (byte)0);

									prog += pstep;
									if(params.progressBar != null) params.progressBar.setValue((int)prog);
								}
							} catch(Throwable e) {
								RxLogWriter.LOG.catching(e);
							}
						}
					};
					myFutures[t] = m_ThreadPool.submit(exec);
		}

		for(int t = 0; t < cpus;t++) {
			try {
				myFutures[t].get();
			} catch(Exception e1) {

			}
		}
	}
}
