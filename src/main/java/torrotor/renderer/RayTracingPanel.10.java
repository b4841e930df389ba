package torrotor.renderer;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.media.j3d.PickRay;
import javax.media.j3d.Transform3D;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import torrotor.ui.GuideCreation;
import torrotor.ui.IDrawListener;
import ralradex.tools.RxLogWriter;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.tools.ImageTools;

/**
 * <p>
 * JPanel that sets up the data structures used in ray tracing and handles
 * user interaction such as drawing.
 * <p>
 */
public class RayTracingPanel extends JPanel implements ISegmentChangeListener {

	/** The main 3D parent canvas */
	CubeRenderer m_CubeRenderer;
	/** Ray Tracer ref */
	private RayTracer m_RayTracer;
	/** Contains current rendering model (data) reference  */
	private RayTracerData m_Data = null;
	/** Rendering models; the first one is edited by drawing */
	private ArrayList<RayTracerData> m_RTData = new ArrayList<RayTracerData>();
	/** True if the data needs to be traced again */
	public boolean m_NeedToTrace = false;
	/** Tell CubeRenderer that we need to update for example the markers */
	public boolean m_NeedToUpdateJava3D = true;
	/** Image true pixel width */
	protected int trueWidth;
	/** Image true pixel height */
	protected int trueHeight;
	/** Buffered image width */
	protected int m_BufImgWidth;
	/** Buffered image height */
	protected int m_BufImgHeight;
	/** Image plane width */
	double m_ImgPlaneWidth = 110;

	/** BufferedImage as an int array interface */
	public int[] image;
	/** Number of worker threads */
	private int m_CPUcount = 1;
	/** Marker ball mode */
	public int m_BallMode = 0;

	/** Thread pool */
	public static ExecutorService m_ThreadPool;


	//////////////////////////
	// Draw Variables
	//////////////////////////

	/**
	 * Holds one undo point. Undo points are set when a strut is drawn or if
	 * a "job" is done where several rays are cast onto the voxel model.
	 */
	public class UndoPoint {
		/**
		 * m_point is the size of the ray list after this step.
		 */
		boolean m_isText;
		Integer m_point;
		public UndoPoint(boolean isText,int point) {
			m_isText = isText;
			m_point = point;
		}
	}
	/** Is drawing of areas turned on? */
	boolean m_DrawAreaMode = false;
	/** Is drawing of guides turned on? */
	boolean m_DrawGuideMode = false;
	/** Is guide removal mode on? */
	boolean m_DrawRemoveMode = false;
	/** Is drawing struts on? */
	boolean m_DrawStrutMode = false;
	/** Default strength */
	double m_DrawStrength = 0.1;
	/** Start point for strut drawing */
	Vector3d m_DrawStrutStart;
	/** Listener to get drawing events */
	IDrawListener m_DrawListener;
	/** Transparent paint overlay image where the user draws strokes */
	BufferedImage m_PaintOverlay;
	/** Down point for the mouse */
	Point m_DownPoint = null;
	/** Contains points as we are drawing from listener */
	ArrayList<Point> m_DrawPoints;
	/** Holds the filtered draw path points */
	ArrayList<Point2D.Double> m_FilteredPoints;
	/** Special texture for guide extractions */
	TexturePaint m_TextureForExtraction = null;


	/**
	 * Volume contents from before the first edit, kept for undo.
	 */
	short[][] m_DataBackup;
	/** Remove rays and scales holds the undo points */
	public ArrayList<Vector3f> m_RemoveRays;
	public ArrayList<Float> m_RemoveScales;
	public ArrayList<Vector3f> m_RemoveHits;
	public ArrayList<UndoPoint> m_UndoPoints;
	/** Current undo point */
	public int m_CurrentUndoPoint;


	//////////////////////////
	// Text Vol Section
	//////////////////////////
	
	int m_TextXS;
	/**
	 * Text volume size in voxels, and its offset in the half-resolution destination grid.
	 */
	int m_TextYS;
	int m_TextZS;
	int m_TextMinX;
	int m_TextMinY;
	int m_TextMinZ;
	short[][] m_TextVol;
	
	//////////////////////////
	// Text Vol Section End
	//////////////////////////

	//////////////////////////
	// Draw Variables End
	//////////////////////////

	/**
	 * Burn the text volume 2x2x2 down, adding the average of the 8 voxels
	 * into the data volume
	 */
	public void burnTextVolToVol() {
		if (m_TextVol == null) {
			RxLogWriter.LOG.debug("RayTracingPanel:burnTextVolToVol:no text vol to burn");
			return;
		}
		// Burn into starter volume
		RayTracerData rtdata = m_RTData.get(0); 
		for (int z = 0,iz = 0;z < m_TextZS;z += 2,iz++) {
			for (int y = 0,iy = 0;y < m_TextYS;y += 2,iy++) {
				for (int x = 0,ix = 0;x < m_TextXS;x += 2,ix++) {
					// This reads x+1, y+1 and z+1, so m_TextXS, m_TextYS and m_TextZS must be
					// even.
					int v1 = m_TextVol[z][y * m_TextXS + x];
					int v2 = m_TextVol[z][y * m_TextXS + x + 1];
					int v3 = m_TextVol[z][(y + 1) * m_TextXS + x];
					int v4 = m_TextVol[z][(y + 1) * m_TextXS + x + 1];
					int v5 = m_TextVol[z + 1][y * m_TextXS + x];
					int v6 = m_TextVol[z + 1][y * m_TextXS + x + 1];
					int v7 = m_TextVol[z + 1][(y + 1) * m_TextXS + x];
					int v8 = m_TextVol[z + 1][(y + 1) * m_TextXS + x + 1];
					// Only blocks with some positive voxel are added. The integer average
					// truncates, for example a sum of 15 adds 1.
					if (v1 > 0 || v2 > 0 || v3 > 0 || v4 > 0 || v5 > 0 || v6 > 0 || v7 > 0 || v8 > 0)
						rtdata.m_Data[rtdata.m_VoxelsZm1-(iz+m_TextMinZ)][(iy+m_TextMinY)
						                                              *rtdata.m_VoxelsX+ix+m_TextMinX] += (short)((v1+v2+v3+v4+v5+v6+v7+v8)/8);
				}
			}
		}
		// Dropping the volume means a second call burns nothing.
		m_TextVol = null;
	}

	
	
	/**
	 * Called from handleDrawModeMouseReleased in remove or strut draw mode.
	 */
	private void setupUndoBuffers() {
		// Setup a new data backup ref. In draw guide mode the data ref remains the same.
		if (m_DataBackup == null) {
			RayTracerData rtdata = m_RTData.get(0);
			short[][] oldd = rtdata.m_Data;
			m_DataBackup = new short[oldd.length][];
			for (int z=0;z < oldd.length;z++) {
				m_DataBackup[z] = new short[oldd[z].length];
				System.arraycopy(oldd[z],0,m_DataBackup[z],0,oldd[z].length);
			}
			if (!m_DrawGuideMode) {
				rtdata.m_Data = m_DataBackup;
				m_DataBackup = oldd;
			}
			m_RemoveRays = new ArrayList<Vector3f>();
			m_RemoveScales = new ArrayList<Float>();
			m_RemoveHits = new ArrayList<Vector3f>();
			// Keep this as the first backup step. In every mode m_DataBackup ends up holding the
			// volume as it was before the first edit. Outside guide mode the fresh copy becomes
			// the live data and the original array is kept as the backup, so the edits go to the
			// copy.
			m_UndoPoints = new ArrayList<UndoPoint>();
			m_CurrentUndoPoint = 0;
		}		
	}

	public void truncateUndoBuffer() {
		// Drops the redo points beyond the current undo point together with their rays. Nothing
		// happens if there are no redo points.
		if (m_UndoPoints != null && m_CurrentUndoPoint < m_UndoPoints.size()) {
			ArrayList<UndoPoint> tUndoPoints = new ArrayList<UndoPoint>();
			UndoPoint last_point = null;
			for (int i=0;i < m_CurrentUndoPoint;i++) {
				last_point = m_UndoPoints.get(i);
				tUndoPoints.add(last_point);
			}
			m_UndoPoints = tUndoPoints; // All undo points up to current undo point
			if (m_CurrentUndoPoint > 0) {
				// Truncate rays
				int p = (last_point == null) ? 0 : (last_point.m_point);
				ArrayList<Vector3f> tRemoveRays = new ArrayList<Vector3f>(); 
				ArrayList<Float> tRemoveScales = new ArrayList<Float>();
				ArrayList<Vector3f> tRemoveHits = new ArrayList<Vector3f>();
				for (int i=0;i < p;i++) {
					tRemoveRays.add(m_RemoveRays.get(i));
					tRemoveScales.add(m_RemoveScales.get(i));
					tRemoveHits.add(m_RemoveHits.get(i));
				}
				m_RemoveRays = tRemoveRays;
				m_RemoveScales = tRemoveScales;
				m_RemoveHits = tRemoveHits;
			} else {
				// No undo points
				m_RemoveRays.clear();
				m_RemoveScales.clear();
				m_RemoveHits.clear();
			}
			RxLogWriter.LOG.debug("RayTracingPanel:handleDrawModeMouseReleased:undo points size:"+m_UndoPoints.size()+":undo point:"+m_CurrentUndoPoint+":rays:"+m_RemoveRays.size());
		}		
		
	}
	/**
	 * Handle mouse release in the draw modes: guide removal, strut drawing
	 * or guide and area drawing.
	 *
	 * @param me the mouse event
	 */
	public void handleDrawModeMouseReleased(MouseEvent me) {
		// Stash the stored mouse down point and mark m_DownPoint as null
		Point downPoint = m_DownPoint;
		m_DownPoint = null;

		// Set draw points as null, this should be a completely new path
		m_DrawPoints = null;

		// In remove mode a right-button release only repaints and casts nothing.
		if (m_DrawRemoveMode && SwingUtilities.isRightMouseButton(me)) {
			repaint();
			return;
		}
		// Strut mode goes on even without a drawn path, since it works on single clicks.
		if ((m_FilteredPoints != null && m_FilteredPoints.size() > 0) ||
			(m_DrawStrutMode)) {
			if (m_DrawRemoveMode || m_DrawStrutMode) {
				if (m_DataBackup == null) setupUndoBuffers();

				// A new step after undoing discards the steps that were undone.
				if (m_CurrentUndoPoint < m_UndoPoints.size())
					truncateUndoBuffer();
			}
			if (m_DrawRemoveMode) { // Remove mode
				// Smooth the image, check where to remove from and run ray tracing
				ImageTools.blurImage(m_PaintOverlay, 3, 1, 0);
				int[] data = ((DataBufferInt) m_PaintOverlay.getRaster().
							  getDataBuffer()).getData();
				int w = m_PaintOverlay.getWidth();
				int h = m_PaintOverlay.getHeight();
				int min = 999999999;
				int max = -999999999;
				int data_value[] = new int[data.length];
				for (int i=0;i < data.length;i++) {
					// Only the red channel of the overlay is used as the removal strength.
					data_value[i] = (data[i]&0xFF0000) >> 16;
				}
			
				// This is the sampling step in overlay pixels. The default plane width of 110
				// gives about 0.91, so a narrower plane gives a coarser step and fewer rays.
				double adder = 100 / m_ImgPlaneWidth;
				RxLogWriter.LOG.debug("WIDTH:"+w+":IWIDTH:"+m_ImgPlaneWidth+":adder:"+adder);
				double fadder = adder;

				final int before_size = m_RemoveRays.size();

				// Collect the rays in parallel, split by rows
				if (m_ThreadPool == null)
					m_ThreadPool = Executors.newFixedThreadPool(m_CPUcount);
				Future[] myFutures = new Future[m_CPUcount];
				final ArrayList<Vector3f>[] aRemoveRays = new ArrayList[m_CPUcount];
				final ArrayList<Float>[] aRemoveScales = new ArrayList[m_CPUcount];
				final ArrayList<Vector3f>[] aRemoveHits = new ArrayList[m_CPUcount];
				for (int t=0;t < m_CPUcount;t++) {
					// Each thread handles one band of rows
					int ystep = h / m_CPUcount;
					// Bands split the rows evenly and the last band takes the leftover rows.
					// Sampling stays within [1, w-2) by [1, h-2), so a one-pixel border is never
					// sampled.
					final int starty = (t == 0) ? 1 : t*ystep;
					final int stopy = (t == m_CPUcount - 1) ? h - 2 : (t+1) * ystep;
					final int ft = t;						
					Runnable exec = new Runnable() {
						public void run() {
							double[] p = new double[4];
							Vector3d eye = new Vector3d();
							Vector3d t0 = new Vector3d();
							RayTracerData rtdata = m_RTData.get(0);
							ArrayList<Vector3f> tRemoveRays = new ArrayList<Vector3f>();
							ArrayList<Float> tRemoveScales = new ArrayList<Float>();
							ArrayList<Vector3f> tRemoveHits = new ArrayList<Vector3f>();
							aRemoveRays[ft] = tRemoveRays;
							aRemoveScales[ft] = tRemoveScales;
							aRemoveHits[ft] = tRemoveHits;
							for (double y = starty;y < stopy;y+=fadder) {
								for (double x = 1;x < w - 2;x+=fadder) {
									int datav = (int) ImageTools.interpolateInt2DCubic2(x, y, data_value, w, p);
									// datav is the blurred red channel, 0..255. It maps to a scale
									// of 1 - datav/128, clamped to [0,1]. For example, 64 gives
									// 0.5, and 128 or more gives 0. A datav of 0 casts no ray at
									// all.
									float scaler = 1 - (datav / 128f);
									if (scaler > 1) scaler = 1;
									if (scaler < 0) scaler = 0;
									if (datav != 0) {
										Vector3d[] vecs = m_RayTracer.getEyeVector(x, y, true);
										Vector3d ray = vecs[0];
										eye = vecs[1];
										if (rtdata.hitBoundingBox(
											ft, rtdata.m_MinB[ft], rtdata.m_MaxB[ft], eye, ray, t0)) {
											tRemoveRays.add(new Vector3f(ray));
											tRemoveScales.add(scaler);
											tRemoveHits.add(new Vector3f(t0));
										}
									}
		
								}
							}
						}
					};


					myFutures[t] = m_ThreadPool.submit(exec);
				}

				for (int t=0;t < m_CPUcount;t++) {
					try {
						myFutures[t].get();
					} catch (Exception e1) {
					}
					// Results are merged in thread order, so the rays stay ordered by row band
					// from top to bottom.
					m_RemoveRays.addAll(aRemoveRays[t]);
					m_RemoveScales.addAll(aRemoveScales[t]);
					m_RemoveHits.addAll(aRemoveHits[t]);
				}


				// Cast the collected rays into the data set

				RayTracerData rtdata = m_RTData.get(0);
		  		final int p = m_RemoveRays.size();
				final Vector3d t0b = new Vector3d();
				// Only the rays added by this stroke are cast. They are split into bands, and the
				// last thread also takes the remainder. For example, 10 rays on 4 threads gives
				// bands 0-2, 2-4, 4-6 and 6-10.
				final int reiskat = p - before_size;

				myFutures = new Future[m_CPUcount];

				for (int t=0;t < m_CPUcount;t++) {
					int ystep = reiskat / m_CPUcount;
					final int startr = t * ystep;
					final int stopr = (t == m_CPUcount - 1) ? reiskat : (t+1) * ystep;
					Runnable exec = new Runnable() {
						public void run() {
							for (int i = before_size + startr;i < before_size + stopr;i++) {
								rtdata.removeRay(m_RemoveRays.get(i),m_RemoveHits.get(i),t0b, m_RemoveScales.get(i), m_DrawStrength, null);
							}
						}
					};
					myFutures[t] = m_ThreadPool.submit(exec);
				}
				for (int t=0;t < m_CPUcount;t++) {
					try {					
						myFutures[t].get();
					} catch (Exception e1) {
					}
				}

				// The undo point records the total ray count after this stroke.
				m_UndoPoints.add(new UndoPoint(false,m_RemoveRays.size()));
				m_CurrentUndoPoint++;

				RxLogWriter.LOG.debug("RayTracingPanel:handleDrawModeMouseReleased:undo points size:"+m_UndoPoints.size()+":undo point:"+m_CurrentUndoPoint+":rays:"+m_RemoveRays.size());
				m_NeedToTrace = true;
			} else { // Create drawn guide mode
				// Create a pick ray through the mouse position
				PickRay pickRay = createPickRay(m_CubeRenderer.canvas, me.getX(), me.getY());
				// Get the ray origin and direction
				Point3d eyepos = new Point3d();
				Vector3d ray = new Vector3d();
				pickRay.get(eyepos,ray);


				if (m_DrawStrutMode && downPoint != null) {
					double scaleX = (double)m_BufImgWidth / (double)trueWidth;
					double scaleY = (double)m_BufImgHeight / (double)trueHeight;
					// Mouse coordinates are mapped to the buffered image, which may be smaller.
					// For example, a 400 px buffer over an 800 px panel scales by 0.5, so mouse x
					// 301 becomes 151.
					int x = (int) (scaleX * downPoint.x + 0.5);
					int y = (int) (scaleY * downPoint.y + 0.5);
					RxLogWriter.LOG.debug("Drawing Strut X:"+x+":Y:"+y);
					if (x < 0 || x >= m_BufImgWidth || 
						y < 0 || y >= m_BufImgHeight) {
				    	return;
				    }
					// The hit buffer holds 3 doubles per pixel. A NaN in the middle slot means no
					// surface was hit under the mouse.
					int offs = 3 * (y*m_BufImgWidth+x) + 1;
					if (offs>=0 && offs < m_RayTracer.m_HitBuffer.length) {
						double z = m_RayTracer.m_HitBuffer[offs];
						if (!Double.isNaN(z)) {
							double coix = 0;
							double coiy = 0;
							double coiz = 0;
							double coix2 = 0;
							double coiy2 = 0;
							double coiz2 = 0;
							RayTracerData rtdata = m_RTData.get(0);
							// Slot 2 gives x, slot 0 gives y and slot 1 gives z. They are
							// converted to voxel indices, and z is flipped to match the volume's
							// slice order, as in burnTextVolToVol.
							coix =  (m_RayTracer.m_HitBuffer[3 * (y*m_BufImgWidth+x) + 2] + m_Data.m_XLimit)*m_Data.m_ScaleX - m_Data.m_CenterX;
							coiy = (m_RayTracer.m_HitBuffer[3 * (y*m_BufImgWidth+x) + 0] + m_Data.m_YLimit)*m_Data.m_ScaleY - m_Data.m_CenterY;
							coiz = (m_RayTracer.m_HitBuffer[3 * (y*m_BufImgWidth+x) + 1] + m_Data.m_ZLimit)*m_Data.m_ScaleZ - m_Data.m_CenterZ;
							coiz = rtdata.m_VoxelsZm1 - coiz;
							// Correct point with guide transform translation
							coix2 = m_RayTracer.m_HitBuffer[3 * (y*m_BufImgWidth+x) + 2];
							coiy2 = m_RayTracer.m_HitBuffer[3 * (y*m_BufImgWidth+x) + 0];
							coiz2 = m_RayTracer.m_HitBuffer[3 * (y*m_BufImgWidth+x) + 1];
							Point3d guideOffset = m_CubeRenderer.getGuideOffset();
							coix2 -= guideOffset.x;
							coiy2 -= guideOffset.y;
							coiz2 -= guideOffset.z;
							if (m_DrawStrutStart != null) {
								// Second point click, add a ray from here to first point
								int before_size = m_RemoveRays.size();
								double strut_size = 5;
								if (m_DrawListener instanceof GuideCreation) {
									strut_size = ((GuideCreation)m_DrawListener).getStrutSize();
								}
								// Using the negative strut_size as the scaler
								m_RemoveRays.add(new Vector3f((float)coix, (float)coiy, (float)coiz));
								// The strut end point goes in the ray list and the start point in
								// the hit list.
								m_RemoveScales.add(new Float((float) -strut_size));
								m_RemoveHits.add(new Vector3f((float) m_DrawStrutStart.x, (float) m_DrawStrutStart.y, (float)m_DrawStrutStart.z));

								int cleared = 0;
								final int p = m_RemoveRays.size();
								Vector3d t0b = new Vector3d();
					  			for (int i=before_size;i < p;i++) {
									cleared += rtdata.removeRay(m_RemoveRays.get(i),m_RemoveHits.get(i),t0b, m_RemoveScales.get(i), 0.1,null);
				  				}
								int rs = m_RemoveRays.size();

								// Create an undo point for the strut
								m_UndoPoints.add(new UndoPoint(false,m_RemoveRays.size()));
								m_CurrentUndoPoint++;


								m_DrawStrutStart = null;
								RxLogWriter.LOG.debug("RayTracingPanel:handleDrawModeMouseReleased:undo points size:"+m_UndoPoints.size()+":undo point:"+m_CurrentUndoPoint+":rays:"+m_RemoveRays.size());
								// Clearing the child mask hides the start marker once the strut is
								// cut.
								BitSet children = new BitSet(10);
								m_CubeRenderer.m_STLImportSwitch.setChildMask(children);
								rtdata.m_ThresholdMarked = false;
								rtdata.markThreshold();
								m_NeedToTrace = true;
								m_NeedToUpdateJava3D = true;
								repaint();

								return;
							} else {
								// First point click
								m_DrawStrutStart = new Vector3d(coix,coiy,coiz);

								Transform3D tf = new Transform3D();
								tf.setTranslation(new Vector3d(coix2,coiy2,coiz2));
								RxLogWriter.LOG.debug(
									"RayTracingPanel:Transform:"+m_BallMode+
									":"+m_DrawStrutStart);
								BitSet children = new BitSet(10);
								// Only child 0 is shown; it is the marker moved to the first click
								// below.
								for (int i=0;i<=0;i++) children.set(i,true);
								m_CubeRenderer.m_STLImportSwitch.setChildMask(children);
								m_CubeRenderer.m_MarkerGroups[0].setTransform(tf);
								m_NeedToUpdateJava3D = true;
								repaint();
								return;
							}
						}
						// No surface under the mouse: the start point is left unchanged and
						// nothing is repainted.
						return;
					} else {
						RxLogWriter.LOG.debug("Drawing Strut No Surface Here!");
					}
			   	} else {
					m_DrawListener.drawingDone(m_FilteredPoints, eyepos, ray, SwingUtilities.isRightMouseButton(me));
					// In area mode the overlay is cleared after handing the path to the listener.
					if (m_DrawAreaMode) {
						int[] data = ((DataBufferInt) m_PaintOverlay.getRaster().getDataBuffer()).getData();
						Arrays.fill(data, 0);
					}
				}
			}
		}
		repaint();
	}

	/**
	 * Built once: a 16x16 semi-transparent tile with a dark diagonal cross, cached for reuse.
	 */
	private TexturePaint getOrCreateExtractionTexture() {
		if (m_TextureForExtraction == null) {
			BufferedImage bufferedImage = new BufferedImage(16,16,BufferedImage.TYPE_INT_ARGB);
	        Graphics2D g2 = (Graphics2D) bufferedImage.getGraphics();

			g2.setColor(new Color(0.01f, 0.01f, 0.01f, 0.5f));
			g2.fillRect(0,0,16,16);
			g2.setColor(new Color(0.01f, 0.01f, 0.01f, 0.95f));
			g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND,
				    BasicStroke.JOIN_ROUND));
        	g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
								RenderingHints.VALUE_ANTIALIAS_ON);
			g2.drawLine(0,0,16,16);
			g2.drawLine(16,0,0,16);
		    m_TextureForExtraction = new TexturePaint(bufferedImage,
				    new Rectangle(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight()));
		}
		return m_TextureForExtraction;
	}


}
